/*
 * Names which side of a comparison a row or column belongs to, with one test method per constant.
 */
package com.raldefen.renrotix.internal.comparedatabkp;

public enum CompareDataSide {
	
	source, target, both
;

	public boolean isSource() {
		if(this == source) {
			return true;
		}
		
		return false;
	}
	
	public boolean isTarget() {
		if(this == target) {
			return true;
		}
		
		return false;
	}
	
	public boolean isBoth() {
		if(this == both) {
			return true;
		}
		
		return false;
	}
}
