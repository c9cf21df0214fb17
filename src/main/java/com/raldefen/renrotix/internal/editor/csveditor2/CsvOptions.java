/*
 * Holds the settings for reading and writing a CSV file and for the editor that shows it. These
 * cover fixed-width or separated mode, the separator, escape, quoted-escape and padding strings, a
 * start and end row, an editable flag and two callbacks. Every setter returns the same instance,
 * so settings can be chained in one expression. The class stores values only and checks none of
 * them.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import java.util.function.Consumer;

public class CsvOptions {
	// readwrite options
	private boolean fixedWidth;

	/**
	 * The defaults give comma-separated fields with double-quote escaping and an empty padding
	 * string. Characters are held as strings, so length is not limited here.
	 */
	private String separatorChar = ",";
	private String escapeChar = "\"";
	private String quotedEscapeChar = "\"";
	private String paddingChar = "";

	/**
	 * Both bounds start at -1 until a caller sets them.
	 */
	private int start = -1;
	private int end = -1;

	private boolean editable;
	/**
	 * Both callbacks stay null unless set, so callers must check for null before invoking them.
	 */
	private Consumer<Boolean> dirtyChangeCallback;
	private Runnable saveHandler;

	public boolean isFixedWidth() {
		return fixedWidth;
	}

	public CsvOptions setFixedWidth(boolean fixedWidth) {
		this.fixedWidth = fixedWidth;
		return this;
	}

	public String getSeparatorChar() {
		return separatorChar;
	}

	public CsvOptions setSeparatorChar(String separatorChar) {
		this.separatorChar = separatorChar;
		return this;
	}

	public String getEscapeChar() {
		return escapeChar;
	}

	public CsvOptions setEscapeChar(String escapeChar) {
		this.escapeChar = escapeChar;
		return this;
	}

	public String getQuotedEscapeChar() {
		return quotedEscapeChar;
	}

	public CsvOptions setQuotedEscapeChar(String quotedEscapeChar) {
		this.quotedEscapeChar = quotedEscapeChar;
		return this;
	}

	public String getPaddingChar() {
		return paddingChar;
	}

	public CsvOptions setPaddingChar(String paddingChar) {
		this.paddingChar = paddingChar;
		return this;
	}

	public int getStart() {
		return start;
	}

	public CsvOptions setStart(int start) {
		this.start = start;
		return this;
	}

	public int getEnd() {
		return end;
	}

	public CsvOptions setEnd(int end) {
		this.end = end;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public CsvOptions setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public Consumer<Boolean> getDirtyChangeCallback() {
		return dirtyChangeCallback;
	}

	public CsvOptions setDirtyChangeCallback(Consumer<Boolean> dirtyChangeCallback) {
		this.dirtyChangeCallback = dirtyChangeCallback;
		return this;
	}

	public Runnable getSaveHandler() {
		return saveHandler;
	}

	public CsvOptions setSaveHandler(Runnable saveHandler) {
		this.saveHandler = saveHandler;
		return this;
	}
}
