/*
 * Holds one PathType setting for a Google Drive widget, with a setter that returns the instance
 * for chaining.
 */
package com.raldefen.renrotix.internal.common.widgets.model;

import com.raldefen.renrotix.internal.common.widgets.PathType;

public class GdriveWidgetOptions {

	private PathType pathType;

	public PathType getPathType() {
		return pathType;
	}

	public GdriveWidgetOptions setPathType(PathType pathType) {
		this.pathType = pathType;
		return this;
	}

}
