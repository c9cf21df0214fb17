/*
 * Layout choice: side_by_side splits columns by side, top_bottom splits rows by side.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

public enum CompareDataRenderMode {

	side_by_side,
	top_bottom
	;
	
	public boolean isSideBySide() {
		if(this == side_by_side) {
			return true;
		}
		
		return false;
	}
}
