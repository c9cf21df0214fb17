package com.raldefen.license.common.license;

import org.apache.commons.lang3.StringUtils;

/**
 * Products the license server knows. realforce is the legacy name of renrotix.
 */
public enum Product {
	renrotix, realforce;

	/** Display name, e.g. "Renrotix". */
	public String getName() {
		return StringUtils.capitalize(name());
	}
}
