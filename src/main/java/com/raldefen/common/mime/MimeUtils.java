package com.raldefen.common.mime;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * MIME types of files.
 */
public class MimeUtils {
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * Probed from the file system, else guessed from the file name, else application/octet-stream.
	 */
	public static String getMimeType(File file) {
		String type = null;
		try {
			type = Files.probeContentType(file.toPath());
		} catch (IOException e) {
			// fall back to the name
		}
		if (type == null)
			type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? DEFAULT_MIME_TYPE : type;
	}
}
