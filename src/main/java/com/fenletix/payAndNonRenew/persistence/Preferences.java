/*
 * Wraps one private preferences file holding the subscription kind, access key, expiry, server
 * content date, the try-later flag and sign-in details. Each setter writes its own key with apply.
 * getInstance makes a new wrapper on each call, over the same file.
 */
package com.fenletix.payAndNonRenew.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Subscription and download state, kept across restarts.
 */
public class Preferences {
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("subscription", Context.MODE_PRIVATE);
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    public boolean getTryDownloadLater() {
        return prefs.getBoolean("tryDownloadLater", false);
    }

    public void setTryDownloadLater(boolean tryLater) {
        prefs.edit().putBoolean("tryDownloadLater", tryLater).apply();
    }

    /**
     * @return 0 for a Google Play subscription, 1 for an access key, -1 before any activation
     */
    public int getSubscriptionType() {
        // -1 until a subscription is activated. ManageAccountActivity shows any value other than 0
        // as a subscriber code.
        return prefs.getInt("subscriptionType", -1);
    }

    public void setSubscriptionType(int type) {
        prefs.edit().putInt("subscriptionType", type).apply();
    }

    /**
     * @return the subscription's expiry in milliseconds since the epoch
     */
    public long getExpDt() {
        // 0 until set, so isSubscribed is false before any expiry is stored.
        return prefs.getLong("expDt", 0);
    }

    public void setExpDt(long expDt) {
        prefs.edit().putLong("expDt", expDt).apply();
    }

    public boolean isSubscribed() {
        // Compares against the device clock: an expiry 1000 ms after now counts as subscribed, and
        // one equal to now does not.
        return getExpDt() > System.currentTimeMillis();
    }

    public String getAccessKey() {
        // An empty string until a key is stored.
        return prefs.getString("accessKey", "");
    }

    public void setAccessKey(String accessKey) {
        prefs.edit().putString("accessKey", accessKey).apply();
    }

    public void setVerificationData(JSONObject verificationData) {
        prefs.edit().putString("verificationData", verificationData.toString()).apply();
    }

    public void setUsername(String username) {
        prefs.edit().putString("username", username).apply();
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).apply();
    }

    public String getServerContentDateString() {
        // An empty string until a date is stored.
        return prefs.getString("serverContentDate", "");
    }

    public void setServerContentDateString(String date) {
        prefs.edit().putString("serverContentDate", date).apply();
    }
}
