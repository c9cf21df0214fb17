/*
 * Names four folder kinds as lowercase constants: root, top, mid and aura.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

public enum MetadataFolderType {
	root, top, mid, aura;
}
