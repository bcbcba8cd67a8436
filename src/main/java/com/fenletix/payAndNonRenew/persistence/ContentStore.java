package com.fenletix.payAndNonRenew.persistence;

import com.fenletix.payAndNonRenew.models.ContentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The guide's content: the screens listed in its index, content.json, and their pages. The index
 * holds the content's "version", the "homeScreenId" and the "screens", each with the keys that
 * ContentItem reads and, for a menu, the ids of its "children".
 */
public abstract class ContentStore {
    public static final String INDEX_FILE = "content.json";

    private Map<String, ContentItem> screensById = new HashMap<>();
    private Map<String, ContentItem> screensByFileName = new HashMap<>();
    private ContentItem homeScreen;

    /**
     * Opens the content index.
     *
     * @throws IOException when there is no content
     */
    protected abstract InputStream openIndex() throws IOException;

    public abstract String getPageUrl(String fileName);

    /**
     * @return the folder that downloaded content is unpacked into
     */
    public abstract File getContentDir();

    public abstract void deleteContent() throws IOException;

    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private JSONObject readIndex() {
        try (InputStream in = openIndex()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * (Re)reads the index. Without content, no screen is found and there is no home screen.
     */
    public void loadContent() {
        Map<String, ContentItem> byId = new HashMap<>();
        Map<String, ContentItem> byFileName = new HashMap<>();
        JSONObject index = readIndex();
        JSONArray screens = index == null ? new JSONArray() : index.optJSONArray("screens");
        for (int i = 0; i < screens.length(); i++) {
            ContentItem item = new ContentItem(screens.optJSONObject(i));
            byId.put(item.id, item);
            if (!item.fileName.isEmpty()) byFileName.put(item.fileName, item);
        }
        for (int i = 0; i < screens.length(); i++) {
            JSONArray children = screens.optJSONObject(i).optJSONArray("children");
            if (children == null) continue;
            ContentItem menu = byId.get(screens.optJSONObject(i).optString("itemId"));
            menu.children = new ArrayList<>();
            for (int j = 0; j < children.length(); j++) {
                ContentItem child = byId.get(children.optString(j));
                if (child != null) menu.children.add(child);
            }
        }
        screensById = byId;
        screensByFileName = byFileName;
        homeScreen = index == null ? null : byId.get(index.optString("homeScreenId"));
    }

    /**
     * @return the version of the content now in the store's folder, or null without content
     */
    public String getCurrentVersion() {
        JSONObject index = readIndex();
        return index == null ? null : index.optString("version", null);
    }

    /**
     * @return the home menu, or null when there is no content
     */
    public ContentItem getHomeScreen() {
        return homeScreen;
    }

    public ContentItem getScreenWithId(String id) {
        return screensById.get(id);
    }

    public ContentItem getScreenWithFileName(String fileName) {
        return screensByFileName.get(fileName);
    }
}
