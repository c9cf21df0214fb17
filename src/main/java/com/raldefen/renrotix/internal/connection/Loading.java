package com.raldefen.renrotix.internal.connection;

/**
 * Placeholder element shown in viewers while the real children are being fetched.
 */
public class Loading {

	@Override
	public String toString() {
		return "Loading...";
	}
}
