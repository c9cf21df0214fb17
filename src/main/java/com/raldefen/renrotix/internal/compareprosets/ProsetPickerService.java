/*
 * Singleton that keeps the profile/permset selection history in a workspace file. The constructor
 * loads the file and drops entries whose connection no longer exists. Every addSelections or
 * clearHistory call writes the history back, so the pruning done at load is only persisted on the
 * next write.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.model.ProsetPickerEntry;
import com.raldefen.renrotix.internal.compareprosets.model.ProsetPickerHistory;
import com.raldefen.renrotix.internal.compareprosets.model.ProsetPickerSelection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProsetPickerService {		
	public static final ProsetPickerService instance = new ProsetPickerService();
	
	private ProsetPickerHistory history = new ProsetPickerHistory();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private Map<String, Boolean> recentPicksMap = Dtils.newMapIgnoreCase();
	
	
	private ProsetPickerService(){		
		// The loaded object replaces the empty history created by the field initializer.
		history = workspace.readObjectIgnoreErrors(workspace.getProsetsPickerHistoryFile(), ProsetPickerHistory.class);
		
		// drop entries whose connection no longer exists
		for(ProsetPickerSelection sel: history.getSelections()) {
			sel.setEntries(
				sel.getEntries().stream()
				.filter(entry -> ConnectionService.INSTANCE.getConnectionById(entry.getConnectionId()) != null)
				.collect(Collectors.toList())
			);
		}
		
		for(ProsetPickerSelection selection: history.getSelections()) {
		}
	}
	
	public void addSelections(List<ProsetPickerEntry> entries) {
		// A blank entry list is ignored, so nothing is added and nothing is written.
		if(Dtils.isBlank(entries)) {
			return;
		}
		
		history.add(entries);
		save();
	}
	
	public List<ProsetPickerSelection> getHistory() {
		return history.getSelections();		
	}		
	
	private void save() {		
		workspace.saveObject(workspace.getProsetsPickerHistoryFile(), history);
	}
	
	public boolean isRecentlyPicked(SobjectSummary obj) {
		return recentPicksMap.containsKey(obj.getName());
	}

	public void clearHistory() {
		// Clears both the in-memory history and recentPicksMap, then persists the empty history.
		history.clear();
		recentPicksMap.clear();
		save();		
	}
}
