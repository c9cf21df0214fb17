/*
 * Holds the saved async SOQL entries in memory as one shared instance, loaded from the workspace
 * file when the class is first used. Adding, deleting, adding a run and updating each rewrite the
 * whole content to that file and publish AsyncSoql_Refreshed. refreshJobs polls the connection of
 * each entry that still has pending runs and copies the job status onto those runs.
 */
package com.raldefen.renrotix.internal.asyncsoql;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlContent;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class AsyncSoqlService {
	
	public static AsyncSoqlService instance = new AsyncSoqlService();
	
	private AsyncSoqlContent content = new AsyncSoqlContent();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	
	private AsyncSoqlService() {
		// Replaces the empty default content with what the workspace file holds.
		content = workspace.readObjectIgnoreErrors(workspace.getAsyncSoqlsFile(), AsyncSoqlContent.class);
	}

	public void addNew(AsyncSoqlEntry soql) {
		content.add(soql);
		saveNotify();
	}

	private void saveNotify() {
		save();
		EventService.instance.publish(Events.AsyncSoql_Refreshed);
	}
	
	private void save() {
		workspace.saveObject(workspace.getAsyncSoqlsFile(), content);
	}

	public List<AsyncSoqlEntry> getAsyncSoqls() {
		return content.getEntries();
	}

	public void addRun(AsyncSoqlEntry soql, AsyncSoql resp) {
		soql.addRun(resp);
		saveNotify();
	}

	public void delete(List<AsyncSoqlEntry> sels) {
		content.delete(sels);
		saveNotify();
	}

	/**
	 * The caller changes the entry in place; this method only persists the content and sends the
	 * notification.
	 */
	public void update(AsyncSoqlEntry soql) {
		saveNotify();
	}

	/**
	 * A run counts as pending when its status is New, Scheduled or Running, compared
	 * case-insensitively.
	 */
	public boolean isTherePendingJobs(AsyncSoqlEntry entry) {
		return entry.getRuns().stream().filter(run -> Dtils.containsIgnoreCase(Dtils.listOf("New","Scheduled","Running"), run.getStatus())).findAny().isPresent();
	}

	/**
	 * Entries with no pending run, or whose connection name does not resolve, are skipped. Runs
	 * whose job id is absent from the connection's job list keep their old status and message.
	 */
	public void refreshJobs(IProgressMonitor monitor) {
		for(AsyncSoqlEntry entry : getAsyncSoqls()) {
			
			if(!isTherePendingJobs(entry)) continue;
			
			Connection conn = ConnectionService.INSTANCE.getConnectionByName(entry.getConnName());
			if(conn == null) continue;
			
			Map<String, AsyncSoql> runs = Dtils.toMap(conn.getAsyncSoqls(monitor), it -> it.getJobId());
			
			entry.getRuns().forEach(run -> {
				if(runs.containsKey(run.getJobId())) {
					AsyncSoql status = runs.get(run.getJobId());
					run.setStatus(status.getStatus());
					run.setMessage(status.getMessage());
					run.setExecutedAsyncSoql(status);
				}
			});
		}
	}

	/**
	 * Returns the first entry whose id matches case-insensitively, or null.
	 */
	public AsyncSoqlEntry getAsyncSoql(String asyncSoqlId) {
		return content.getEntries().stream().filter(it -> it.getAsyncSoqlId().equalsIgnoreCase(asyncSoqlId)).findFirst().orElse(null);
	}

}
