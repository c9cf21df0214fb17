/*
 * License kinds; getName capitalizes the constant name's first letter.
 */
package com.raldefen.license.common.license;

import org.apache.commons.lang3.StringUtils;

public enum LicenseType {
	trial, subscription, demo, free;

	/** Display name, e.g. "Trial". */
	public String getName() {
		return StringUtils.capitalize(name());
	}
}
