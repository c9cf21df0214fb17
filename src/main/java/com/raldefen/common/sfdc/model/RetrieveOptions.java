package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Options of a metadata retrieve into a target folder.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RetrieveOptions {
	/** Deletes the target folder contents before the retrieved files are written. */
	private boolean emptyTargetDir;
	private boolean ignoreWarnings;
}
