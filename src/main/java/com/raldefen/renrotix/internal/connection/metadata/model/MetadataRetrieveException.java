/*
 * Signals a failed metadata retrieve as a business error, keeping the whole RetrieveResult and
 * adding its message to the exception text.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;

public class MetadataRetrieveException extends BusinessException {

	private RetrieveResult result;

	public MetadataRetrieveException(RetrieveResult result) {
		// Reads result.getMessage before storing the result, so result must not be null.
		super("Exception retrieving the metadata " + result.getMessage());
		this.result = result;
	}

	public RetrieveResult getResult() {
		return result;
	}
}
