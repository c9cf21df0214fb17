/*
 * Mutable holder pairing a Connection with a list of file names; the setters return this so that
 * calls can be chained, and setFiles stores the given list itself.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class MetadataEvent {
	private Connection connection;
	private List<String> files = new ArrayList<>();
	
	public Connection getConnection() {
		return connection;
	}

	public MetadataEvent setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}
	
	public List<String> getFiles() {
		return files;
	}
	public MetadataEvent setFiles(List<String> files) {
		this.files = files;
		return this;
	}
}
