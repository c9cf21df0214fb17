/*
 * Receives the zero-based row index that PrevNextWidget has settled on.
 */
package com.raldefen.renrotix.internal.common;

public interface PrevNextCallback {
	void show(int row);
}
