/*
 * Declares an empty class with no fields or methods.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

public class MetadataExplorerState {
	
}
