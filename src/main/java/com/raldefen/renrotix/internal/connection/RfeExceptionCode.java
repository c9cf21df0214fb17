/*
 * Error codes for connection failures; only INVALID_LOGIN is defined.
 */
package com.raldefen.renrotix.internal.connection;

public enum RfeExceptionCode {
	
	INVALID_LOGIN, 

}
