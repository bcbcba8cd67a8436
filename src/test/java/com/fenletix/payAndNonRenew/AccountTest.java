/*
 * Robolectric tests of ManageAccountActivity and of deactivating the device. open seeds the
 * preferences and places content, then builds the screen. deactivate clicks the deactivate button,
 * answers the storage permission request when one is expected, and waits until the status text
 * leaves its in-progress message. Each test then checks the status shown, the request the server
 * received and whether the content store still has a home screen. Servers come from the
 * WithServers base: server holds a StandInServer, and fake holds a FakeServer that answers the
 * actions it is given.
 */
package com.fenletix.payAndNonRenew;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletix.lederman.Act_Splash;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.persistence.Preferences;
import com.fenletix.payAndNonRenew.server.StandInServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.text.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account screen and deactivating the device. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport.WithServers {
    private static final long EXPIRY = 1893456000000L;
    private static final String NEW_KEY = "{\"status\":1,\"access_key\":\"NEW-KEY-42\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences are set before setup so that the details text the screen builds shows
     * OLD-KEY and the EXPIRY date.
     */
    private ManageAccountActivity open() throws Exception {
        var prefs = Preferences.getInstance(app);
        prefs.setSubscriptionType(1);
        prefs.setAccessKey("OLD-KEY");
        prefs.setExpDt(EXPIRY);
        TestSupport.placeContent();
        return Robolectric.buildActivity(ManageAccountActivity.class).setup().get();
    }

    /** Presses deactivate, denying the permission if asked; returns the outcome shown. */
    private String deactivate(ManageAccountActivity activity, boolean permitted) {
        // The permission is granted before the click, so no request is made; when it is not
        // granted, the activity is expected to ask for it.
        if (permitted) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        TextView status = activity.findViewById(R.id.txtStatus);
        var screen = (ViewGroup) status.getParent();
        // This relies on the deactivate button sitting directly before txtStatus in the same
        // parent, so moving either view breaks the lookup.
        screen.getChildAt(screen.indexOfChild(status) - 1).performClick(); // the deactivate button
        if (!permitted) {
            var asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // The denial is fed back with the request code the activity itself used, as the system
            // would after the dialog.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        // The wait ends as soon as the status is anything other than the deactivating message, so
        // an outcome equal to that message would never end it.
        TestSupport.waitFor(() -> !status.getText().toString().equals(app.getString(R.string.account_deactivating)));
        return status.getText().toString();
    }

    @Test
    public void standInRefusesAndTheContentStays() throws Exception {
        // StandInServer refuses to replenish, so the status reads the not-replenished text and the
        // content is kept.
        server = new StandInServer(StandInServer.PORT, TestSupport.BUNDLE);
        var activity = open();
        var details = ((TextView) activity.findViewById(R.id.txtDetails)).getText().toString();
        assertTrue(details.contains("subscriber code OLD-KEY"));
        // The expiry is shown in the default date-time format, so the test formats EXPIRY the same
        // way.
        assertTrue(details.contains(DateFormat.getDateTimeInstance().format(EXPIRY)));
        assertEquals("Access key not replenished.", deactivate(activity, false));
        assertNotNull(ContentStoreFactory.getStore().getHomeScreen());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void behindTheCheckTheNewKeyIsAQrCodeAndTheContentGoes() throws Exception {
        // The replenishKey action answers status 1 with a new key, which the screen turns into a
        // QR image.
        fake = new TestSupport.FakeServer().answer("replenishKey", NEW_KEY);
        // External storage must be mounted for the image to be written to the public pictures
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        var activity = open();
        assertEquals(app.getString(R.string.account_deactivated), deactivate(activity, true));
        assertTrue(fake.requests.get(0).contains("accessKey=OLD-KEY"));
        var image = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES + "/Sanford Guide").listFiles()[0];
        var qr = BitmapFactory.decodeFile(image.getPath());
        // The saved bitmap is read into w*h ARGB ints, row by row, which RGBLuminanceSource needs
        // in order to decode the QR code back to the key.
        int w = qr.getWidth(), h = qr.getHeight(), pixels[] = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        assertEquals("NEW-KEY-42", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
        assertNotNull(((ImageView) activity.findViewById(R.id.imgQrCode)).getDrawable());
        // Once deactivated, the store has no home screen, so the next splash start goes to
        // NoContentActivity.
        assertNull(ContentStoreFactory.getStore().getHomeScreen());
        var splash = Robolectric.buildActivity(Act_Splash.class).setup().get(); // the next start
        assertEquals(NoContentActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionTheImageIsInternalAndTheGalleryRefused() throws Exception {
        fake = new TestSupport.FakeServer().answer("replenishKey", NEW_KEY);
        var activity = open();
        // Without the permission, the status joins the gallery error and the content-removed
        // string with a newline, and exactly one Activation Code image lands in the app's files
        // folder.
        assertEquals("Could not insert image to gallery\n" + app.getString(R.string.account_content_removed),
                deactivate(activity, false));
        assertEquals(1, app.getFilesDir().listFiles((d, name) -> name.startsWith("Activation Code ")).length);
    }

    @Test
    public void unreachableOrUnreadableServerKeepsTheContent() throws Exception {
        var activity = open();
        // No server is set at first, so the attempt cannot connect; the second reply has status 1
        // but no access_key and is reported as unknown, and neither attempt removes the content.
        assertEquals("Error connecting to the network.", deactivate(activity, true));
        fake = new TestSupport.FakeServer().answer("replenishKey", "{\"status\":1}");
        assertEquals("Unknown response from server.", deactivate(activity, true));
        assertNotNull(ContentStoreFactory.getStore().getHomeScreen());
    }
}
