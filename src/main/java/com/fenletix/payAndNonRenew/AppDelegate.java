/*
 * Initializes the process-wide singletons when the application starts, before any activity runs.
 * It then picks where article content is read from, based on the content_loadFromAssets boolean
 * resource: bundled assets plus a full-text search database, or a directory in private storage.
 */
package com.fenletix.payAndNonRenew;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.fenletix.payAndNonRenew.network.SGApi;
import com.fenletix.payAndNonRenew.persistence.AssetContentStore;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.persistence.FileSystemContentStore;

import java.io.File;

public class AppDelegate extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Analytics.init(this);
        SGApi.init(this);

        if (getResources().getBoolean(R.bool.content_loadFromAssets)) {
            // Load content from the app's assets.
            AssetManager am = getAssets();
            // Location of the full-text search database.
            File dbFileLocation = getDatabasePath("FTS.db");
            ContentStoreFactory.init(new AssetContentStore(am, dbFileLocation));
        } else {

            // Use a file system mock content bundle

            getDir("mockBundle", Context.MODE_PRIVATE);
            // Resolves to mockBundle/<package name> inside the app's private files directory.
            File serverLocation = new File(getFilesDir(), "mockBundle/" + getPackageName());
            ContentStoreFactory.init(new FileSystemContentStore(serverLocation));
        }
    }
}
