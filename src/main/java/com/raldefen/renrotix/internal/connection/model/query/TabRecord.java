/*
 * Record whose UI label is its label followed by its name in parentheses, with a leading
 * "standard-" removed.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.utils.UILabelProvider;

import org.apache.commons.lang3.StringUtils;

public class TabRecord extends SfdcRecord implements UILabelProvider{
	@Override
	public String getUILabel() {
		// For example, label Accounts with name standard-Account gives "Accounts (Account)".
		String name = getName();
		return getLabel()+" ("+(name.startsWith("standard-") ? StringUtils.substringAfter(name, "standard-") : name) + ")";
	}
}
