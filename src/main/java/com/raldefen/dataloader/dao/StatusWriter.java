package com.raldefen.dataloader.dao;

import java.io.File;

/**
 * Status writer which is used to write processing result information.
 */
public interface StatusWriter extends DataWriter {
	/**
	 * To detect if batch status is enabled or not.
	 */
    boolean isBatchStatusEnabled();

    /**
     * The file the status is written to
     */
    File getStatusFile();
}
