/*
 * Shows a non-cancelable progress dialog while DownloadContentTask fetches content, and reacts to
 * the task's callbacks. The task starts in onCreate and the fragment is retained, so the last
 * reported value in mProgress lets a recreated dialog pick the right mode and message. Values up
 * to 100 are percentages; the task's verifying, unpacking and additional-resources codes only
 * select other messages. Success opens HomeActivity in a fresh task; failure offers a retry or a
 * deferral.
 */
package com.fenletix.payAndNonRenew.fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.fenletix.payAndNonRenew.HomeActivity;
import com.fenletix.payAndNonRenew.R;
import com.fenletix.payAndNonRenew.network.DownloadContentTask;
import com.fenletix.payAndNonRenew.persistence.Preferences;

import java.text.NumberFormat;

public class DownloadFragment extends DialogFragment implements DownloadContentTask.Listener {

    /**
     * Last value from the task, kept across dialog recreation; it starts at 0, so the first dialog
     * is a determinate bar.
     */
    private int mProgress = 0;

    @Override
    public ProgressDialog getDialog() {
        // Narrowed so callers can use ProgressDialog methods without casting; returns null before
        // the dialog exists.
        return (ProgressDialog) super.getDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new DownloadContentTask(getActivity(), this).execute();

        // Keep this fragment, and the running download, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public ProgressDialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dlg = new ProgressDialog(getActivity());
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dlg.setTitle(R.string.nocontent_downloading_content);
        // Null hides the numeric count, leaving only the percent text.
        dlg.setProgressNumberFormat(null);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        // Anything above 100 is a stage code, shown as an indeterminate bar with no percent text.
        if(mProgress <= 100) {
            dlg.setIndeterminate(false);
        }
        else {
            dlg.setIndeterminate(true);
            dlg.setProgressPercentFormat(null);
        }
        setMessage(dlg);
        return dlg;
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed.
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadComplete() {
        // The activity can be gone if the task finishes while none is attached.
        if (getActivity() != null) {
            Intent home = new Intent(getActivity(), HomeActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); //When someone presses the back button, exit the app.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Tells the system to create a new task before running.
            startActivity(home);
        }

        dismiss();
    }

    @Override
    public void onDownloadFailure(String userMessage) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(userMessage)
                    .setPositiveButton(R.string.try_again, (dialogInterface, i) -> {
                        // Resets the bar to 0 percent and determinate mode before the new task
                        // reports; getActivity is read at click time.
                        onDownloadProgress(0);
                        new DownloadContentTask(getActivity(), this).execute();
                    })
                    .setNegativeButton(R.string.later, (dialogInterface, i) -> {
                        // Records the choice to defer the download before closing the progress
                        // dialog.
                        Preferences.getInstance(getActivity()).setTryDownloadLater(true);
                        dismiss();
                    })
                    .show();
        } else {
            dismiss();
        }
    }

    @Override
    public void onDownloadProgress(int percent) {
        // Stored before the null check so a dialog created later still reflects it.
        mProgress = percent;
        if(getDialog() == null)
            return;

        setMessage(getDialog());

        // Negative values, 102 and 103 only change the message. A percent turns the bar and its
        // percent text back on, as after a retry from the verifying stage.
        if(percent >= 0 && percent <= 100) {
            getDialog().setIndeterminate(false);
            getDialog().setProgressPercentFormat(NumberFormat.getPercentInstance());
            getDialog().setProgress(percent);
        }
        else if(percent == DownloadContentTask.PROGRESS_VERIFYING) { // verifying files
            getDialog().setIndeterminate(true);
            getDialog().setProgressPercentFormat(null);
        }
    }

    /**
     * Values up to 100, negatives included, get the downloading text; an unmatched code leaves the
     * message as it was.
     */
    public void setMessage(ProgressDialog dlg) {

        if(mProgress <= 100){
            dlg.setMessage(getResources().getString(R.string.nocontent_downloading_sanford_guide));
        }
        else if(mProgress == DownloadContentTask.PROGRESS_VERIFYING){
            dlg.setMessage(getResources().getString(R.string.nocontent_verifying_files));
        }
        else if(mProgress == DownloadContentTask.PROGRESS_UNPACKING){
            dlg.setMessage(getResources().getString(R.string.nocontent_unpacking_resources));
        }
        else if(mProgress == DownloadContentTask.PROGRESS_ADDL_RES){
            dlg.setMessage(getResources().getString(R.string.nocontent_downloading_additional_resources));
        }
    }
}
