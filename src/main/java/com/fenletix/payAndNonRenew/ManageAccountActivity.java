/*
 * Shows the stored subscription kind, key and expiry, and on a tap deactivates this device through
 * a background task that is given this activity as its DeactivateListener. On Android 6 and later
 * the tap first asks for the storage permission when it is missing. Either way deactivate() runs,
 * at once or when the permission answer arrives. The listener callbacks then fill in the QR image
 * and replace the in-progress status text that deactivate() set.
 */
package com.fenletix.payAndNonRenew;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.network.DeactivateDeviceTask;

import java.text.DateFormat;

/**
 * Shows the subscription and deactivates this device, which gives a QR code of a new key for
 * another device.
 */
public class ManageAccountActivity extends BaseActivity implements DeactivateDeviceTask.DeactivateListener {
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        ((TextView) findViewById(R.id.myTitle)).setText(R.string.actionbar_item_account_caption);
        findViewById(R.id.btnAppOptions).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        status = findViewById(R.id.txtStatus);

        // Type 0 reads as a Google Play subscription. Any other value, including -1 before any
        // activation, shows the stored access key as a subscriber code.
        String subscription = preferences.getSubscriptionType() == 0
                ? getString(R.string.account_google_play)
                : getString(R.string.account_subscriber_code, preferences.getAccessKey());
        // The expiry is stored in milliseconds since the epoch, so an expiry that was never set
        // (0) formats as the start of the epoch in the device's time zone.
        String expiry = DateFormat.getDateTimeInstance().format(preferences.getExpDt());
        ((TextView) findViewById(R.id.txtDetails)).setText(getString(R.string.account_details, subscription, expiry));
    }

    public void onClickDeactivate(View view) {
        // The QR code image is saved to shared storage where that is permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Consts.REQUEST_STORAGE_PERMISSION);
        } else {
            deactivate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the permission the image is saved in the app's own files.
        if (requestCode == Consts.REQUEST_STORAGE_PERMISSION) deactivate();
    }

    private void deactivate() {
        status.setText(R.string.account_deactivating);
        // The status text is set before the task starts, so it stays on screen until a callback
        // replaces it with the result or the error.
        new DeactivateDeviceTask(this, preferences.getAccessKey()).execute();
    }

    @Override
    public void onDeviceDeactivated(Uri uri) {
        ((ImageView) findViewById(R.id.imgQrCode)).setImageURI(uri);
        status.setText(R.string.account_deactivated);
    }

    @Override
    public void onDeactivateError(String message, boolean contentIsRemoved) {
        // When content was removed, the error message is followed on a new line by the
        // content-removed notice.
        status.setText(contentIsRemoved ? message + "\n" + getString(R.string.account_content_removed) : message);
    }
}
