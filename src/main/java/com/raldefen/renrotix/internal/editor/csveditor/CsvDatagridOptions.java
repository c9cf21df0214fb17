/*
 * Holds the settings a CSV data grid is created with; each setter returns the same object so calls
 * chain, as in new CsvDatagridOptions().setEditable(false).setMaxPreviewRows(1000).
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import java.util.function.Consumer;

public class CsvDatagridOptions {
	/**
	 * False by default, so the context menu leaves out the editing actions unless
	 * setEditable(true) is called.
	 */
	private boolean editable;
	private Consumer<Boolean> dirtyChangeCallback;
	private Runnable saveHandler;
	/**
	 * Stays -1 until setMaxPreviewRows is called; the preview dialog sets 1000.
	 */
	private int maxPreviewRows = -1;

	public boolean isEditable() {
		return editable;
	}
	public CsvDatagridOptions setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}
	public Consumer<Boolean> getDirtyChangeCallback() {
		return dirtyChangeCallback;
	}
	public CsvDatagridOptions setDirtyChangeCallback(Consumer<Boolean> dirtyChangeCallback) {
		this.dirtyChangeCallback = dirtyChangeCallback;
		return this;
	}
	public Runnable getSaveHandler() {
		return saveHandler;
	}
	public CsvDatagridOptions setSaveHandler(Runnable saveHandler) {
		this.saveHandler = saveHandler;
		return this;
	}
	public int getMaxPreviewRows() {
		return maxPreviewRows;
	}
	public CsvDatagridOptions setMaxPreviewRows(int maxRows) {
		this.maxPreviewRows = maxRows;
		return this;
	}
}
