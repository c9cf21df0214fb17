/*
 * Three outcomes of an initialization step: ok, exit or restart.
 */
package com.raldefen.renrotix.internal.license;

public enum InitStatus {
	ok, exit, restart
}
