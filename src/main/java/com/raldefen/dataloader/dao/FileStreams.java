/*
 * Keeps one shared registry of open file input and output streams, so a stream can be closed later
 * by its path. Paths are made absolute and normalized before use, so relative and absolute forms
 * of a file share one key. Opening a path first closes any stream already registered for it in the
 * same direction, so each path holds at most one input stream and one output stream. closeStreams
 * closes and forgets all of them, and a failure to open is rethrown as SystemException.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

public class FileStreams {
    /**
     * This is the single shared instance, since the constructor is private.
     */
    public static FileStreams instance = new FileStreams();

    /**
     * The keys ignore case, so paths that differ only in letter case map to one entry.
     */
    private Map<String, InputStream> inputStreams = Dtils.newMapIgnoreCase();
    private Map<String, OutputStream> outputStreams = Dtils.newMapIgnoreCase();

    private FileStreams() {}

    public InputStream openInStream(String file) {
        file = normalize(file);
        // Closing the old stream first keeps it from being left open when its map entry is
        // replaced below.
        closeInStream(file);
        InputStream inStream = null;
        try {
            inStream = Files.newInputStream(new File(file).toPath());
        } catch (IOException e) {
            throw new SystemException("Exception while opening the InputStream to file " + file, e);
        }
        inputStreams.put(file, inStream);

        return inStream;
    }

    private String normalize(final String file) {
        return Dtils.normalizeFilePath(new File(file).getAbsolutePath());
    }

    public void closeInStream(String file) {
        file = normalize(file);
        if (inputStreams.containsKey(file)) {
            Dtils.closeQuietly(inputStreams.get(file));
            inputStreams.remove(file);
        }
    }

    public void closeOutStream(String file) {
        file = normalize(file);
        if (outputStreams.containsKey(file)) {
            Dtils.closeQuietly(outputStreams.get(file));
            outputStreams.remove(file);
        }
    }

    public OutputStream openOutStream(String file) {
        file = normalize(file);
        closeOutStream(file);
        OutputStream outStream = null;
        try {
            outStream = Files.newOutputStream(new File(file).toPath());
        } catch (IOException e) {
            throw new SystemException("Exception while opening the OutputStream to file " + file, e);
        }
        outputStreams.put(file, outStream);

        return outStream;
    }

    public void closeStreams() {
        // iterate over copies of the keys as closing removes the entries
        for(String key : new ArrayList<>(inputStreams.keySet())) {
            closeInStream(key);
        }
        for(String key : new ArrayList<>(outputStreams.keySet())) {
            closeOutStream(key);
        }
    }
}
