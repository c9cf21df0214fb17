/*
 * Immutable id, name and MIME type of a Drive item as read by Gdrive.getInfo; the MIME type tells
 * a folder from a file.
 */
package com.raldefen.common.gdrive;

/**
 * A Google Drive file or folder.
 */
public class GdriveFile {
	private final String id;
	private final String name;
	private final String mimeType;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public GdriveFile(String id, String name, String mimeType) {
		this.id = id;
		this.name = name;
		this.mimeType = mimeType;
	}
}
