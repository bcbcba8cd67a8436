/*
 * Deactivates this device in several steps. It asks the server for a replenished access key, draws
 * that key as a QR code bitmap and deletes the downloaded content. It then saves the image as a
 * PNG and adds it to the device's image gallery. doInBackground runs these steps in that order and
 * stops at the first failure, setting mError and mErrMsg. onPostExecute then gives the context,
 * which must implement DeactivateListener, either the gallery Uri or the message, plus whether
 * content was already deleted. Because content is deleted before the image is saved, a later
 * failure can leave the device without content, and mContentRemoved tells the listener so.
 */
package com.fenletix.payAndNonRenew.network;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateDeviceTask extends AsyncTask<Void, Void, Uri> {
    private static final String TAG = "DeactivateTask";

    private DeactivateListener mListener;
    private Context mCtx;
    private String mAccessKey;
    private String mErrMsg;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mError = false;
    /**
     * Set only after deleteContent succeeds, so an error reported before that point passes false.
     */
    private boolean mContentRemoved = false;

    public DeactivateDeviceTask(Context context, String accessKey) {
        super();

        try {
            // The listener is the context itself; a context that does not implement
            // DeactivateListener makes the constructor throw.
            mListener = (DeactivateListener) context;
            mCtx = context;
            mAccessKey = accessKey;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Encodes the text into a 350 by 350 module matrix with the highest error-correction level, H.
     * It then copies the matrix row by row into an ARGB pixel array at index y*w + x; for example,
     * with w = 350 the cell (2, 1) lands at index 352.
     */
    private Bitmap generateQrCode(String code) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        QRCodeWriter writer = new QRCodeWriter();

        BitMatrix bm = writer.encode(code, BarcodeFormat.QR_CODE, 350, 350, hints);

        int w = bm.getWidth();
        int h = bm.getHeight();

        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // The stride passed to setPixels equals the width, matching the row-major layout of the
        // pixel array.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean permittedToWriteExternal() {
        // Below API 23 the permission is granted at install time, so only newer versions need the
        // runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                mCtx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @Nullable
    @SuppressWarnings("deprecation")
    private File saveImageExternal(Bitmap bitmap, String title) {
        // This method requires WRITE_EXTERNAL_STORAGE

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted storage this returns null, and doInBackground then falls back to the
            // internal save.
            return null;
        }

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File storageDir = new File(pictures, "Sanford Guide");

        // A failed mkdirs is only logged; opening the file stream then fails and the method
        // returns null.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            Log.e(TAG, "Album not created");
        }

        File imageFile = new File(storageDir, title);

        try {
            OutputStream fOut = new BufferedOutputStream(new FileOutputStream(imageFile));
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            // This message survives only if the internal save also fails, in which case
            // doInBackground replaces it anyway.
            mErrMsg = e.getLocalizedMessage();
            e.printStackTrace();
            return null;
        }

        return imageFile;
    }

    @Nullable
    private File saveImageInternal(Bitmap bitmap, String title) {
        // The app's private files directory needs no storage permission, so this save works when
        // the external one is skipped or fails.
        File imageFile = new File(mCtx.getFilesDir(), title);

        try {
            OutputStream fOut = new BufferedOutputStream(new FileOutputStream(imageFile));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
        } catch (IOException e) {
            mErrMsg = e.getLocalizedMessage();
            e.printStackTrace();
            return null;
        }

        return imageFile;
    }

    @Nullable
    private Uri insertImageToGallery(File imageFile) {
        // Checked again here because the internal fallback can run without the permission. In that
        // case the gallery step fails and the whole task reports an error.
        if (!permittedToWriteExternal()) {
            // Without WRITE_EXTERNAL_STORAGE permission the image cannot be added to the gallery.
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, "Sanford Guide Activation Code");
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Sanford Guide Activation Code");
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Scan this with a device to activate another device");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        ContentResolver cr = mCtx.getContentResolver();
        // Before Android 10 the gallery entry points at the saved file through the DATA column,
        // and no bytes are copied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // From Android 10 the media store refuses a file path, so the image is copied into the entry.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The saved PNG's bytes are streamed into the new media entry.
        try (OutputStream out = cr.openOutputStream(uri)) {
            Files.copy(imageFile.toPath(), out);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return uri;
    }

    @Override
    public Uri doInBackground(Void... params) {
        String replenishedAccessKey;
        Bitmap qrImage;
        File file = null;

        // Fetch new access code from server
        final Call call = SGApi.replenishKey(mCtx, mAccessKey);
        try {

            // The call runs synchronously because doInBackground already runs on a worker thread.
            Response response = call.execute();
            JSONObject resultJson = new JSONObject(response.body().string());
            // A missing status defaults to 0, RESULT_INVALID, and so is treated as an error. An
            // expired key is still accepted, since the server returns a key for it too.
            int status = resultJson.optInt("status", 0);
            // Any status other than valid or expired is an error
            if(!(status == ActivateSubscriptionTask.RESULT_VALID || status == ActivateSubscriptionTask.RESULT_INVALID_EXPIRED)) {
                // Error - entitlement replenish failed for some reason
                mErrMsg = resultJson.optString("status_message", "Access key error");
                Log.e(TAG, "Server response: " + mErrMsg);
                mError = true;
                return null;
            }
            // A valid status without an access_key throws JSONException and is reported as an
            // unknown response.
            replenishedAccessKey = resultJson.getString("access_key");
            Log.i(TAG, "Got result from server:");
            Log.i(TAG, "status " + status);

        } catch (IOException e) { // probably offline
            Log.e(TAG, e.getMessage());
            mError = true;
            mErrMsg = "Error connecting to the network.";
            return null;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            mError = true;
            mErrMsg = "Unknown response from server.";
            return null;
        }

        // Generate QR code
        try {
            qrImage = generateQrCode(replenishedAccessKey);
            Log.i(TAG, "Generated QR code bitmap");
        } catch (WriterException e) {
            Log.e(TAG, e.getMessage());
            mError = true;
            mErrMsg = "Could not generate QR code";
            return null;
        }

        // Clear downloaded content
        try {
            // Deleting the content comes before the image is saved, so every failure from here on
            // reports mContentRemoved as true.
            ContentStoreFactory.getStore().deleteContent();
            mContentRemoved = true;
            Log.i(TAG, "Deleted content directory");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            mError = true;
            mErrMsg = "Could not delete directory";
            return null;
        }

        // Write the QR code to a file
        String fileName = "Activation Code " + System.currentTimeMillis() / 1000;
        // Try external first, if we are allowed to write there
        if (permittedToWriteExternal()) {
            // The file is named "Activation Code " followed by the epoch time in seconds, with no
            // extension; the external save is tried only when permission allows it.
            file = saveImageExternal(qrImage, fileName);
        }
        // If that failed (or we don't have permission), try internal
        if (file == null) {
            file = saveImageInternal(qrImage, fileName);
        }
        // If that fails, give up
        if (file == null) {
            mError = true;
            mErrMsg = "Could not save QR code";
            return null;
        }
        Log.i(TAG, "Saved image at " + file.getAbsolutePath());

        // Now put the artifact into the gallery
        Uri uri = insertImageToGallery(file);
        // A null Uri, whether from a missing permission or a failed copy, turns an already saved
        // image into an error result.
        if (uri == null) {
            mError = true;
            mErrMsg = "Could not insert image to gallery";
            Log.e(TAG, mErrMsg);
            return null;
        }
        Log.i(TAG, "Image added to gallery with uri: " + uri.toString());

        // The Uri becomes the argument of onPostExecute on the main thread.
        return uri;
    }

    @Override
    public void onPostExecute(Uri uri) {
        // The callback runs on the main thread, and mError alone chooses the callback, since the
        // returned Uri is null on every error path.
        if (mListener != null) {
            if (mError) {
                mListener.onDeactivateError(mErrMsg, mContentRemoved);
            } else {
                mListener.onDeviceDeactivated(uri);
            }
        }
    }

    public interface DeactivateListener {
        void onDeviceDeactivated(Uri uri);
        void onDeactivateError(String message, boolean contentIsRemoved);
    }
}
