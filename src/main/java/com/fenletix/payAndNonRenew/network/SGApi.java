/*
 * Builds the subscription server's URLs with UrlBuilder and turns them into OkHttp calls through
 * one shared client. init must set the base URL first, because every UrlBuilder copies it when it
 * is created. Most methods return the call unstarted, for the caller to execute or enqueue.
 * recordTransaction enqueues its own call and only logs the outcome.
 */
package com.fenletix.payAndNonRenew.network;

import android.content.Context;
import android.util.Log;

import com.fenletix.payAndNonRenew.R;
import com.fenletix.payAndNonRenew.billing.Purchase;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the subscription server, whose services answer at iap/&lt;service&gt; under the base
 * URL in R.string.sgapi_base_url.
 */
public class SGApi {
    public static final String TAG = "SGApi";
    /**
     * One client serves all requests, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static HttpUrl baseUrl;

    /**
     * Must run before any request, as AppDelegate does.
     */
    public static void init(Context context) {
        baseUrl = HttpUrl.get(context.getString(R.string.sgapi_base_url));
    }

    private static Call get(HttpUrl url) {
        return client.newCall(new Request.Builder().url(url).build());
    }

    /**
     * Posts the fields given in pairs of name and value; a null value is left out.
     */
    private static Call post(HttpUrl url, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        // Fields come as name, value pairs: index i is a name and i + 1 its value, so the array
        // needs an even length. For ("a", "1", "b", null) only a=1 is posted.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) form.add(fields[i], fields[i + 1]);
        }
        return client.newCall(new Request.Builder().url(url).post(form.build()).build());
    }

    public static Call postAccessKey(Context context, String key, String action, String username, String password, String deviceId) {
        // Appends the path segments iap and accessKey to the base URL, then adds the query
        // product=<package name>&platform=android.
        HttpUrl url = new UrlBuilder().iapService("accessKey").addProduct(context).addPlatform().build();
        return post(url, "accessKey", key, "action", action, "username", username,
                "password", password, "deviceId", deviceId);
    }

    public static Call verifyReceipt(Context context, String token) {
        return get(new UrlBuilder().iapService("verifyReceipt").addProduct(context).addPlatform()
                .addQueryParameter("token", token).build());
    }

    public static Call replenishKey(Context context, String accessKey) {
        return get(new UrlBuilder().iapService("replenishKey").addProduct(context).addPlatform()
                .addQueryParameter("accessKey", accessKey).build());
    }

    public static Call getChecksumForContent(Context context) {
        return get(new UrlBuilder().iapService("getChecksum").addProduct(context).addPlatform().build());
    }

    /**
     * Records a Google Play purchase in the server's transaction history, in the background.
     */
    public static void recordTransaction(Purchase purchase) {
        // Unlike the other requests, this URL has no product parameter.
        HttpUrl url = new UrlBuilder().iapService("recordTransaction").addPlatform().build();
        post(url, "sku", purchase.getSku(), "token", purchase.getToken()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Transaction not recorded", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i(TAG, "Transaction recorded: " + response.code());
                // The body is never read, so closing the response releases its connection back to
                // the client.
                response.close();
            }
        });
    }

    public static class UrlBuilder {
        /**
         * Copies the base URL when the builder is created, so init must have run first. Each
         * UrlBuilder has its own builder, and every call adds to it in order.
         */
        private final HttpUrl.Builder builder = baseUrl.newBuilder();

        public UrlBuilder iapService(String service) {
            // Call this once per builder; a second call appends further segments after the first
            // service.
            builder.addPathSegment("iap").addPathSegment(service);
            return this;
        }

        public UrlBuilder addProduct(Context context) {
            return addQueryParameter("product", context.getPackageName());
        }

        public UrlBuilder addPlatform() {
            return addQueryParameter("platform", "android");
        }

        public UrlBuilder addQueryParameter(String name, String value) {
            builder.addQueryParameter(name, value);
            return this;
        }

        public HttpUrl build() {
            return builder.build();
        }
    }
}
