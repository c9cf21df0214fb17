/*
 * Reopens the most recently modified .sfsql query file in the query editor, or starts a new query
 * editor when none exists. The chosen file becomes an editor input that carries the event's
 * connection.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.editor.queryeditor.QueryEditorInput;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.IEditorPart;

public class ShowQueryEditorHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		// TrueFileFilter as the directory filter makes the search descend into every subdirectory
		// of the common files directory, not just its top level.
		Collection<File> files = FileUtils.listFiles(new File(WorkspaceManager.INSTANCE.getCommonFilesDir()),
				new SuffixFileFilter(".sfsql"), TrueFileFilter.INSTANCE);

		Comparator<? super File> comparator = (f1, f2) -> {
			return Long.compare(f1.lastModified(), f2.lastModified());
		};

		// Reversing the ascending timestamp order puts the newest file first; with equal
		// timestamps the stable sort keeps listing order.
		Optional<File> latestFile = files.stream().sorted(comparator.reversed()).findFirst();

		if (!latestFile.isPresent()) {
			// With no saved query file, the event is handed to the new-editor handler inside the
			// error guard, so its failures are contained.
			Utils.runInErrorGuard(() -> new NewQueryEditorHandler().execute(event));
			return;
		}

		QueryEditorInput input = new QueryEditorInput(null, new LocalFile(latestFile.get()));
		Connection conn = event != null ? (Connection) event.getParam("connection") : null;
		input.setConnection(conn);

		List<IEditorPart> matchedEditors = Utils.getEditors("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor",
				input);
		if (matchedEditors != null && !matchedEditors.isEmpty()) {
			// Editors already open on the same input are switched to the event's connection, which
			// is null without an event, before openEditor runs.
			matchedEditors.forEach(editor -> ((QueryEditor) editor).setConnection(conn));
		}

		Utils.openEditor("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor", input);
	}

}
