/*
 * Holds one navigable content entry, filled from a JSON item object whose keys differ from the
 * field names. The JSON constructor leaves description and children untouched, so children stays
 * null unless a caller assigns it.
 */
package com.fenletix.payAndNonRenew.models;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentItem {

    public String id = "";
    public String type = "";
    public String title = "";
    public String description = "";
    public String fileName = "";
    public ArrayList<ContentItem> children = null;
    public boolean showBookmarkIcon = true;

    @SuppressWarnings("WeakerAccess")
    public ContentItem() {
    }

    public ContentItem(JSONObject itemData) {
        this.id = itemData.optString("itemId");
        this.type = itemData.optString("itemType");
        this.title = itemData.optString("navBarTitleText");
        this.fileName = itemData.optString("localFileName");
        this.showBookmarkIcon = itemData.optBoolean("showBookmarkIcon", true);
    }
}
