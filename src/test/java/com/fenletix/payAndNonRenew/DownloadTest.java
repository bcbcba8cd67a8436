/*
 * Robolectric tests of the content download started from NoContentActivity. It fetches a checksum
 * and the compressed resources, plus a custom zip when the subscription type is 1 and an access
 * key is set. Progress shows in a ProgressDialog fragment tagged download, and the files unpack
 * into mockBundle/<package>. FTS.db ends up at the app's database path, and then HomeActivity
 * starts. On failure, an alert offers Try again and Later. Servers come from WithServers:
 * StandInServer serves TestSupport.BUNDLE, and FakeServer answers by action name.
 */
package com.fenletix.payAndNonRenew;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.persistence.FTSDatabase;
import com.fenletix.payAndNonRenew.persistence.Preferences;
import com.fenletix.payAndNonRenew.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static com.fenletix.payAndNonRenew.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The content download behind the licence check, and the failures a user can meet. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TestSupport.WithServers {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = Preferences.getInstance(app);
    private final File dir = new File(app.getFilesDir(), "mockBundle/" + app.getPackageName());
    /**
     * Returns null until the download fragment is attached and again after it is removed, and the
     * tests rely on that null.
     */
    private static ProgressDialog dialogOf(NoContentActivity activity) {
        var fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("download");
        return fragment == null ? null : (ProgressDialog) fragment.getDialog();
    }

    /** Starts the download as the code behind the licence check does. */
    private static NoContentActivity download() {
        var activity = Robolectric.buildActivity(NoContentActivity.class).setup().get();
        activity.onClickDownload(null);
        return activity;
    }

    /**
     * Waits for an alert that is not a ProgressDialog, because a ProgressDialog is itself an
     * AlertDialog and could match first. It then checks part of the message and both button
     * captions.
     */
    private static AlertDialog failure(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        var alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains(message));
        assertEquals("Try again", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return alert;
    }

    @Test
    public void downloadButtonInstallsTheContentAndOpensTheHomeMenu() throws Exception {
        server = new StandInServer(StandInServer.PORT, TestSupport.BUNDLE);
        // With try-later set, the screen shows the download button at start.
        prefs.setTryDownloadLater(true);
        prefs.setSubscriptionType(1); // custom resources: the stand-in has none
        prefs.setAccessKey("KEY-1");
        var activity = Robolectric.buildActivity(NoContentActivity.class).setup().get();
        var button = activity.findViewById(R.id.btnDownload);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        var looper = shadowOf(getMainLooper());
        while (dialogOf(activity) == null) looper.runOneTask();
        var progress = dialogOf(activity);
        assertTrue(progress.isShowing());
        int most = 0; // the zip's progress, one posted update at a time
        // Loops for at most 10 seconds, until HomeActivity is started. When the looper is idle the
        // work is happening elsewhere, so it sleeps 10 ms; otherwise it runs one posted task and
        // keeps the highest progress seen, which must reach 100.
        for (long end = System.currentTimeMillis() + 10000;
             shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
            most = Math.max(most, progress.getProgress());
        }
        assertEquals(100, most);
        var home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(new File(dir, "sleep.html").isFile());
        // FTS.db is not left in the bundle folder; it sits at the app's database path, where
        // FTSDatabase finds word matches.
        assertFalse(new File(dir, "FTS.db").exists());
        assertTrue(app.getDatabasePath("FTS.db").isFile());
        assertEquals("2026-12-01", prefs.getServerContentDateString());
        var menu = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Reference Guide", ((TextView) menu.findViewById(R.id.myTitle)).getText().toString());
        assertEquals(3, ((ListView) menu.findViewById(R.id.myList)).getCount());
        assertTrue(new FTSDatabase(app).getWordMatches("regular").getCount() > 0);
    }

    @Test
    public void stoppedServerFailsAndTryAgainDownloadsAnew() throws Exception {
        var activity = download(); // no server is running
        var alert = failure("not successfully downloaded");
        server = new StandInServer(StandInServer.PORT, TestSupport.BUNDLE);
        // Once the server is running, pressing Try again runs the whole download again and reaches
        // HomeActivity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongChecksumUnpacksNothingAndLaterShowsTheDownloadButton() throws Exception {
        // The checksum served is the MD5 of empty bytes, which does not match the served zip, so
        // the data is reported as corrupted and nothing is unpacked.
        fake = new TestSupport.FakeServer().answer("getChecksum", StandInServer.md5Hex(new byte[0]));
        fake.answers.put("getCompressedResources", StandInServer.zip(TestSupport.BUNDLE));
        var activity = download();
        // Later closes the dialog and keeps try-later set, so a new screen shows the download
        // button.
        failure("The data was corrupted").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> dialogOf(activity) == null);
        assertTrue(prefs.getTryDownloadLater());
        assertFalse(new File(dir, "content.json").exists());
        var next = Robolectric.buildActivity(NoContentActivity.class).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.btnDownload).getVisibility());
    }

    @Test
    public void customArchiveEntryOutsideTheFolderFails() throws Exception {
        // The main archive matches its checksum and passes. The custom zip holds a single entry
        // whose path climbs out of the target folder, so the download must fail with that message
        // and write no file beside the bundle folder.
        var zip = StandInServer.zip(TestSupport.BUNDLE);
        var custom = new ByteArrayOutputStream();
        try (var out = new ZipOutputStream(custom)) {
            out.putNextEntry(new ZipEntry("../evil.html"));
            out.write(1);
        }
        fake = new TestSupport.FakeServer().answer("getChecksum", StandInServer.md5Hex(zip));
        fake.answers.put("getCompressedResources", zip);
        fake.answers.put("getCustomZip", custom.toByteArray());
        prefs.setSubscriptionType(1);
        prefs.setAccessKey("KEY-1");
        download();
        failure("outside target directory");
        // The custom zip is requested with the access key as its first parameter.
        assertTrue(fake.requests.stream().anyMatch(r -> r.startsWith("getCustomZip?accessKey=KEY-1&")));
        assertFalse(new File(dir.getParentFile(), "evil.html").exists());
    }
}
