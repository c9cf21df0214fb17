/*
 * Builds the SOQL for a DML undelete through SfSqlUtils. It also makes the inherited reader
 * include deleted records, since the records to restore are already deleted.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.utils.SfSqlUtils;

public class SfdcDmlUndeleteReader extends SfdcDmlReader {
	
	public SfdcDmlUndeleteReader(RunMonitor monitor, DataloadStep step, SfdcStepSource input) {
		super(monitor, step, input);
	}
	
	protected String buildDmlSoql(SfdcStepSource input, String dmlSql) {
		return SfSqlUtils.convertUndeleteToSoqlStmt(dmlSql);
	}
	
	protected boolean isMandatoryIncludeDeletedRecords() {
		return true;
	}

}
