/*
 * Two login modes, each with its display label: getUILabel returns, for example, "OAuth" for
 * oauth.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum AuthType implements UILabelProvider {
	oauth("OAuth"), credentials("Credentials");
	
	private String label;

	private AuthType(String label) {
		this.label = label;
	}

	@Override
	public String getUILabel() {
		return label;
	}
}
