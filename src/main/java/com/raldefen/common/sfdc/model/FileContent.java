package com.raldefen.common.sfdc.model;

/**
 * Binary field content: a file name and folder, and the bytes when they have been loaded.
 */
public class FileContent {
	private String name;
	private String folder;
	private byte[] bytes;

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		return folder;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public FileContent setName(String name) {
		this.name = name;
		return this;
	}

	public FileContent setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public FileContent setBytes(byte[] bytes) {
		this.bytes = bytes;
		return this;
	}
}
