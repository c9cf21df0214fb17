/*
 * Labels for the kind of a single line in a debug log.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

public enum DebugLineType {
	HEADER, EXECUTE_ANONYMOUS, ENTRY, PREV_ENTRY_DATA, MAX_LOG, EMPTY
}
