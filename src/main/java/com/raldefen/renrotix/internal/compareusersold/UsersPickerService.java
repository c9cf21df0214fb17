/*
 * Keeps a persisted history of user-picker selections in a process-wide singleton. The constructor
 * reads the history file from the workspace and falls back to an empty history when nothing is
 * read. It then drops entries whose connection id no longer resolves through ConnectionService.
 * Both addSelections and clearHistory rewrite the whole history file.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareusers.model.UserPickerEntry;
import com.raldefen.renrotix.internal.compareusers.model.UserPickerHistory;
import com.raldefen.renrotix.internal.compareusers.model.UserPickerSelection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UsersPickerService {
	public static final UsersPickerService instance = new UsersPickerService();
	/**
	 * This initial value is replaced in the constructor by whatever the workspace read returns.
	 */
	private UserPickerHistory history = new UserPickerHistory();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private Map<String, Boolean> recentPicksMap = Dtils.newMapIgnoreCase();

	private UsersPickerService() {
		history = workspace.readObjectIgnoreErrors(workspace.getUsersPickerHistoryFile(), UserPickerHistory.class);
		if (history == null) {
			history = new UserPickerHistory();
		}
		// Filtering happens only in memory, so the file keeps stale entries until the next save
		// writes the filtered history.
		for (UserPickerSelection sel : history.getSelections()) {
			sel.setEntries(sel.getEntries().stream().filter(
					entry -> ConnectionService.INSTANCE.getConnectionById(entry.getConnectionId()) != null)
					.collect(Collectors.toList()));
		}
	}

	public void addSelections(List<UserPickerEntry> entries) {
		// Blank input returns without changing the history or writing the file.
		if (Dtils.isBlank(entries)) {
			return;
		}
		history.add(entries);
		save();
	}

	public List<UserPickerSelection> getHistory() {
		return history.getSelections();
	}

	private void save() {
		workspace.saveObject(workspace.getUsersPickerHistoryFile(), history);
	}

	public boolean isRecentlyPicked(SobjectSummary obj) {
		return recentPicksMap.containsKey(obj.getName());
	}

	/**
	 * Both in-memory structures are cleared before saving, so the file written holds an empty
	 * history.
	 */
	public void clearHistory() {
		history.clear();
		recentPicksMap.clear();
		save();
	}
}
