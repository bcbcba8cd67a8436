/*
 * Downloads the content archive and checks it against an MD5 checksum fetched from the server. It
 * unpacks the archive into the content store's directory and moves the bundled FTS.db to the app's
 * database path. For subscription type 1 it also downloads a per-access-key archive and unpacks it
 * over the same directory. doInBackground runs these steps in that order and turns any
 * DecoderException, ZipException or IOException into false with errMsg set; onPostExecute records
 * the outcome in analytics and calls the listener. Progress reaches the listener as 0 to 100
 * percentages during the main download, followed by the PROGRESS_ codes.
 */
package com.fenletix.payAndNonRenew.network;

import android.content.Context;
import android.org.apache.commons.codec.DecoderException;
import android.org.apache.commons.codec.binary.Hex;
import android.org.apache.commons.codec.digest.DigestUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.fenletix.payAndNonRenew.Analytics;
import com.fenletix.payAndNonRenew.persistence.ContentStore;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.persistence.Preferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Downloads the current version of content from the web and installs it
 */
public class DownloadContentTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * These codes sit above 100, so the listener can tell them apart from download percentages.
     */
    public static final int PROGRESS_VERIFYING = 101;
    public static final int PROGRESS_UNPACKING = 102;
    public static final int PROGRESS_ADDL_RES = 103;

    public static final String TAG = "DownloadContentTask";

    private Context ctx;
    private Listener listener;
    private String errMsg;
    private Preferences preferences;
    private ContentStore content;

    public DownloadContentTask(Context context, DownloadContentTask.Listener listener) {
        this.listener = listener;
        // Only the application context is kept, so the task does not hold on to the context it was
        // given.
        this.ctx = context.getApplicationContext();
        this.content = ContentStoreFactory.getStore();
        this.preferences = Preferences.getInstance(context);
    }

    private File downloadContentZipFile() throws IOException {
        URL url = new SGApi.UrlBuilder()
                .iapService("getCompressedResources")
                .addProduct(ctx)
                .addPlatform()
                .build()
                .url();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        OutputStream output = null;
        try {
            int responseCode = connection.getResponseCode();
            // Any non-2xx status is thrown as an IOException, which doInBackground reports with
            // the generic network message.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException(String.format(Locale.US, "Server returned %d", responseCode));
            }
            // used to report a 0-100% progress
            int contentSize = connection.getContentLength();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            // A fixed name in the cache directory means each download overwrites the previous
            // archive.
            File outputFile = new File(ctx.getCacheDir(), "compressed.zip");
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            long total = 0;
            // Starting at -1 lets the first chunk publish even when it computes 0 percent.
            int lastProgressUpdate = -1;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                int currProgressUpdate = (int) (total * 100 / contentSize);
                if (currProgressUpdate > lastProgressUpdate) {
                    lastProgressUpdate = currProgressUpdate;
                    this.publishProgress(lastProgressUpdate);
                }
                output.write(data, 0, count);
            }

            return outputFile;
        } finally {
            // The finally block disconnects and closes the output file on both success and
            // failure.
            connection.disconnect();
            if (output != null) {
                output.flush();
                output.close();
            }
        }
    }

    /**
     * Fetches the per-key archive for the access key saved in preferences.
     */
    private File downloadCustomResources() throws IOException {
        final String accessKey = preferences.getAccessKey();
        URL url = new SGApi.UrlBuilder()
                .iapService("getCustomZip")
                .addQueryParameter("accessKey", accessKey)
                .addPlatform()
                .build()
                .url();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        OutputStream output = null;
        try {
            int responseCode = connection.getResponseCode();
            // Unlike the main download, only exactly 200 is accepted here.
            if (responseCode != 200) {
                throw new IOException(String.format(Locale.US, "Server returned %d", responseCode));
            }

            int fileLength = connection.getContentLength();

            // This will not have data if there are no custom resources
            if (fileLength > 1) {
                // A content length of 1 or less is taken to mean there are no custom resources,
                // and the method returns null.
                InputStream input = new BufferedInputStream(connection.getInputStream());
                File outputFile = new File(ctx.getCacheDir(), "custom.zip");
                output = new FileOutputStream(outputFile);
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                return outputFile;
            }
        } finally {
            connection.disconnect();
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        return null;
    }

    /**
     * The response body is hex text decoded into raw bytes; for example, "0aff" becomes the two
     * bytes 0x0a and 0xff. Text that is not valid hex throws DecoderException, whose message
     * becomes errMsg.
     */
    private byte[] getChecksum() throws IOException, DecoderException {
        Call checksumRequest = SGApi.getChecksumForContent(ctx);
        Response checksumResponse = checksumRequest.execute();
        String checksumStr = checksumResponse.body().string();
        return Hex.decodeHex(checksumStr.toCharArray());
    }

    /**
     * Every entry's canonical path is checked before anything is written. With destDir at /d, an
     * entry named ../x resolves to /x and lacks the /d/ prefix, so the whole archive is rejected.
     */
    private static void extractZip(File zip, File destDir) throws ZipException, IOException {
        ZipFile zipFile = new ZipFile(zip);
        String destPath = destDir.getCanonicalPath();
        // The trailing separator keeps a sibling directory such as /d2 from matching the prefix
        // /d.
        String basePath = destPath + File.separator;
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String entryPath = new File(destDir, name).getCanonicalPath();
            if (!entryPath.equals(destPath) && !entryPath.startsWith(basePath)) {
                throw new ZipException("Archive entry outside target directory: " + name);
            }
        }
        zipFile.extractAll(destDir.getAbsolutePath());
    }

    /**
     * Moves FTS.db from the content directory to the app's database path, replacing any older
     * copy. Failures here are only logged and do not fail the download.
     */
    private void moveDB() {
        Log.d(TAG, "Moving database");
        File newDB = new File(content.getContentDir(), "FTS.db");
        if (!newDB.exists()) {
            // The database did not come with this set of resources.
            return;
        }

        File oldDB = ctx.getDatabasePath("FTS.db");
        if (oldDB.exists() && !oldDB.delete()) {
            Log.w(TAG, "Failed to delete existing database");
        }

        // If the rename fails, the new database stays in the content directory and the old one may
        // already be gone.
        if (!newDB.renameTo(oldDB)) {
            Log.w(TAG, "Failed to move database");
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.d(TAG, "Initializing Download");
        try {
            Log.d(TAG, "Downloading checksum");
            // The checksum is fetched first, so a failure here stops the task before the large
            // download starts.
            byte[] checksum = getChecksum();

            Log.d(TAG, "Downloading content");
            File downloadedContent = downloadContentZipFile();

            Log.d(TAG, "Verifying content");
            publishProgress(PROGRESS_VERIFYING);
            byte[] downloadedChecksum;
            try (FileInputStream zipStream = new FileInputStream(downloadedContent)) {
                downloadedChecksum = DigestUtils.md5(zipStream);
            }
            // The MD5 of the whole file must match byte for byte. A mismatch is thrown as
            // DecoderException so its message becomes errMsg.
            boolean checksumValid = MessageDigest.isEqual(checksum, downloadedChecksum);
            if (!checksumValid) {
                throw new DecoderException("The data was corrupted");
            }

            Log.d(TAG, "Unpacking Content");
            publishProgress(PROGRESS_UNPACKING);
            File contentDir = content.getContentDir();
            // Entries are extracted over what is already in the content directory, and the archive
            // is deleted afterwards.
            extractZip(downloadedContent, contentDir);
            if (!downloadedContent.delete()) {
                Log.w(TAG, "Could not delete zip file");
            }

            // Move the database out of the web-loadable content dir
            moveDB();

            // Type 1 is the value that ActivateSubscriptionTask stores after an access-key or
            // username-password activation.
            if (preferences.getSubscriptionType() == 1) {
                Log.d(TAG, "Downloading custom content");
                publishProgress(PROGRESS_ADDL_RES);
                File downloadedAddlRes = downloadCustomResources();
                if (downloadedAddlRes != null && downloadedAddlRes.isFile()) {
                    Log.d(TAG, "Unpacking custom content");
                    extractZip(downloadedAddlRes, contentDir);
                    if (!downloadedAddlRes.delete()) {
                        Log.w(TAG, "Could not delete custom zip");
                    }
                } else {
                    Log.d(TAG, "No custom resources for access key");
                }
            }

            // The version string is saved only after every step has succeeded, and the content is
            // reloaded after that.
            preferences.setServerContentDateString(content.getCurrentVersion());
            content.loadContent();
        } catch (DecoderException | ZipException e) {
            Log.w(TAG, e);
            this.errMsg = e.getLocalizedMessage();
            return false;
        } catch (IOException e) {
            Log.w(TAG, e);
            this.errMsg = "The content was not successfully downloaded. Check that you have a strong wi-fi connection.";
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Download analytics are recorded for both outcomes, ending the span that onPreExecute
        // began.
        Analytics.getInstance().downloadTime(result);
        if (listener != null) {
            if (result) {
                listener.onDownloadComplete();
            } else {
                listener.onDownloadFailure(errMsg);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground starts.
        Analytics.getInstance().beginDownload();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            // Each publishProgress call passes a single value, so only the first element is read.
            listener.onDownloadProgress(values[0]);
        }
    }

    /**
     * Listen for events from this task
     */
    public interface Listener {
        /**
         * Called when the download progresses
         *
         * @param progress download percentage (0-100), or one of the PROGRESS_ codes
         */
        void onDownloadProgress(int progress);

        /**
         * Called when the download completes successfully
         */
        void onDownloadComplete();

        /**
         * Called with an error message when a download fails
         *
         * @param errMsg the reason for the failure
         */
        void onDownloadFailure(String errMsg);
    }
}
