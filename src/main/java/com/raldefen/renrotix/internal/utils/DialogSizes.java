/*
 * Fixed dialog size presets, each a Point of width and height, from 400x300 up to 1200x600.
 */
package com.raldefen.renrotix.internal.utils;

import org.eclipse.swt.graphics.Point;

public class DialogSizes {
	
	public static final Point small = new Point(400, 300);
	public static final Point medium = new Point(600, 400);
	public static final Point large = new Point(800, 600);
	public static final Point xlarge = new Point(1200, 600);
}
