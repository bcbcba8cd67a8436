/*
 * Gates the app when no content is downloaded, offering a Google Play subscription, a login, or a
 * direct download, and any successful activation ends in downloadContent. Login and subscribe
 * first query the Google Play inventory. If the configured SKU is owned, its token is activated;
 * otherwise login opens a dialog and subscribe starts a purchase. A subscriber code arrives from
 * the dialog or from a QR scan. If the server then asks for a physician license, the code is kept
 * so the license screen's result can be sent along with it. The billing helper is set up in
 * onCreate, and onDestroy disposes it only if setup succeeded.
 */
package com.fenletix.payAndNonRenew;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenletix.payAndNonRenew.billing.IabHelper;
import com.fenletix.payAndNonRenew.billing.IabResult;
import com.fenletix.payAndNonRenew.billing.Purchase;
import com.fenletix.payAndNonRenew.fragments.LoginDialogFragment;
import com.fenletix.payAndNonRenew.network.ActivateSubscriptionTask;
import com.fenletix.payAndNonRenew.network.SGApi;

/** Shown when the app doesn't have any downloaded content **/
public class NoContentActivity extends BaseActivity implements LoginDialogFragment.ActivationDialogListener, ActivateSubscriptionTask.ActivateSubscriptionListener,
    IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    public static final String TAG = "NoContentScreen";
    /**
     * Last subscriber code sent. It is reused when the server asks for a physician license so the
     * second request pairs that same code with the license, and it stays empty until
     * onInputActivationKey runs.
     */
    private String sentSubscriberCode = "";

    // In-App
    private IabHelper mHelper;
    private Button subscribeBtn;
    /**
     * Set from the setup result, and onDestroy disposes the helper only when this is true.
     */
    private boolean mIsIabSetup = false;

    private void hideAppCardDescription(){
        findViewById(R.id.layoutDescription).setVisibility(View.GONE);
        findViewById(R.id.imgRibbon).setVisibility(View.GONE);
    }

    /**
     * Second step of key activation, run with the number PhysicianLicenseInputActivity returned.
     */
    private void onInputPhysicianLicense(String physicianLicense) {
        // Perform Background Task
        new ActivateSubscriptionTask(this).loginWithKey(sentSubscriberCode,physicianLicense,this);
    }

    /**
     * Used both when no login is needed and after activation succeeds, leaving download as the
     * only action on screen.
     */
    private void showDownloadButton(){
        findViewById(R.id.btnSubscribe).setVisibility(View.GONE);
        findViewById(R.id.btnLogin).setVisibility(View.GONE);
        findViewById(R.id.btnDownload).setVisibility(View.VISIBLE);
    }

    @Override
    public void downloadContent() {
        showDownloadButton();
        // Clears the try-later flag that onCreate reads to show the download button straight away.
        preferences.setTryDownloadLater(false);
        super.downloadContent();
    }

    @Override
    public void onActivateFail(int errorCode, String errorMsg) {
        // A license-required failure is not shown as an error. Its message becomes the prompt on
        // the license screen, whose answer comes back to onActivityResult under
        // REQUEST_PHYS_LICENSE, while other failures show the server's message as a toast.
        if (errorCode == ActivateSubscriptionTask.RESULT_PHYSICIAN_LICENSE_REQUIRED) {
            Intent intent = new Intent(this, PhysicianLicenseInputActivity.class);
            intent.putExtra(Consts.EXTRA_PHYS_LICENSE_PROMPT, errorMsg);
            startActivityForResult(intent, Consts.REQUEST_PHYS_LICENSE);
        } else {
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivateSuccess() {
        downloadContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For Google Play
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) return;

        // Both branches require RESULT_OK, so a cancelled scan or license screen does nothing.
        if (requestCode == Consts.REQUEST_SUBSCRIBER_CODE && resultCode == RESULT_OK) {
            String subscriberCode = data.getStringExtra(Consts.EXTRA_SUBSCRIBER_CODE);
            onInputActivationKey(subscriberCode);
        } else if (requestCode == Consts.REQUEST_PHYS_LICENSE && resultCode == RESULT_OK) {
            String physLicNo = data.getStringExtra(Consts.EXTRA_PHYS_LICENSE);
            onInputPhysicianLicense(physLicNo);
        }
    }

    public void onClickDownload(View view) {
        downloadContent();
    }

    public void onClickLogin(View view) {
        // The inventory query is asynchronous, so the decision is made in its callback. An owned
        // SKU skips the dialog: subscription type is set to 0 and the purchase token is activated
        // directly.
        mHelper.queryInventoryAsync(true, (result, inventory) -> {
            if (result.isSuccess() && inventory.hasPurchase(getString(R.string.google_play_sku))) {
                Toast.makeText(this, "Google Play subscription detected.", Toast.LENGTH_SHORT).show();
                preferences.setSubscriptionType(0);
                Purchase googlePlayPurchase = inventory.getPurchase(getString(R.string.google_play_sku));
                new ActivateSubscriptionTask(this).loginWithToken(googlePlayPurchase.getToken(), this);
            } else {
                new LoginDialogFragment().show(getFragmentManager(), "activation");
            }
        });
    }

    public void onClickSubscribe(View view) {
        // Same inventory check as onClickLogin. Only the fallback differs: it starts a new
        // purchase with request code REQUEST_SUBSCRIPTION_PURCHASE, whose result passes through
        // handleActivityResult.
        mHelper.queryInventoryAsync(true, (result, inventory) -> {
            if (result.isSuccess() && inventory.hasPurchase(getString(R.string.google_play_sku))) {
                Toast.makeText(this, "Google Play subscription detected.", Toast.LENGTH_SHORT).show();
                preferences.setSubscriptionType(0);
                Purchase googlePlayPurchase = inventory.getPurchase(getString(R.string.google_play_sku));
                new ActivateSubscriptionTask(this).loginWithToken(googlePlayPurchase.getToken(), this);
            } else {
                mHelper.launchSubscriptionPurchaseFlow(this, getString(R.string.google_play_sku), Consts.REQUEST_SUBSCRIPTION_PURCHASE, this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_content);

        subscribeBtn = findViewById(R.id.btnSubscribe);

        mHelper = new IabHelper(this, getString(R.string.b64pubKey));
        // Setup completes later in onIabSetupFinished, and mIsIabSetup stays false until then.
        mHelper.startSetup(this);

        if (!getResources().getBoolean(R.bool.login_googlePlaySubscription)) {
            subscribeBtn.setVisibility(View.GONE);
        }

        boolean loginNotRequired = getResources().getBoolean(R.bool.login_notRequired);
        if(loginNotRequired) hideAppCardDescription();

        // The download button shows at once when a previous download was deferred or when no login
        // is needed.
        if (preferences.getTryDownloadLater() || loginNotRequired) {
            showDownloadButton();
        }
    }

    @Override
    public void onDestroy() {
        if (mIsIabSetup && mHelper != null) mHelper.dispose();
        mHelper = null;
        super.onDestroy();
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // Purchases of other SKUs are ignored. The configured SKU marks analytics, records the
        // transaction and activates with the token, ending in onActivateSuccess or onActivateFail.
        if (result.isFailure()) {
            Log.i(TAG, "Error purchasing: " + result);
        } else if (purchase.getSku().equals(getString(R.string.google_play_sku))) {
            Log.i(TAG, "Item purchased: " + purchase);

            // Report to analytics
            Analytics.getInstance().mPurchased = true;

            // Report to SG Transaction history
            SGApi.recordTransaction(purchase);

            // Enable Content Download
            new ActivateSubscriptionTask(this).loginWithToken(purchase.getToken(), this);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "IAB Setup response: " + result);

        mIsIabSetup = result.isSuccess();

        // A failed setup disables subscribe so the purchase flow cannot be launched.
        if (!result.isSuccess()) {
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
            subscribeBtn.setEnabled(false);
            return;
        }
    }

    @Override
    public void onInputActivationKey(String subscriberCode) {
        // Stored before the request so a license-required reply can resend it with the license
        // number.
        sentSubscriberCode = subscriberCode;
        Toast.makeText(this, subscriberCode, Toast.LENGTH_SHORT).show();

        // Make the Activation Request
        new ActivateSubscriptionTask(this).loginWithKey(subscriberCode,null,this);
    }

    @Override
    public void onInputUsernamePassword(String username, String password) {
        new ActivateSubscriptionTask(this).loginWithUsernamePassword(username, password, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This method is called when the user interacts with the permissions dialog.
        Log.d(TAG, "Permissions Result");
        Log.d(TAG, String.valueOf(requestCode));
        if(permissions.length > 0) Log.d(TAG, permissions[0]);
        Log.d(TAG, String.valueOf(grantResults.length));
        if(grantResults.length > 0) Log.d(TAG, String.valueOf(grantResults[0]));

        // Only the camera request is handled. Granting it starts the QR scanner, whose code
        // returns through onActivityResult as REQUEST_SUBSCRIBER_CODE.
        switch (requestCode) {
            case Consts.REQUEST_CAMERA_PERMISSION: { // request code must match permission's request code
                // If user cancels, result arrays are empty.
                // Start the scanning activity from here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ScanQRCodeActivity.class);
                    startActivityForResult(intent, Consts.REQUEST_SUBSCRIBER_CODE);
                }
            }
        }
    }

}
