/*
 * Builds the display label for a favorite tied to a connection: the optional label followed by the
 * inherited CSV name in parentheses, or just the name when the label is blank.
 */
package com.raldefen.renrotix.internal.favorite.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

public class ConnectionFavorite extends Favorite implements UILabelProvider {
	private String label;
	private String connId;
	private String connName;

	private String cachedLabel;

	public ConnectionFavorite() {}

	public ConnectionFavorite(FavoriteType type, String name) {
		super(type, name);
	}

	public String getLabel() {
		return label;
	}

	public ConnectionFavorite setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public ConnectionFavorite setConnId(String connId) {
		this.connId = connId;
		return this;
	}

	public String getConnName() {
		return connName;
	}

	public ConnectionFavorite setConnName(String connName) {
		this.connName = connName;
		return this;
	}

	@Override
	public String getUILabel() {
		// The label is built once and never reset, so later setLabel or setName calls do not
		// change it. For example, label "Prod" and name "Account" give "Prod (Account)"; a blank
		// label gives "Account".
		if (cachedLabel == null) {
			cachedLabel = Dtils.isBlank(label) ? getName()
					: label + " (" + getName() + ")";
		}
		return cachedLabel;
	}

}
