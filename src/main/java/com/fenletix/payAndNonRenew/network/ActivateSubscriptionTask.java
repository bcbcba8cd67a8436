/*
 * Activates a subscription with the server by one of three routes: an access key, a username and
 * password, or an in-app purchase token. It saves the outcome in Preferences and reports it. Each
 * login method first stores its route in authType and its listener in mListener, then enqueues an
 * asynchronous OkHttp call. The callback saves the server's data and calls success or fail, which
 * record analytics for the stored route and post the listener callback to the main looper. The key
 * and username-password routes share one POST and one status switch. Starting a second login
 * before the first answers replaces authType and mListener, so the first outcome would be reported
 * under the second's route and listener.
 */
package com.fenletix.payAndNonRenew.network;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.fenletix.payAndNonRenew.Analytics;
import com.fenletix.payAndNonRenew.persistence.Preferences;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateSubscriptionTask {

    /**
     * These codes match the numeric status field of the access-key response and are passed on as
     * the failure reason. NETWORK_ERROR and SG_API_ERROR sit at 100 and above, so they cannot
     * clash with a server status.
     */
    public static final int RESULT_INVALID = 0;
    public static final int RESULT_VALID = 1;
    public static final int RESULT_INVALID_FOR_PRODUCT = 2;
    public static final int RESULT_INVALID_EXHAUSTED = 3;
    public static final int RESULT_INVALID_EXPIRED = 4;
    public static final int RESULT_PHYSICIAN_LICENSE_REQUIRED = 5;
    public static final int RESULT_PHYSICIAN_LICENSE_INVALID = 6;
    public static final int RESULT_USERNAME_PASSWORD_NO_MATCH = 7;
    public static int NETWORK_ERROR = 100;
    public static int SG_API_ERROR = 101;

    /**
     * Selects which analytics event recordAnalytics sends for the current login.
     */
    public static int AUTH_TYPE_KEY = 0;
    public static int AUTH_TYPE_TOKEN = 1;
    public static int AUTH_TYPE_USR_PWD = 2;

    private int authType;
    private Context mCtx;
    private ActivateSubscriptionListener mListener;
    private Handler mHandler;

    /**
     * Creates a ActivateSubscriptionTask
     *
     * @param context the context whose main looper receives the listener callbacks
     */
    public ActivateSubscriptionTask(Context context) {
        mCtx = context;
        // OkHttp runs its callbacks off the main thread, so results are posted through this
        // handler to reach the listener on the context's main thread.
        mHandler = new Handler(mCtx.getMainLooper());
    }

    /**
     * Converts RFC3339 date-time to a long
     *
     * @param rfc3339 RFC3339 date-time format
     * @return milliseconds since the epoch, or 0 if it cannot be parsed
     */
    private static long dateFromRFC3339DateTimeString(String rfc3339) {
        try {
            // Strip out the " Etc/GMT" zone suffix, which SimpleDateFormat cannot parse.
            rfc3339 = rfc3339.replace(" Etc/GMT", "");
            // After the zone suffix is stripped, the text must match exactly "yyyy-MM-dd
            // HH:mm:ss". Because no time zone is set on the format, it is read in the device's
            // default zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return format.parse(rfc3339).getTime();
        } catch (ParseException e) {
            // Unparseable text yields 0, the epoch, and that value is what gets stored as the
            // expiry date.
            return 0;
        }
    }

    /**
     * Sends one event for the route in authType; a value other than the three AUTH_TYPE constants
     * sends nothing.
     */
    private void recordAnalytics(boolean success) {
        Analytics analytics = Analytics.getInstance();
        if (authType == AUTH_TYPE_KEY) {
            analytics.authenticateKey(success);
        } else if (authType == AUTH_TYPE_TOKEN) {
            analytics.authenticatePlay(success);
        } else if (authType == AUTH_TYPE_USR_PWD) {
            analytics.authenticateUserPwd(success);
        }
    }

    /**
     * Analytics are recorded even when no listener is set. The listener call is posted, so it runs
     * later on the main thread, not inside this call.
     */
    public void fail(final int code, final String message) {
        recordAnalytics(false);
        if (mListener != null) {
            mHandler.post(() -> mListener.onActivateFail(code, message));
        }
    }

    private void loginWithAccessKeyPost(String newKey, String username, String password, String deviceId) {
        // The key route and the username-password route both send "redeem" to the same endpoint,
        // passing null for the arguments they do not use.
        Call call = SGApi.postAccessKey(mCtx, newKey, "redeem", username, password, deviceId);
        //noinspection NullableProblems
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {  // probably offline
                // Any transport failure, such as no connection, is reported as NETWORK_ERROR
                // rather than as a server status.
                fail(NETWORK_ERROR, "Error connecting to the network");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject resultJson = new JSONObject(response.body().string());
                    // A missing or non-numeric status throws JSONException, which is handled at
                    // the end as an unknown server response.
                    int status = resultJson.getInt("status");    // 0 = invalid, 1 = valid, 2 = not for sub product, 3 = no remaining activations, 4 = expired
                    switch (status) {
                        case RESULT_VALID:
                            // Both values are read before anything is saved. If either is missing,
                            // JSONException leaves the preferences unchanged.
                            long expDt = dateFromRFC3339DateTimeString(resultJson.getString("expiration_dt"));
                            String accessKey = resultJson.getString("access_key");

                            Preferences prefs = Preferences.getInstance(mCtx);
                            // Type 1 marks a key-based activation; DownloadContentTask fetches
                            // per-key custom resources only when the type is 1.
                            prefs.setSubscriptionType(1);
                            prefs.setExpDt(expDt);
                            prefs.setAccessKey(accessKey);
                            prefs.setVerificationData(resultJson);
                            // On the key route these two receive null, because loginWithKey passes
                            // no credentials.
                            prefs.setUsername(username);
                            prefs.setPassword(password);
                            // Reported only after every preference is written, so the listener
                            // sees the saved state.
                            success();
                            break;
                        case RESULT_INVALID:
                            fail(status, "Access Key Invalid.");
                            break;
                        case RESULT_INVALID_FOR_PRODUCT:
                            fail(status, "This key is for another product.");
                            break;
                        case RESULT_INVALID_EXHAUSTED:
                            fail(status, "Access Key Failed. No Remaining Activations.");
                            break;
                        case RESULT_INVALID_EXPIRED:
                            fail(status, "Access Key Expired.");
                            break;
                        case RESULT_PHYSICIAN_LICENSE_REQUIRED: {
                            // The message text comes base64-encoded inside the validation_type
                            // object; it is decoded as UTF-8 and handed to the listener unchanged.
                            JSONObject messageObject = resultJson.optJSONObject("validation_type");
                            String messageData = messageObject.optString("validation_type_message_b64");
                            byte[] decodedMessageBody = Base64.decode(messageData, Base64.DEFAULT);
                            String message = new String(decodedMessageBody, "UTF-8");
                            fail(RESULT_PHYSICIAN_LICENSE_REQUIRED, message);
                            break;
                        }
                        case RESULT_PHYSICIAN_LICENSE_INVALID:
                            fail(status, "Please check your entry and try again.");
                            break;
                        case RESULT_USERNAME_PASSWORD_NO_MATCH:
                            fail(status, "Username and password do not match");
                            break;
                        default:
                            // Statuses outside the known codes are reported as SG_API_ERROR, not
                            // as the raw number.
                            fail(SG_API_ERROR, "Unknown response from server");
                            break;
                    }
                } catch (JSONException e) {
                    fail(SG_API_ERROR, "Unknown response from server");
                }
            }
        });
    }

    /**
     * Authenticates with server based on an access key.
     * Listener methods will be called asynchronously.
     */
    public void loginWithKey(String newKey, String deviceId, final ActivateSubscriptionListener listener) {
        authType = AUTH_TYPE_KEY;
        mListener = listener;
        loginWithAccessKeyPost(newKey, null, null, deviceId);
    }

    /**
     * Authenticates with server based on an in app purchase "receipt".
     * Listener methods will be called asynchronously.
     */
    public void loginWithToken(String token, final ActivateSubscriptionListener listener) {
        authType = AUTH_TYPE_TOKEN;
        mListener = listener;

        // The purchase token is sent to the receipt-verification call rather than the access-key
        // POST.
        Call call = SGApi.verifyReceipt(mCtx, token);
        //noinspection NullableProblems
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {  // probably offline
                fail(NETWORK_ERROR, "Error connecting to the network");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject resultJson = new JSONObject(response.body().string());
                    // expiryTimeMillis is already in epoch milliseconds, so it is stored without
                    // the date parsing used on the key route.
                    long expiration = resultJson.getLong("expiryTimeMillis");
                    Preferences prefs = Preferences.getInstance(mCtx);
                    prefs.setExpDt(expiration);
                    // Type 0 marks a purchase, so DownloadContentTask skips the per-key custom
                    // download for it.
                    prefs.setSubscriptionType(0);
                    success();
                } catch (JSONException e) {
                    fail(SG_API_ERROR, "Unknown response from server");
                }
            }
        });
    }

    public void loginWithUsernamePassword(String username, String password, final ActivateSubscriptionListener listener) {
        authType = AUTH_TYPE_USR_PWD;
        mListener = listener;
        loginWithAccessKeyPost(null, username, password, null);
    }

    /**
     * Public, like fail, so both the login callbacks and other code can report an outcome that
     * records analytics and reaches the listener.
     */
    public void success() {
        recordAnalytics(true);
        if (mListener != null) {
            mHandler.post(() -> mListener.onActivateSuccess());
        }
    }

    public interface ActivateSubscriptionListener {
        public void onActivateFail(int reason, String message);
        public void onActivateSuccess();
    }
}
