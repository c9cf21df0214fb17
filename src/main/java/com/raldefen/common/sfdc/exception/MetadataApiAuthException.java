package com.raldefen.common.sfdc.exception;

/**
 * The user of the session is not allowed to use the Metadata API.
 */
public class MetadataApiAuthException extends SfdcException {

	private static final long serialVersionUID = 1L;

	public MetadataApiAuthException() {
		this("INSUFFICIENT_ACCESS", "The user does not have access to the Metadata API (permission \"Modify All Data\" or \"Modify Metadata\" is required)");
	}

	public MetadataApiAuthException(String code, String message) {
		super(code, message);
	}
}
