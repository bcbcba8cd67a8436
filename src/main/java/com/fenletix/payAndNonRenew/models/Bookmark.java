package com.fenletix.payAndNonRenew.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single bookmark
 */
public class Bookmark {
    public String fileName = "";
    public String title = "";
    public String notes = "";


    /**
     * Create a bookmark
     *
     * @param title    title of the item being bookmarked (e.g. page, chapter, tab)
     * @param notes    notes to go with the bookmark
     * @param fileName the file name of the item being bookmarked
     */
    @SuppressWarnings("WeakerAccess")
    public Bookmark(String title, String notes, String fileName) {
        this.title = title;
        this.notes = notes;
        this.fileName = fileName;
    }

    /**
     * Create a bookmark from its JSON representation
     *
     * @param bookmarkJson the bookmark json
     */
    public Bookmark(JSONObject bookmarkJson) {
        title = bookmarkJson.optString("title");
        notes = bookmarkJson.optString("notes");

        JSONObject screenData = bookmarkJson.optJSONObject("screenData");
        fileName = screenData.optString("localFileName");
    }

    /**
     * Create a JSON representation of this bookmark.
     *
     * @return the bookmark as JSON
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("title", title);
            result.put("notes", notes);

            JSONObject screenData = new JSONObject();
            screenData.put("localFileName", fileName);
            result.put("screenData", screenData);
        } catch (JSONException e) {
            // Do nothing
        }
        return result;
    }
}
