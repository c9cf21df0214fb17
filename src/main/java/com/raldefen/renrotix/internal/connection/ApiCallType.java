/*
 * Declares an enum with no constants, so it has no values.
 */
package com.raldefen.renrotix.internal.connection;

public enum ApiCallType {
	;
}
