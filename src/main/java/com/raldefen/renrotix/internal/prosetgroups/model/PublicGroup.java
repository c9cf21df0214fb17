/*
 * Holds a public group's fields read from a connection, including a free-form type string. Its
 * display label is URL-decoded and trimmed, or the raw label is used if that throws.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

public class PublicGroup implements UILabelProvider {

	public String name;
	public String label;
	public String id;
	public String connectionId;
	public String type;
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
