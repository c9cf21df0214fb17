/*
 * Business exception that carries a DataloadRun in place of a message text; the superclass gets a
 * null message and callers read the run through getRun.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.dataloader.common.model.DataloadRun;

public class DataloadExecutionException extends BusinessException {

	private static final long serialVersionUID = 1L;
	private DataloadRun run;

	public DataloadExecutionException(DataloadRun run) {
		super((String)null);
		this.run = run;
	}	
	
	public DataloadRun getRun() {
		return run;
	}
}
