/*
 * Keeps the bookmark list as one JSON array string under the key "bookmarks" in its own
 * preferences file. Each change reads the whole list, edits it and writes it back with apply. This
 * keeps the order of saving, and a replaced bookmark stays in its place. getInstance returns a new
 * wrapper each time, and all of them read the same file.
 */
package com.fenletix.payAndNonRenew.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenletix.payAndNonRenew.models.Bookmark;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bookmarks, one a page, keyed by the page's file name and kept across restarts.
 */
public class Bookmarks {
    private final SharedPreferences prefs;

    private Bookmarks(Context context) {
        prefs = context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    public static Bookmarks getInstance(Context context) {
        return new Bookmarks(context);
    }

    public List<Bookmark> getBookmarks() {
        List<Bookmark> result = new ArrayList<>();
        try {
            // Before any save, the default [] gives an empty list. On a parse error, the bookmarks
            // read up to that point are returned.
            JSONArray array = new JSONArray(prefs.getString("bookmarks", "[]"));
            for (int i = 0; i < array.length(); i++) {
                result.add(new Bookmark(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Unreadable bookmarks count as none.
        }
        return result;
    }

    private void write(List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        for (Bookmark bookmark : bookmarks) {
            array.put(bookmark.toJson());
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getBookmarks call right after this sees the change.
        prefs.edit().putString("bookmarks", array.toString()).apply();
    }

    /**
     * @return the page's bookmark, or null when it has none
     */
    public Bookmark getBookmark(String fileName) {
        for (Bookmark bookmark : getBookmarks()) {
            if (bookmark.fileName.equals(fileName)) return bookmark;
        }
        return null;
    }

    public boolean doesBookmarkExist(String fileName) {
        return getBookmark(fileName) != null;
    }

    /**
     * Saves a new bookmark, or replaces the page's existing one in its place.
     */
    public void saveBookmark(String title, String notes, String fileName) {
        List<Bookmark> bookmarks = getBookmarks();
        Bookmark bookmark = new Bookmark(title, notes, fileName);
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).fileName.equals(fileName)) {
                bookmarks.set(i, bookmark);
                write(bookmarks);
                return;
            }
        }
        bookmarks.add(bookmark);
        write(bookmarks);
    }

    public void deleteBookmark(String fileName) {
        List<Bookmark> bookmarks = getBookmarks();
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        // Every entry with this file name is removed.
        for (int i = bookmarks.size() - 1; i >= 0; i--) {
            if (bookmarks.get(i).fileName.equals(fileName)) bookmarks.remove(i);
        }
        write(bookmarks);
    }
}
