/*
 * Enum with two constants, objects and fields, naming the kinds of entity a comparison row holds.
 */
package com.raldefen.renrotix.internal.compareusersold;

public enum UserCompareEntityType {
	objects,
	fields;
}
