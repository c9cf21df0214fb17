package com.raldefen.common.core.utils;

import java.io.File;

/**
 * An editor or view that is backed by a file, or null when it has none.
 */
public interface FileProvider {
	File getFile();
}
