/*
 * Names the tab the compare editor can open on; `fields` is its only value.
 */
package com.raldefen.renrotix.internal.compareprosets;

public enum ProsetSecurityTab {
	fields
}
