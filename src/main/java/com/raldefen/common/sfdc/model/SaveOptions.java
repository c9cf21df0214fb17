package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Options of a record save through the partner or metadata API.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveOptions {
	private int batchSize = 200;
	private int threads = 1;
	private boolean dryRun;
	private boolean processNullValues;
	private boolean ignoreProcessedRecords;
	/** "default" for the default assignment rule, otherwise a rule id. */
	private String assignmentRule;
}
