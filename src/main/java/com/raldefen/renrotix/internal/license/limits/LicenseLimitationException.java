/*
 * A BusinessException subtype whose one constructor passes the message to the parent constructor.
 */
package com.raldefen.renrotix.internal.license.limits;

import com.raldefen.common.core.exception.BusinessException;

public class LicenseLimitationException extends BusinessException {

	public LicenseLimitationException(String message) {
		super(message);
	}

}
