/*
 * Collects the outcome of reading a batch of metadata files: the paths read, the paths that could
 * not be read, and the errors raised. Each goes in its own list, and all three start empty.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

import java.util.ArrayList;
import java.util.List;

public class ReadMetadataFilesResult {

	private List<String> files = new ArrayList<>();
	private List<String> filesNotRead = new ArrayList<>();
	private List<Throwable> errors = new ArrayList<>();

	public List<String> getFiles() {
		return files;
	}

	public ReadMetadataFilesResult setFiles(List<String> paths) {
		this.files = paths;
		return this;
	}

	/**
	 * Returns this for chaining, whereas addFileNotRead returns nothing. There is no single-error
	 * adder, so errors go in through getErrors or setErrors.
	 */
	public ReadMetadataFilesResult addFile(String file) {
		this.files.add(file);
		return this;
	}

	public List<String> getFilesNotRead() {
		return filesNotRead;
	}

	public ReadMetadataFilesResult setFilesNotRead(List<String> filesNotRead) {
		this.filesNotRead = filesNotRead;
		return this;
	}

	public void addFileNotRead(String file) {
		this.filesNotRead.add(file);
	}

	public List<Throwable> getErrors() {
		return errors;
	}

	public ReadMetadataFilesResult setErrors(List<Throwable> errors) {
		this.errors = errors;
		return this;
	}
}
