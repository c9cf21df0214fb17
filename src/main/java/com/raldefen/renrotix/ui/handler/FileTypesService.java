/*
 * Keeps an in-memory type tag per file, such as debuglog or packagexml, through one shared
 * instance. Lookup, store and removal all derive the key the same way: the canonical path, or the
 * absolute path when canonicalization throws. That way, differently written paths to one file
 * share a single entry.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class FileTypesService {

    /**
     * Shared instance; the private constructor keeps other code from creating a second map.
     */
    public static FileTypesService instance = new FileTypesService();

    // keys can be either canonical path or absolute path
    private Map<String, String> fileTypes = new HashMap<>();

    private FileTypesService() {
    }

    public void setDebugLog(File file) {
        setFileType(file, "debuglog");
    }

    public void setPackageXml(File file) {
        setFileType(file, "packagexml");
    }

    public boolean isDebugLog(File file) {
        // Compares ignoring case; an untagged file yields null, and equalsIgnoreCase(null) returns
        // false.
        return "debuglog".equalsIgnoreCase(getFileType(file));
    }

    public boolean isPackageXml(File file) {
        return "packagexml".equalsIgnoreCase(getFileType(file));
    }

    public String getFileType(File file) {
        return fileTypes.get(Dtils.tryOf(() -> canonicalPath(file), file.getAbsolutePath()));
    }

    public void setFileType(File file, String type) {
        // Storing a second type for the same file replaces the first, since the map holds one type
        // per key.
        fileTypes.put(Dtils.tryOf(() -> canonicalPath(file), file.getAbsolutePath()), type);
    }

    public void remove(File file) {
        fileTypes.remove(Dtils.tryOf(() -> canonicalPath(file), file.getAbsolutePath()));
    }

    // rethrows unchecked so tryOf can fall back to the absolute path
    private static String canonicalPath(File file) {
        // Wrapping the checked IOException lets tryOf catch it and use the absolute path instead.
        try {
            return file.getCanonicalPath();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
