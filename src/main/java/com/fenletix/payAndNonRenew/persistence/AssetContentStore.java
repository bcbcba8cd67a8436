package com.fenletix.payAndNonRenew.persistence;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content shipped in the app's assets. The full-text search database is copied from the assets to
 * the location the app's database lookups use.
 */
public class AssetContentStore extends ContentStore {
    private static final String TAG = "AssetContentStore";
    private final AssetManager assets;
    private final File dbFile;

    public AssetContentStore(AssetManager assets, File dbFileLocation) {
        this.assets = assets;
        this.dbFile = dbFileLocation;
        dbFile.getParentFile().mkdirs();
        try (InputStream in = assets.open("FTS.db"); OutputStream out = new FileOutputStream(dbFile)) {
            copy(in, out);
        } catch (IOException e) {
            Log.w(TAG, "Could not copy the search database", e);
        }
    }

    @Override
    protected InputStream openIndex() throws IOException {
        return assets.open(INDEX_FILE);
    }

    @Override
    public String getPageUrl(String fileName) {
        return "file:///android_asset/" + fileName;
    }

    @Override
    public File getContentDir() {
        return dbFile.getParentFile();
    }

    /**
     * The assets cannot be removed; only the database copy is.
     */
    @Override
    public void deleteContent() throws IOException {
        if (dbFile.exists() && !dbFile.delete()) {
            throw new IOException("Could not delete " + dbFile);
        }
    }
}
