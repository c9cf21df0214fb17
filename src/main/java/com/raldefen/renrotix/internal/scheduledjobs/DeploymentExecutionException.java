/*
 * Business exception that carries a DeploymentRun in place of a message text; the superclass gets
 * a null message and callers read the run through getRun.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;

public class DeploymentExecutionException extends BusinessException {

	private static final long serialVersionUID = 1L;
	private DeploymentRun run;

	public DeploymentExecutionException(DeploymentRun run) {
		super((String)null);
		this.run = run;
	}	
	
	public DeploymentRun getRun() {
		return run;
	}
}
