package com.raldefen.renrotix.internal.connection;

/**
 * Represents the Filter types top nodes support.
 */
public enum ObjectFilterType {
	/**
	 * Constants are lower case, and name() returns exactly these identifiers.
	 */
	export,
	export_all,
	insert,
	update,
	delete,
	insert_update,
	big_objects
}
