/*
 * Command handler that opens, in the Apex editor, the most recently modified .apex file found
 * recursively under the workspace's common files directory. When no such file exists it falls back
 * to NewApexEditorHandler.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditorInput;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;

public class ShowApexEditorHandler extends RfeHandler {

	/**
	 * Executes the action.
	 */
	public void execute(RfeExecutionEvent event) {
		Collection<File> files = FileUtils.listFiles(new File(WorkspaceManager.INSTANCE.getCommonFilesDir()), new SuffixFileFilter(".apex"), TrueFileFilter.INSTANCE);
		Comparator<? super File> comparator = (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified());
		// Sorting by lastModified in reverse puts the newest first: files stamped 100 and 200
		// yield the one stamped 200. An empty directory gives an empty Optional.
		Optional<File> latestFile = files.stream().sorted(comparator.reversed()).findFirst();
		if (!latestFile.isPresent()) {
			Utils.runInErrorGuard(() -> new NewApexEditorHandler().execute(event));
			return;
		}
		ApexEditorInput input = new ApexEditorInput(null, new LocalFile(latestFile.get()));
		// The connection is read from the event's params under the key connection, and a null
		// event leaves the editor input without one.
		input.setConnection(event == null ? null : (Connection) event.getParam("connection"));
		Utils.openEditor("com.raldefen.ui.editor.apexeditor.ApexEditor", input);
	}
}
