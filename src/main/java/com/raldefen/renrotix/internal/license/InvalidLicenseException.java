/*
 * Unchecked exception that carries a message about an invalid license.
 */
package com.raldefen.renrotix.internal.license;

public class InvalidLicenseException extends RuntimeException {

	public InvalidLicenseException(String message) {
		super(message);
	}
}
