package com.raldefen.renrotix.internal.connection;

import org.eclipse.core.runtime.QualifiedName;

/*
 * Consts related to Renrotix.
 */
public interface RenrotixConsts {

	// Unknown version, defaults to this
	public static final String VERSION_UNKNOWN = "0.0.0";
	/**
	 * RenameConnectionDialog tells users a connection cannot be named 'rfcommon' or 'common'.
	 */
	public static final String RFCOMMON = "rfcommon";

	// Interval for checking deployment status in milliseconds to monitor progress
	// and report user
	public static final int DEPLOY_STATUS_CHECK_INTERVAL = 10000;

	public static final String SupportEmail = "support@vendor.example";

	/**
	 * Both the qualifier and the local name form the key, so changing either stops earlier values
	 * from being found.
	 */
	public static final QualifiedName SOURCE_CONN_METADATA_PATH = new QualifiedName("com.raldefen.renrotix", "sourceConnectionMetadataSourcePath");

}
