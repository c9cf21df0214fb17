/*
 * Fluent options holder for GlobalPathPickerWidget; it carries only the path type, which defaults
 * to folder.
 */
package com.raldefen.renrotix.internal.common.widgets;

public class GlobalPathPickerOptions {

	private PathType pathType = PathType.folder;

	public GlobalPathPickerOptions() {
	}

	public PathType getPathType() {
		return pathType;
	}

	public GlobalPathPickerOptions setPathType(PathType pathType) {
		this.pathType = pathType;
		return this;
	}
}
