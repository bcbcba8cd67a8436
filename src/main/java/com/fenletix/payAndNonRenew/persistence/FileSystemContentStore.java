/*
 * Reads the index and pages from one folder. Deleting walks that folder depth first and then
 * reloads, which leaves the store with no screens and no home screen.
 */
package com.fenletix.payAndNonRenew.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content downloaded into a folder of the app's files.
 */
public class FileSystemContentStore extends ContentStore {
    private final File contentDir;

    public FileSystemContentStore(File contentDir) {
        this.contentDir = contentDir;
    }

    private static void delete(File file) throws IOException {
        // listFiles gives null for a plain file or a missing path, so the walk stops there.
        // Children are deleted before their parent, which must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    @Override
    protected InputStream openIndex() throws IOException {
        return new FileInputStream(new File(contentDir, INDEX_FILE));
    }

    @Override
    public String getPageUrl(String fileName) {
        return "file://" + new File(contentDir, fileName).getAbsolutePath();
    }

    @Override
    public File getContentDir() {
        contentDir.mkdirs();
        return contentDir;
    }

    @Override
    public void deleteContent() throws IOException {
        delete(contentDir);
        loadContent();
    }
}
