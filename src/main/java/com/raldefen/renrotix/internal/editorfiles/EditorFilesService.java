/*
 * Tracks editor files in two ways. It stores the absolute paths of files open in file-backed
 * editors in a preference and reads them back. It also lists the .sql, .sfsql and .apex files in
 * the workspace's common files directory as entries with a type label and a modification time.
 * Access goes through the single static instance.
 */
package com.raldefen.renrotix.internal.editorfiles;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.FileProvider;
import com.raldefen.renrotix.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EditorFilesService {

	private static final String EDITORS_OPENED_FILES = "editors.openedFiles";
	public static EditorFilesService instance = new EditorFilesService();

	private EditorFilesService() {
	}

	// Save the list of files as comma separated
	// separated with space and save it in a preference variable
	public void saveEditorFilesState() {
		// Only editors that implement FileProvider count. Null files are dropped and duplicate
		// paths are collapsed, so two editors on one file store a single path.
		List<String> files = Utils.getEditorReferences().stream() //
				.filter(ed -> ed.getEditor(false) instanceof FileProvider)
				.map(ed -> ((FileProvider) ed.getEditor(false)).getFile()) //
				.filter(file -> file != null) //
				.map(file -> file.getAbsolutePath()) //
				.distinct() //
				.collect(Collectors.toList());
		Preferences.setString(EDITORS_OPENED_FILES, Dtils.toSpacedCsv(files));
	}

	public List<String> getPreviouslyOpenedFiles() {
		// If tryOf yields no value, a new empty list is returned instead.
		return Dtils.tryOf(() -> {
			return Dtils.fromCsv(Preferences.getString(EDITORS_OPENED_FILES, ""));
		}).orElse(new ArrayList<>());
	}

	public List<EditorFileEntry> getEditorFiles() {
		return Dtils.listFiles(new File(WorkspaceManager.INSTANCE.getCommonFilesDir())) //
				.stream() //
				.filter(f -> f.getName().endsWith(".sql") || f.getName().endsWith(".sfsql")
						|| f.getName().endsWith(".apex")) //
				.map(f -> createFileEntry(f)) //
				.collect(Collectors.toList());
	}

	private EditorFileEntry createFileEntry(File f) {
		// Matches by suffix. Every file passed in from getEditorFiles ends with one of the three,
		// so type gets set; for example, "report.sfsql" becomes "Query".
		String type = null;
		if (f.getName().endsWith(".apex")) {
			type = "Apex";
		} else if (f.getName().endsWith(".sfsql")) {
			type = "Query";
		} else if (f.getName().endsWith(".sql")) {
			type = "Metadata DB";
		}

		return new EditorFileEntry() //
				.setName(f.getName()) //
				.setType(type) //
				.setLastModifiedAt(TypeUtils.toDateTime(f.lastModified())) //
				.setFile(f);
	}
}
