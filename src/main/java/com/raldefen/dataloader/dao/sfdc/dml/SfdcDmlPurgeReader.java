/*
 * Builds the SOQL for a DML purge through SfSqlUtils. It also makes the inherited reader include
 * deleted records, so rows that are already deleted can be read as well.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.utils.SfSqlUtils;

public class SfdcDmlPurgeReader extends SfdcDmlReader {
	
	public SfdcDmlPurgeReader(RunMonitor monitor, DataloadStep step, SfdcStepSource input) {
		super(monitor, step, input);
	}
	
	protected String buildDmlSoql(SfdcStepSource input, String dmlSql) {
		return SfSqlUtils.convertPurgeToSoqlStmt(dmlSql);
	}
	
	protected boolean isMandatoryIncludeDeletedRecords() {
		return true;
	}

}
