package com.raldefen.dataloader.common.model.datacopy;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

public class DataCopyConsts {
	/**
	 * Parent objects that are never copied along with a child; lookups to them keep their ids.
	 */
	public static final List<String> IGNORED_PARENT_OBJECTS = Dtils.listOf("User", "Group");

	private DataCopyConsts() {
	}
}
