/*
 * Wraps one Google Analytics tracker in a process-wide singleton that reports screen views and
 * authentication, bookmark, content and download events. init must run before getInstance;
 * AppDelegate calls it when the application starts. Callers set the public flags mScanned and
 * mPurchased before the matching authenticate call to choose which action is reported. They must
 * also call beginDownload before downloadTime so the measured interval starts at the right moment.
 */
package com.fenletix.payAndNonRenew;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    public static final String TAG = "Analytics";
    /**
     * Set only by init; getInstance throws IllegalStateException while it is still null.
     */
    private static Analytics instance;

    private Tracker tracker;
    /**
     * Epoch milliseconds recorded by beginDownload; if it stays 0, downloadTime reports the whole
     * current epoch time as the duration.
     */
    private long downloadStarted = 0;
    public boolean mScanned = false;
    public boolean mPurchased = false;

    private Analytics(Context context) {
        // Tracker settings come from the global_tracker XML resource.
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        tracker.enableAutoActivityTracking(true);
        tracker.enableExceptionReporting(true);
    }

    public static Analytics getInstance() {
        if (instance == null) throw new IllegalStateException("Must call Analytics.init()");
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces the instance and creates a new tracker.
        instance = new Analytics(context);
    }

    public void addScreenView(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void authenticateKey(boolean result) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Authentication")
                .setAction(mScanned ? "Scan" : "Type")
                .setLabel("Subscriber Code")
                .setValue(result ? 1 : 0)
                .build());
        // Reset so the next key check is reported as typed unless the caller sets mScanned again;
        // mPurchased is not reset anywhere in this class.
        mScanned = false;
    }

    public void authenticatePlay(boolean result) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Authentication")
                .setAction(mPurchased ? "Purchase" : "Detect")
                .setLabel("Subscription")
                .setValue(result ? 1 : 0)
                .build());
    }

    public void authenticateUserPwd(boolean result) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Authentication")
                .setAction("Type")
                .setLabel("Username & Password")
                .setValue(result ? 1 : 0)
                .build());
    }

    public void beginDownload() {
        downloadStarted = System.currentTimeMillis();
    }

    public void bookmark(String name, String fileName) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Bookmarks")
                .setAction(name)
                .setLabel(fileName)
                .build());
    }

    public void contentVersion(String version) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Content")
                .setAction("Used Version")
                .setLabel(version)
                .build());
    }

    public void downloadPrompt(boolean accepted) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction(accepted ? "Accept" : "Ignore")
                .setLabel("Prompt")
                .build());
    }

    public void downloadTime(boolean success) {
        // Sends the time elapsed since beginDownload; a start at 10,000 and a finish at 14,500
        // reports 4,500 ms, labelled Success or Fail.
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory("Download")
                .setVariable("Time")
                .setLabel(success ? "Success" : "Fail")
                .setValue(System.currentTimeMillis() - downloadStarted)
                .build());
    }
}
