/*
 * Robolectric tests of how NoContentActivity activates. The routes are an access key, a username
 * and password, a licence number asked for after status 5, a held or newly bought subscription,
 * and a QR code scanned with the camera. A FakeServer records every request and answers each
 * action name with the JSON it is given. The helpers open the activation dialog, fill its fields,
 * press OK and poll for toasts. Each test checks the toast shown, the requests sent and whether
 * the download button appears, which marks a successful activation.
 */
package com.fenletix.payAndNonRenew;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.hardware.Camera;
import android.view.View;
import android.widget.*;

import com.fenletix.payAndNonRenew.billing.*;
import com.fenletix.payAndNonRenew.persistence.Preferences;
import com.fenletix.payAndNonRenew.server.StandInServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;

import static android.Manifest.permission.CAMERA;
import static com.fenletix.payAndNonRenew.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends TestSupport.WithServers {
    private static final String SKU = "subscription_yearly", UNKNOWN = "Unknown response from server";
    /**
     * The activity is built per test instance, so each test starts from a fresh screen.
     */
    private final NoContentActivity act = Robolectric.buildActivity(NoContentActivity.class).setup().get();
    @After
    public void resetBilling() {
        IabHelper.holdPurchase(null);
    }

    private TestSupport.FakeServer fake() throws Exception {
        return fake = new TestSupport.FakeServer();
    }

    /**
     * Polls rather than checking once, because the toast only follows the server's reply.
     */
    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private AlertDialog dialog() {
        act.onClickLogin(null);
        ShadowLooper.idleMainLooper();
        // The dialog lives in a DialogFragment tagged activation; idling the main looper first
        // lets that fragment be added.
        return (AlertDialog) ((DialogFragment) act.getFragmentManager().findFragmentByTag("activation")).getDialog();
    }

    /**
     * pos picks the spinner entry, 0 for a key and 1 for username and password, and the text
     * fields are taken from ids starting at pos. For example, login(1, "ann", "pw") puts ann into
     * ids[1] (username) and pw into ids[2] (password).
     */
    private void login(int pos, String... texts) {
        AlertDialog d = dialog();
        ((Spinner) d.findViewById(R.id.activationMethod)).setSelection(pos);
        ShadowLooper.idleMainLooper();
        int[] ids = {R.id.actKeyInput, R.id.username, R.id.password};
        for (int i = 0; i < texts.length; i++) ((EditText) d.findViewById(ids[pos + i])).setText(texts[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean downloadShown() {
        return act.findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE;
    }

    /**
     * StandInServer rejects both the key A-7 and the pair ann/pw, each with its own message.
     */
    @Test
    public void loginShowsRefusal() throws Exception {
        server = new StandInServer(StandInServer.PORT, TestSupport.BUNDLE);
        login(0, "A-7");
        toast("Access Key Invalid.");
        login(1, "ann", "pw");
        toast("Username and password do not match");
    }

    @Test
    public void emptyEntryIsNotSent() throws Exception {
        fake();
        login(0);
        login(1, "ann");
        login(0, "K1");
        toast(UNKNOWN);
        assertEquals(1, fake.requests.size());
    }

    @Test
    public void eachAnswerReachesTheUser() throws Exception {
        // Each pair is a reply tail and its expected toast; the tail completes {"status": so "2}"
        // gives {"status":2}. The "<" tail makes the body unreadable as JSON, which must also be
        // reported as unknown.
        String[] cases = {"0}", "Access Key Invalid.", "2}", "This key is for another product.",
                "3}", "Access Key Failed. No Remaining Activations.", "4}", "Access Key Expired.",
                "6}", "Please check your entry and try again.", "7}", "Username and password do not match",
                "9}", UNKNOWN, "<", UNKNOWN};
        fake();
        for (int i = 0; i < cases.length; i += 2) {
            fake.answer("accessKey", "{\"status\":" + cases[i]);
            act.onInputActivationKey("K");
            toast(cases[i + 1]);
        }
        // Status 1 with an expiry and a key is the success case: the key AK is stored and the
        // download button appears.
        fake.answer("accessKey", "{\"status\":1,\"expiration_dt\":\"2030-01-01 00:00:00 Etc/GMT\",\"access_key\":\"AK\"}");
        act.onInputActivationKey("K");
        waitFor(this::downloadShown);
        assertEquals("AK", Preferences.getInstance(act).getAccessKey());
        // Stopping the fake server and clearing the field leaves nothing listening, so the next
        // attempt cannot connect.
        fake.stop();
        fake = null;
        act.onInputActivationKey("K");
        toast("Error connecting to the network");
    }

    @Test
    public void licenceIsResentWithLastKey() throws Exception {
        // The prompt is Base64 text with a {physicianLicenseNo} placeholder, and the licence
        // screen splits it around that placeholder into two text views. The assertion joins them
        // with | as "Enter " + "|" + " below".
        String prompt = Base64.getEncoder().encodeToString("Enter {physicianLicenseNo} below".getBytes());
        fake().answer("accessKey", "{\"status\":5,\"validation_type\":{\"validation_type_message_b64\":\"" + prompt + "\"}}");
        act.onInputActivationKey("KEY1");
        waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        var started = shadowOf(act).getNextStartedActivityForResult();
        // Request code 2 marks the licence screen, and the same code is used to return its result
        // below.
        assertEquals(2, started.requestCode);
        var lic = Robolectric.buildActivity(PhysicianLicenseInputActivity.class, started.intent).setup().get();
        assertEquals("Enter | below", ((TextView) lic.findViewById(R.id.prompt_message)).getText() + "|"
                + ((TextView) lic.findViewById(R.id.prompt_message2)).getText());
        // OK with an empty licence field does not finish the screen; once LIC9 is entered, it
        // does.
        lic.onOK(null);
        assertFalse(lic.isFinishing());
        ((EditText) lic.findViewById(R.id.phys_no)).setText("LIC9");
        lic.onOK(null);
        assertTrue(lic.isFinishing());
        fake.answer("accessKey", "{\"status\":6}");
        shadowOf(act).callOnActivityResult(2, shadowOf(lic).getResultCode(), shadowOf(lic).getResultIntent());
        toast("Please check your entry and try again.");
        // The second request resends the last key, KEY1, with the licence number as deviceId.
        assertTrue(fake.requests.get(1).endsWith(" accessKey=KEY1&action=redeem&deviceId=LIC9"));
    }

    @Test
    public void cancelledLicenceExplainsWhy() {
        var lic = Robolectric.buildActivity(PhysicianLicenseInputActivity.class).setup().get();
        // Cancel sets RESULT_CANCELED and shows an alert explaining why; the screen finishes only
        // after that alert is dismissed and the looper idles.
        lic.onCancel(null);
        assertFalse(lic.isFinishing());
        assertEquals(PhysicianLicenseInputActivity.RESULT_CANCELED, shadowOf(lic).getResultCode());
        assertEquals(lic.getString(R.string.error_physLicenseNo_none),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(lic.isFinishing());
    }

    @Test
    public void subscribeEndsUnpaidHeldPurchaseIsVerified() throws Exception {
        fake();
        // With a purchase held, logging in verifies the receipt instead of opening the dialog.
        // There is no verifyReceipt answer, so the reply is unknown and the download button stays
        // hidden. The regex requires exactly one request, to verifyReceipt with token TOK.
        act.onClickSubscribe(null);
        IabHelper.holdPurchase(new Purchase(SKU, "TOK"));
        act.onClickLogin(null);
        assertEquals("Google Play subscription detected.", ShadowToast.getTextOfLatestToast());
        toast(UNKNOWN);
        assertFalse(downloadShown());
        assertTrue(fake.requests.toString().matches("\\[verifyReceipt\\?.*token=TOK ]"));
    }

    @Test
    public void boughtSubscriptionIsRecordedAndActivated() throws Exception {
        // The purchase for other is not the subscription SKU and must send nothing. The SKU
        // purchase is verified, its expiryTimeMillis is stored, and a recordTransaction request
        // with its token follows.
        fake().answer("verifyReceipt", "{\"expiryTimeMillis\":4102444800000}");
        act.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("other", "X"));
        act.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(SKU, "TOK"));
        waitFor(this::downloadShown);
        assertEquals(4102444800000L, Preferences.getInstance(act).getExpDt());
        waitFor(() -> fake.requests.toString().contains("recordTransaction?platform=android sku=" + SKU + "&token=TOK"));
        String all = fake.requests.toString();
        assertTrue(all, all.contains("android&token=TOK ") && !all.contains("token=X"));
    }

    @Test
    public void scanAsksForCameraAndFillsKey() throws Exception {
        server = new StandInServer(StandInServer.PORT, TestSupport.BUNDLE);
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The neutral button asks for the CAMERA permission under request code 100.
        assertEquals(CAMERA, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(100, shadowOf(act).getNextStartedActivityForResult().requestCode);
        // An empty result and a denial (-1) must not start the scanner. Only after granting and a
        // result of 0 (PERMISSION_GRANTED) does the scanner start, with request code 1.
        act.onRequestPermissionsResult(100, new String[0], new int[0]);
        act.onRequestPermissionsResult(100, new String[]{CAMERA}, new int[]{-1});
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        shadowOf(act.getApplication()).grantPermissions(CAMERA);
        act.onRequestPermissionsResult(100, new String[]{CAMERA}, new int[]{0});
        var started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        var scan = Robolectric.buildActivity(ScanQRCodeActivity.class, started.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        var size = camera.getParameters().getPreviewSize();
        int w = size.width, n = w * size.height;
        // The frame has NV21 size: n luminance bytes followed by n/2 chroma bytes. All bytes at
        // 128 make a flat grey frame with no code, so the scanner keeps running.
        byte[] frame = new byte[n * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scan.isFinishing());
        var code = new QRCodeWriter().encode("QR-KEY-7", BarcodeFormat.QR_CODE, w, size.height);
        // Writes the QR matrix into the luminance plane row by row, dark modules as 0 and light as
        // 255; byte i is the pixel at (i % w, i / w).
        for (int i = 0; i < n; i++) frame[i] = code.get(i % w, i / w) ? 0 : (byte) 255;
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        shadowOf(act).callOnActivityResult(1, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("QR-KEY-7", ShadowToast.getTextOfLatestToast());
        // The scanned key is toasted first and then sent, and StandInServer rejects it.
        toast("Access Key Invalid.");
    }
}
