/*
 * A business exception that also carries the text of the SOQL query whose execution failed,
 * readable through getSoql.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class SoqlExecutionException extends BusinessException {
	
	private String soql;

	public SoqlExecutionException(String soql, String errorMessage, Throwable e) {
		super(errorMessage, e);
		this.soql = soql;
	}

	public String getSoql() {
		return soql;
	}
}
