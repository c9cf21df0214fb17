package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Input of the query editor: the query file plus the connection the editor starts with (null
 * leaves the editor's own default).
 */
public class QueryEditorInput extends FileStoreEditorInput {

	private Connection connection;

	public QueryEditorInput(Connection connection, IFileStore fileStore) {
		super(fileStore);
		this.connection = connection;
	}

	/**
	 * Saves the contents into a new query file of the workspace.
	 */
	public QueryEditorInput(Connection connection, String contents) {
		this(connection, EFS.getLocalFileSystem().fromLocalFile(
				new File(WorkspaceManager.INSTANCE.createNewFile("renrotix-query", null, "sfsql", contents))));
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
