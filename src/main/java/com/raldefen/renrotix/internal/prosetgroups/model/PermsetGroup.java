/*
 * Holds one permission set group read over a connection as public fields. It produces a display
 * label by URL-decoding and trimming its label, and falls back to the raw label if either step
 * throws.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

public class PermsetGroup implements UILabelProvider {

	public String name;
	public String description;
	public String label;
	public String language;
	public String namespace;
	public String id;
	public Boolean hasActivationRequired;
	public String status;

	public String connectionId;
	public transient Connection connection;

	@Override
	public String getUILabel() {
		try {
			String label = Dtils.urlDecode(this.label);

			return label.trim();
		} catch (Exception e) {
			return this.label;
		}
	}

}
