/*
 * Single-method contract for objects that expose a code string.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

public interface CodeProvider {
	public String getCode();
}
