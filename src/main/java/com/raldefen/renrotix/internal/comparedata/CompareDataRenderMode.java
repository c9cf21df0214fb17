/*
 * Two layouts for comparison results: side by side or one above the other.
 */
package com.raldefen.renrotix.internal.comparedata;

public enum CompareDataRenderMode {
	side_by_side, top_bottom;
	
	public boolean isTopBottom() {
		if(this ==top_bottom) {
			return true;
		}
		return false;
	}
}
