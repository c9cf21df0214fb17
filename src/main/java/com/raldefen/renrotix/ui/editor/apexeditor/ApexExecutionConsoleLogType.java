/*
 * Two console log modes, all output or user debug only, each with a predicate testing for it.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

public enum ApexExecutionConsoleLogType {
	all, user_debug;

	public boolean isAll() {
		if (this == all) {
			return true;
		}
		return false;
	}

	public boolean isUserDebug() {
		if (this == user_debug) {
			return true;
		}

		return false;
	}

}
