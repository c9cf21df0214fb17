package com.raldefen.renrotix.ui;

/**
 * Pair of dark and light images for a image Id
 */
class ImageIds {
	/**
	 * Public fields with no constructor, so both start null until assigned.
	 */
	public String light;
	public String dark;
}
