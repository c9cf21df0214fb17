/*
 * Declares three constants, insert, update and delete, with no behaviour attached.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

public enum ApexCopyMode {
	insert, update, delete
}
