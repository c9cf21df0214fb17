/*
 * A no-op status writer that reports batch status as disabled and throws
 * UnsupportedOperationException when asked for a status file.
 */
package com.raldefen.dataloader.dao;

import java.io.File;

public class NopStatusWriter extends NopDataWriter implements StatusWriter {
    @Override
    public boolean isBatchStatusEnabled() {
        return false;
    }

    @Override
    public File getStatusFile() {
        throw new UnsupportedOperationException("NopStatusWriter doesn't support getting Status File");
    }

}
