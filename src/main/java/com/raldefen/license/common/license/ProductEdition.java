package com.raldefen.license.common.license;

import org.apache.commons.lang3.StringUtils;

/**
 * Editions from lowest to highest.
 */
public enum ProductEdition {
	free, essential, professional, enterprise;

	/** Display name, e.g. "Professional". */
	public String getName() {
		return StringUtils.capitalize(name());
	}
}
