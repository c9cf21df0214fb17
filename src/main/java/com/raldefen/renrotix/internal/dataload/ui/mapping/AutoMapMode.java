/*
 * Lists the modes that automatic field mapping can run in.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

public enum AutoMapMode {
	exact,
	ingnore_underscore,
	ignore_spaceunderscore,
	ignore_c,
	input
}
