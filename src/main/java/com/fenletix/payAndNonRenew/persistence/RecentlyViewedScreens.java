/*
 * Keeps visited screens as a JSON array of title and file name under one key of its own
 * preferences file, newest first and with each file name only once. getCursor turns that array
 * into a MatrixCursor with the same suggestion columns that FTSDatabase's query returns, so the
 * two cursors have the same shape.
 */
package com.fenletix.payAndNonRenew.persistence;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.fenletix.payAndNonRenew.models.ContentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages viewed, newest first, kept across restarts. Its cursor has the columns of a search
 * suggestion, like FTSDatabase's.
 */
public class RecentlyViewedScreens {
    private final SharedPreferences prefs;
    private final String pageUri;

    private RecentlyViewedScreens(Context context) {
        prefs = context.getSharedPreferences("recents", Context.MODE_PRIVATE);
        pageUri = FTSDatabase.pageUri(context);
    }

    public static RecentlyViewedScreens getInstance(Context context) {
        return new RecentlyViewedScreens(context);
    }

    private JSONArray read() {
        try {
            return new JSONArray(prefs.getString("screens", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Puts the screen first, removing an earlier visit to it.
     */
    public void add(ContentItem screen) {
        JSONArray screens = read();
        JSONArray result = new JSONArray();
        try {
            // The new visit goes first, followed by the earlier entries in their order minus any
            // with the same file name. Revisiting b from [a, b, c] gives [b, a, c].
            result.put(new JSONObject().put("title", screen.title).put("fileName", screen.fileName));
        } catch (JSONException e) {
            return;
        }
        for (int i = 0; i < screens.length(); i++) {
            JSONObject viewed = screens.optJSONObject(i);
            if (!viewed.optString("fileName").equals(screen.fileName)) result.put(viewed);
        }
        prefs.edit().putString("screens", result.toString()).apply();
    }

    public Cursor getCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA});
        JSONArray screens = read();
        for (int i = 0; i < screens.length(); i++) {
            JSONObject viewed = screens.optJSONObject(i);
            String fileName = viewed.optString("fileName");
            cursor.addRow(new Object[]{i, viewed.optString("title"), fileName,
                    pageUri + fileName.replace(".html", "")});
        }
        return cursor;
    }
}
