/*
 * Collects a physician license number and returns it to the caller as EXTRA_PHYS_LICENSE with
 * RESULT_OK, while cancelling returns RESULT_CANCELED after an alert. The prompt comes from the
 * intent and is split around a placeholder across two text views.
 */
package com.fenletix.payAndNonRenew;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PhysicianLicenseInputActivity extends BaseActivity {
    public final String TAG = "Phys License No Input";

    public void onCancel(View view) {
        Log.i(TAG, "Cancel clicked");
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(R.string.error_physLicenseNo_none)
                .setOnDismissListener(dialog -> finish())
                .show();
        // The result is set at once, but finish() waits until the alert is dismissed.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Starting Phys License Input");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phys_license_input);

        TextView prompt = findViewById(R.id.prompt_message);
        TextView prompt2 = findViewById(R.id.prompt_message2);
        String message = getIntent().getStringExtra(Consts.EXTRA_PHYS_LICENSE_PROMPT);
        // Without the extra, both prompt views keep their layout text.
        if (message == null) {
            Log.w(TAG, "No message found. Using default message.");
            return;
        }
        // Split message into two parts
        int index = message.indexOf("{physicianLicenseNo}");
        // Example: "Enter {physicianLicenseNo} now" puts "Enter " in the first view and " now" in
        // the second. With no placeholder, the whole message goes in the first view.
        if (index != -1) {
            String placeholder = "{physicianLicenseNo}";
            String remainder = message.substring(index + placeholder.length());
            prompt2.setText(remainder);
            message = message.substring(0, index);
        }
        prompt.setText(message);
    }

    public void onOK(View view) {
        EditText physLicense = findViewById(R.id.phys_no);
        Log.i(TAG, "OK Clicked");
        String licenseNo = physLicense.getText().toString();
        // An empty field does nothing, and the screen stays open.
        if (licenseNo.length() > 0) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(Consts.EXTRA_PHYS_LICENSE, licenseNo);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

    }
}
