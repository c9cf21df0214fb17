/*
 * Builds the SOQL for a DML delete by converting the delete statement through SfSqlUtils. The
 * inherited reader then uses that query to fetch the Id of each record to delete.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.utils.SfSqlUtils;

public class SfdcDmlDeleteReader extends SfdcDmlReader {
	
	public SfdcDmlDeleteReader(RunMonitor monitor, DataloadStep step, SfdcStepSource input) {
		super(monitor, step, input);
	}
	
	protected String buildDmlSoql(SfdcStepSource input, String dmlSql) {
		return SfSqlUtils.convertDeleteToSoqlStmt(dmlSql);
	}

}
