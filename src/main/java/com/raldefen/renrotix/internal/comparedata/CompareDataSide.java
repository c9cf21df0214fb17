/*
 * Marks which side of a comparison a row comes from, one side or both, with one test per constant.
 */
package com.raldefen.renrotix.internal.comparedata;

public enum CompareDataSide {
	source, target, both;
	public boolean isSource() {
		if(this ==source) {
			return true;
		}
		return false;
	}
	
	public boolean isTarget() {
		if(this ==target) {
			return true;
		}
		return false;
	}

	public boolean isBoth() {
		if(this ==both) {
			return true;
		}
		return false;
	}
}
