package com.raldefen.renrotix.internal.utils;

import org.eclipse.swt.graphics.Color;

/**
 * Fixed colours of the light grid theme. Device independent, so they need no disposing.
 */
public class Colors {

	public static final Color COLOR_GRID_ODD_BG = new Color(247, 247, 247);

	public static final Color COLOR_GRID_SELECTION_BG = new Color(204, 232, 255);

	public static final Color COLOR_GRID_SELECTION_BORDER = new Color(153, 201, 239);

	private Colors() {
	}
}
