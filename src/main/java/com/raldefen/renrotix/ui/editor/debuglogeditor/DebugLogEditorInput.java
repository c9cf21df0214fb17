/*
 * Editor input holding the debug log files to open and the options they were opened with; the tab
 * name and tooltip are built from the file list.
 */
package com.raldefen.renrotix.ui.editor.debuglogeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.BaseEditorInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DebugLogEditorInput extends BaseEditorInput {

	private List<File> files = new ArrayList<>();
	private OpenDebugLogsOptions options;

	public DebugLogEditorInput(File file, OpenDebugLogsOptions options) {
		this(Dtils.listOf(file), options);
	}

	public DebugLogEditorInput(List<File> files, OpenDebugLogsOptions options) {
		super();
		this.files = files;
		this.options = Dtils.firstNotNull(options, new OpenDebugLogsOptions());
	}

	@Override
	public String getName() {
		// files must not be empty, since get(0) would throw; one file "a.log" gives "Debug Log -
		// a.log", two or more give "Debug Log -  Multiple Files".
		return "Debug Log - " + (files.size() > 1 ? " Multiple Files" : files.get(0).getName());
	}

	public List<File> getFiles() {
		return files;
	}

	@Override
	public String getToolTipText() {
		// One absolute path per line, in list order.
		return files.stream().map(f -> f.getAbsolutePath()).collect(Collectors.joining("\n"));
	}

	public OpenDebugLogsOptions getOptions() {
		return options;
	}
}
