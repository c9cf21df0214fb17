package com.raldefen.renrotix.internal.common;

import java.util.UUID;

/**
 * Base for objects that need a unique id of their own, e.g. as a map key, even when their other
 * properties are equal.
 */
public abstract class RandomIdObj {

	private final String id = UUID.randomUUID().toString();

	public String getId() {
		return id;
	}
}
