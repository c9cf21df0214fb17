package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Options of a metadata deploy. A testLevel of Default sends no test level.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployOptions {
	private boolean allowMissingFiles;
	private boolean autoUpdatePackage;
	private boolean checkOnly;
	private boolean ignoreWarnings;
	private boolean purgeOnDelete;
	private boolean rollbackOnError = true;
	private boolean singlePackage = true;
	private TestLevel testLevel = TestLevel.Default;
	private List<String> runTests = new ArrayList<>();
	private List<DeployTransformation> standardTransformations = new ArrayList<>();
	private int maxPollRequests = 1000;
}
