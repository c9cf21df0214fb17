/*
 * Enumerates six named manageable states; the constants carry no data.
 */
package com.raldefen.renrotix.internal.model;

public enum ManageableState {

	RELEASED, DELETED, DEPRECATED, INSTALLED, BETA, UNMANAGED
}
