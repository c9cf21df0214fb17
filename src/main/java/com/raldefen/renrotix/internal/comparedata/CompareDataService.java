/*
 * Keeps the saved compare-data profiles and runs comparisons. The singleton's constructor loads
 * the content from the workspace profiles file, and add, delete and update each rewrite that whole
 * file. execute resolves both connections by name, preprocesses the SOQL and runs the source and
 * target queries in parallel. It then logs both queries to execution history, parses the
 * statements onto the profile and wraps both results in a CompareDataModel.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataContent;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataProfile;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CompareDataService {
	/**
	 * Created eagerly, so the profiles file is read when the class first loads.
	 */
	public static CompareDataService instance = new CompareDataService();
	
	private CompareDataContent content = new CompareDataContent();
	/**
	 * Row cap applied to each side's query.
	 */
	private int maxRows = 10000;

	private CompareDataService() {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;
		content = workspace.readObjectIgnoreErrors(workspace.getCompareDataProfilesFile(), CompareDataContent.class);
	}
	
	public List<CompareDataProfile> getProfiles(){
		return content.profiles;
	}

	/**
	 * Builds a new list without the selected profiles, matched by contains, and then saves.
	 */
	public void delete(List<CompareDataProfile> sels) {
		content.profiles = content.profiles.stream()
			.filter(profile -> !sels.contains(profile))
			.collect(Collectors.toList());
		
		save();
	}

	public void add(CompareDataProfile profile) {
		content.profiles.add(profile);
		save();
	}

	private void save() {
		WorkspaceManager workspace = WorkspaceManager.INSTANCE;
		workspace.saveObject(workspace.getCompareDataProfilesFile(), content);
	}

	/**
	 * Writes the whole content out, so edits made in place to a profile already held in the list,
	 * as the dialog does in edit mode, get persisted.
	 */
	public void update(CompareDataProfile profile) {
		save();
	}

	public CompareDataModel execute(CompareDataProfile profile, IProgressMonitor monitor) {
		Connection connSource = ConnectionService.INSTANCE.getConnectionByName(profile.conn1);
		Connection connTarget = ConnectionService.INSTANCE.getConnectionByName(profile.conn2);
		
		String processedSoqlSource = ScriptExecutor.instance.processSoql(connSource, profile.soql1, null);
		// A blank target SOQL falls back to the source SOQL, but it is still processed against the
		// target connection.
		String processedSoqlTarget = ScriptExecutor.instance.processSoql(connTarget, Dtils.firstNotBlank(profile.soql2, profile.soql1), null);
		
		// Index 0 is read as source and index 1 as target at the end, so the supplier order here
		// must stay source, then target.
		List<SoqlQueryState> results = ParallelExecutor.call("Executing Soqls", 
				new Supplier[] {() -> executeSoql(connSource, processedSoqlSource, maxRows),
				() -> executeSoql(connTarget, processedSoqlTarget, maxRows)});
		
		// Each history entry keeps both the SOQL as written and its processed form.
		ExecutionHistoryService.INSTANCE.add(connSource.getName(), profile.soql1, processedSoqlSource);
		ExecutionHistoryService.INSTANCE.add(connTarget.getName(), Dtils.firstNotBlank(profile.soql2, profile.soql1), processedSoqlTarget);
		
		profile.soqlStmtSrc = SfSqlUtils.parseSoql(processedSoqlSource);
		// Identical processed text reuses the parsed statement, so both sides share one object
		// instead of parsing twice.
		if(processedSoqlSource.equals(processedSoqlTarget)) {
			profile.soqlStmtTar = profile.soqlStmtSrc;
		} else {
			profile.soqlStmtTar = SfSqlUtils.parseSoql(processedSoqlTarget);
		}
		
		return new CompareDataModel(profile, CompareDataRenderMode.side_by_side, results.get(0), results.get(1));
	}
	
	/**
	 * Any failure is rethrown as a BusinessException that names the connection.
	 */
	private SoqlQueryState executeSoql(Connection conn, String soql, int maxRows) {
		try {
			NullProgressMonitor monitor = new NullProgressMonitor();
			SoqlQueryState state = conn.executeSoql(soql, monitor);
			// A second fetch happens only when more records remain and the cap is not yet reached.
			// For example, 2000 records with more pending triggers one next-batch call; a finished
			// query, or one already at 10000, is returned as is.
			if(!state.isDone() && state.getRecords().size() < maxRows) {
				state = conn.executeSoqlNextBatch(state, maxRows, 1, monitor);
			}
			return state;
		} catch (Exception e) {
			throw new BusinessException("Error executing soql in connection ["+conn.getName()+"]. " + e.getMessage(), e);
		}
	}
}
