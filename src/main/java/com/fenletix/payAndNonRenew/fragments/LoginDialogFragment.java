/*
 * Asks the user to activate the app with either a subscriber code or a username and password, and
 * hands the input to the host activity through ActivationDialogListener. Two bool resources choose
 * the input: with both enabled a spinner switches between them, otherwise one panel is shown
 * directly. Whichever panel is visible when OK or the keyboard's done action fires decides which
 * listener method is called, and empty input calls neither. When subscriber codes are enabled, a
 * neutral button launches a QR scanner from the host activity, first requesting camera permission
 * where runtime permissions apply.
 */
package com.fenletix.payAndNonRenew.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.Analytics;
import com.fenletix.payAndNonRenew.Consts;
import com.fenletix.payAndNonRenew.R;
import com.fenletix.payAndNonRenew.ScanQRCodeActivity;

public class LoginDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    public static final String TAG = LoginDialogFragment.class.getSimpleName();

    private EditText mActKey;
    private EditText mUsername;
    private EditText mPassword;

    /**
     * The show methods make one of these visible and hide the other; complete reads
     * mActKeyLayout's visibility to pick the input.
     */
    private View mActKeyLayout;
    private View mUserPassLayout;

    //===================== Inner Classes =================================

    /** The activity that creates an instance of this dialog fragment must implement this interface
     * in order to receive event callbacks. */
    public interface ActivationDialogListener {

        /**
         * Called only with non-empty text.
         */
        void onInputActivationKey(String activationKey);
        /**
         * Called only when both fields are non-empty.
         */
        void onInputUsernamePassword(String username, String password);

    }

    //==================== Properties ===================================

    private ActivationDialogListener mListener;

    //====================== Callbacks ==============================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ActivationDialogListener so we can send events to the host
            mListener = (ActivationDialogListener) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ActivationDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.fragment_activation_dialog, null);
        mActKey = v.findViewById(R.id.actKeyInput);
        mUsername = v.findViewById(R.id.username);
        mPassword = v.findViewById(R.id.password);
        mActKeyLayout = v.findViewById(R.id.actKeyLayout);
        mUserPassLayout = v.findViewById(R.id.userPassLayout);

        // The done action on either last field submits, the same as OK.
        mPassword.setOnEditorActionListener(onDone);
        mActKey.setOnEditorActionListener(onDone);

        boolean hasSub = getResources().getBoolean(R.bool.login_subscriberCode);
        boolean hasUp = getResources().getBoolean(R.bool.login_userPassword);
        // With neither resource enabled, no panel is switched and the layout's own visibility
        // applies.
        if(hasSub && hasUp) {
            setupSpinner(v);
        } else if(hasSub) {
            showSubscriberCode();
        } else if(hasUp) {
            showUsernamePassword();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The cancel button has no listener, so it just closes the dialog without calling the
        // host.
        builder.setView(v)
                // Add action buttons
                .setTitle("Activate Account")
                .setPositiveButton(android.R.string.ok, onOK)
                .setNegativeButton(android.R.string.cancel, null);

        if (getResources().getBoolean(R.bool.login_subscriberCode)) {
            builder.setNeutralButton("Scan QR Code", (dialog, which) -> {
                // Below API 23 camera permission is granted at install, so the scanner starts
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(TAG, "Runtime permissions");
                    int hasPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
                    if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Camera permission needed");
                        // The permission result goes to the activity, and this click ends without
                        // starting the scanner.
                        getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, Consts.REQUEST_CAMERA_PERMISSION);
                        return;
                    }
                }
                Intent intent = new Intent(getActivity(), ScanQRCodeActivity.class);
                // Started from the activity, so the scan result arrives in the activity's
                // onActivityResult under REQUEST_SUBSCRIBER_CODE, not in this fragment.
                getActivity().startActivityForResult(intent, Consts.REQUEST_SUBSCRIBER_CODE);
            });
        }

        return builder.create();
    }

    /**
     * Consumes only the done action and closes the dialog itself, since only dialog buttons
     * dismiss automatically; other actions fall through to default handling.
     */
    private TextView.OnEditorActionListener onDone = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            complete();
            dismiss();
            return true;
        }
        return false;
    };

    private void complete() {
        // Cleared on every submit, even when no listener is attached or the input is empty.
        Analytics.getInstance().mScanned = false;
        if(mListener == null) return;

        // Send the positive button event back to the host activity
        if(mActKeyLayout.getVisibility() == View.VISIBLE) {
            // Input is chosen by panel visibility, so text left in the hidden panel is ignored.
            String key = mActKey.getText().toString();
            if(!key.isEmpty()) {
                mListener.onInputActivationKey(key);
            }
        } else {
            String user = mUsername.getText().toString();
            String pass = mPassword.getText().toString();
            if(!user.isEmpty() && !pass.isEmpty()) {
                mListener.onInputUsernamePassword(user, pass);
            }
        }

    }

    /**
     * OK submits, and the AlertDialog then closes on its own.
     */
    private DialogInterface.OnClickListener onOK = (dialog, id) -> complete();

    private void setupSpinner(View v) {
        // Only shown when both input methods are enabled.
        final Spinner spinner = v.findViewById(R.id.activationMethod);
        spinner.setVisibility(View.VISIBLE);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.activationMethods, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> view, View v, int pos, long id) {
        // Position 0 must be the subscriber code entry in R.array.activationMethods; every other
        // position selects username and password.
        if(pos == 0) {
            showSubscriberCode();
        } else {
            showUsernamePassword();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) { }

    private void showSubscriberCode() {
        mUserPassLayout.setVisibility(View.GONE);
        mActKeyLayout.setVisibility(View.VISIBLE);
        // Focus follows the newly shown panel so typing starts in its first field.
        mActKey.requestFocus();
    }

    private void showUsernamePassword() {
        mActKeyLayout.setVisibility(View.GONE);
        mUserPassLayout.setVisibility(View.VISIBLE);
        mUsername.requestFocus();
    }


}
