/*
 * Single shared registry that maps menu-path strings to actions, with one placeholder entry for
 * debug log streaming.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class ActionsLinks {

	public static final ActionsLinks instance = new ActionsLinks();
	
	private Map<String, Runnable> links = Dtils.newMapIgnoreCase();

	private ActionsLinks() {
		links = Dtils.mapOf(
				"Tools/Debug Log Streaming", (Runnable) () -> {}
			);
	}

}
