package com.raldefen.renrotix.internal.connection.model.sobject;

/**
 * The "urls" block of a describe recordTypeInfos entry.
 */
public class RecordTypeUrls {
	private String layout;
}
