package com.renrotix.internal.webserver;

/**
 * For each mime type, this gives the serving plugin and the index file names.
 */
public interface WebServerPluginInfo {

	String[] getMimeTypes();

	/** Gets the plugin for a given mime type. */
	WebServerPlugin getWebServerPlugin(String mimeType);

	/** Gets a list of supporting filenames for a given mime type. */
	String[] getIndexFilesForMimeType(String mimeType);
}
