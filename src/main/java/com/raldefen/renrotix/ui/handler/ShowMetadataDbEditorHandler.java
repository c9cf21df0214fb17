/*
 * Command handler that runs the metadata-database license check, then opens the most recently
 * modified .sql file under the common files directory in the SQL editor. The directory is searched
 * recursively, and when no .sql file exists it runs NewMetadataDbSqlEditorHandler instead.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class ShowMetadataDbEditorHandler extends RfeHandler {
	
	public ShowMetadataDbEditorHandler() {
	}
	
	/**
	 * Executes the action.
	 */
	public void execute(RfeExecutionEvent event) {
		LicenseLimits.instance.ensureMetadtataDbEnabled();
		
		Collection<File> files = FileUtils.listFiles(new File(WorkspaceManager.INSTANCE.getCommonFilesDir()), new SuffixFileFilter(".sql"), TrueFileFilter.INSTANCE);
		Comparator<? super File> comparator = (f1,  f2) -> Long.compare(f1.lastModified(), f2.lastModified());
		// Reverse order by lastModified puts the newest file first, and an empty search result
		// gives an empty Optional.
		Optional<File> latestFile = files.stream().sorted(comparator.reversed()).findFirst();
		if (!latestFile.isPresent()) {
			// The fallback runs in its own error guard with the same event, so its failures are
			// handled there rather than by the outer guard.
			Utils.runInErrorGuard(() -> new NewMetadataDbSqlEditorHandler().execute(event));
			return;
		}

		// open the editor only
		Utils.openEditor("com.raldefen.renrotix.ui.editor.sqleditor.SqlEditor", new FileStoreEditorInput(new LocalFile(latestFile.get())));
	}
}
