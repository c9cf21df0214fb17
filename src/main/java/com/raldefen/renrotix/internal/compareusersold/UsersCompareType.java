/*
 * Declares three comparison kinds: objects, fields and setup entities.
 */
package com.raldefen.renrotix.internal.compareusersold;

public enum UsersCompareType {
	objects, fields, setupentity;
}
