package com.raldefen.renrotix.ui.editor.consolesearch;

import com.raldefen.renrotix.internal.common.BaseEditorInput;

import org.eclipse.ui.console.IConsole;

/**
 * Input of the console search editor: the console whose output is searched. Searching the same
 * console again activates the editor already open on it.
 */
public class ConsoleSearchEditorInput extends BaseEditorInput {

	private IConsole console;

	public ConsoleSearchEditorInput(IConsole console) {
		this.console = console;
	}

	public IConsole getConsole() {
		return console;
	}

	@Override
	public String getName() {
		return "Search - " + console.getName();
	}

	@Override
	public int hashCode() {
		return console.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConsoleSearchEditorInput && console == ((ConsoleSearchEditorInput) obj).console;
	}
}
