/*
 * Two metadata search levels, none and all, with no behaviour attached.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public enum ExplorerMetadataSearchLevelType { none, all  }
