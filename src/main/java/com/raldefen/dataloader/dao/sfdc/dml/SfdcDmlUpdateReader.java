/*
 * Builds the SOQL for a DML update through SfSqlUtils, passing a callback that hands each value to
 * the FormulaService given at construction for validation. The inherited reader then fetches the
 * Id of every matching record.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.utils.SfSqlUtils;

public class SfdcDmlUpdateReader extends SfdcDmlReader {
	private FormulaService formulaService;
	public SfdcDmlUpdateReader(RunMonitor monitor, DataloadStep step, SfdcStepSource input, FormulaService formulaService) {
		super(monitor, step, input);
		this.formulaService = formulaService;
	}
	
	protected String buildDmlSoql(SfdcStepSource input, String dmlSql) {
		String soql = SfSqlUtils.convertUpdateToSoqlStmt(dmlSql, 
				fld -> formulaService.validate(fld));
		return soql;
	}
	
}
