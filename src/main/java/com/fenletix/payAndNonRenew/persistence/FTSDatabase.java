package com.fenletix.payAndNonRenew.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * Full-text search over the content's pages in FTS.db, an FTS4 table
 * pages(name, title, body), where name is the page's file name without ".html".
 */
public class FTSDatabase {
    private static final String TAG = "FTSDatabase";
    private final File dbFile;
    private final String pageUri;
    private SQLiteDatabase db;

    public FTSDatabase(Context context) {
        dbFile = context.getDatabasePath("FTS.db");
        pageUri = pageUri(context);
    }

    /**
     * @return the prefix of a page's URI; its last segment is the page's name
     */
    static String pageUri(Context context) {
        return "content://" + context.getPackageName() + "/page/";
    }

    /**
     * Pages holding every word of the query, each word taken as a prefix.
     *
     * @return a cursor of suggestion columns, or null when there is nothing to search
     */
    public Cursor getWordMatches(String query) {
        StringBuilder match = new StringBuilder();
        for (String word : query.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) match.append(word).append("* ");
        }
        if (match.length() == 0) return null;
        try {
            if (db == null) {
                db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }
            return db.rawQuery("SELECT rowid AS _id, title AS suggest_text_1,"
                    + " snippet(pages, '', '', '...', 2, 8) AS suggest_text_2,"
                    + " ? || name AS suggest_intent_data FROM pages WHERE pages MATCH ?",
                    new String[]{pageUri, match.toString().trim()});
        } catch (SQLiteException e) {
            Log.w(TAG, "No search database", e);
            return null;
        }
    }
}
