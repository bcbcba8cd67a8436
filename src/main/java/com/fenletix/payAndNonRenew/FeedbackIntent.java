/*
 * Builds an email intent addressed to technical support. Its body reports the device model, OS
 * release, app package and version, content version, free and total internal storage, and uptime.
 * When login is required it also adds subscription details and a content-update notice. The
 * constructor does all the work, and the static helpers turn uptime and storage sizes into text.
 * ACTION_SENDTO with a bare mailto URI limits handlers to email apps. The time-label statics are
 * shared by every instance and are refreshed from localized strings on each construction, before
 * formatInterval reads them.
 */
package com.fenletix.payAndNonRenew;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.SystemClock;

import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.persistence.Preferences;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FeedbackIntent extends Intent {

    /**
     * Default English labels, replaced by the resource strings each time a FeedbackIntent is
     * constructed.
     */
    private static String DAYS_LABEL = "Days";
    private static String HOURS_LABEL = "Hours";
    private static String MINUTES_LABEL = "Minutes";

    /**
     * Reuses Intent's creator, so an unparceled copy comes back as a plain Intent with the same
     * action, data and extras.
     */
    public static Parcelable.Creator CREATOR = Intent.CREATOR;

    FeedbackIntent(Context context) {
        this(context, "");
    }

    /**
     * message must not be null because its isEmpty method is called; the one-argument constructor
     * passes an empty string.
     */
    FeedbackIntent(Context context, String message) {
        super(Intent.ACTION_SENDTO);
        setData(Uri.parse("mailto:"));
        putExtra(Intent.EXTRA_EMAIL, new String[] {
                context.getResources().getString(R.string.feedback_email_tech_support) });
        String subject = context.getResources().getString(
                R.string.feedback_email_subject);
        putExtra(Intent.EXTRA_SUBJECT, subject);
        // Time intervals
        DAYS_LABEL = context.getResources().getString(
                R.string.time_days);
        HOURS_LABEL = context.getResources().getString(
                R.string.time_hours);
        MINUTES_LABEL = context.getResources().getString(
                R.string.time_minutes);
        // Body
        String text = "";
        Preferences prefs = Preferences.getInstance(context);
        String contentVersion = ContentStoreFactory.getStore().getCurrentVersion();
        String serverVersion = prefs.getServerContentDateString();
        String availStorage = getAvailableInternalMemorySize();
        String totalStorage = getTotalInternalMemorySize();
        String expString = DateFormat.getDateTimeInstance().format(prefs.getExpDt());
        String packageName = context.getPackageName();
        // Stays Unknown if the package lookup throws.
        String version = "Unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Should not normally happen so exception is swallowed
        }
        // Subscription type 0 is reported as Google Play billing; any other value shows the stored
        // access key.
        String subscriberCodeStr =
                (prefs.getSubscriptionType() == 0) ? "Subscripton is via Google Play IAB" : "Subscriber Code: " + prefs.getAccessKey();
        String subExpDateStr =
                prefs.isSubscribed() ?
                        "Subscription valid until " + expString :
                        "Subscription expired on " + expString;
        // The format string takes eight values in order: model, OS release, package, version,
        // content version, free storage, total storage and uptime.
        String deviceStats = String.format(
                context.getResources().getString(R.string.feedback_device_stats)
                        + ":%n%s, %s%n%s, %s%n"
                        + context.getResources()
                        .getString(R.string.feedback_content_date) + ": %s%n"
                        + context.getResources().getString(
                        R.string.feedback_disk_free)
                        + ": %s/%s%n"
                        + context.getResources().getString(
                        R.string.feedback_system_uptime) + ": %s%n",
                Build.MODEL, Build.VERSION.RELEASE, packageName, version,
                contentVersion, availStorage, totalStorage,
                formatInterval(SystemClock.elapsedRealtime()));
        // Subscription details are only included when login is required
        if (!context.getResources().getBoolean(R.bool.login_notRequired)) {
            deviceStats += String.format("%s%n%s%n",
                                         subscriberCodeStr,
                                         subExpDateStr);
        }
        text += deviceStats;

        if (!message.isEmpty()) {
            text += message + "\n";
        }

        // The notice is added only when both versions are known, the server version is non-empty
        // and the two differ, for example local v1 against server v2.
        boolean update = contentVersion != null &&
                (serverVersion != null) &&
                (! serverVersion.isEmpty()) &&
                !serverVersion.equals(contentVersion);
        // Content update notice is only included when login is required
        if (update && (!context.getResources().getBoolean(R.bool.login_notRequired))) {
            text += "Content Update is Available:\n";
            text += serverVersion;
        }

        text += "\n";
        putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Splits the milliseconds into whole days, leftover hours and leftover minutes, dropping
     * seconds; 90,061,000 ms gives 1 day, 01 hours, 01 minutes.
     */
    private static String formatInterval(final long millis) {
        final long days = TimeUnit.MILLISECONDS.toDays(millis);
        final long hr = TimeUnit.MILLISECONDS.toHours(millis
                - TimeUnit.DAYS.toMillis(days));
        final long min = TimeUnit.MILLISECONDS.toMinutes(millis
                - TimeUnit.DAYS.toMillis(days)
                - TimeUnit.HOURS.toMillis(hr));
        return String
                .format("%d "
                                + DAYS_LABEL
                                + " %02d "
                                + HOURS_LABEL
                                + " %02d "
                                + MINUTES_LABEL,
                        days, hr, min);
    }

    /**
     * Integer division truncates, so 5,000 bytes shows as 4 KB and 34,359,738,368 bytes as 32,768
     * MB with US digit grouping; values under 1024 get no unit.
     */
    private static String formatSize(long size) {
        String unit = "";
        if (size < 1024) {
            unit = "";
        } else if (size < 1024 * 1024) {
            unit = "KB";
            size = size / 1024;
        } else {
            unit = "MB";
            size = size / 1024 / 1024;
        }
        return String.format(Locale.US, "%,d %s", size, unit);
    }

    private static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Block size and count are held as long before they are multiplied, so the product of the
        // two int results cannot overflow int on large partitions.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }

    private static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }
}
