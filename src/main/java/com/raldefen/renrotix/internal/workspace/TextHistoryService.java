/*
 * Keeps per-type lists of previously entered text, loaded once from the workspace text history
 * file and written back after every change.
 */
package com.raldefen.renrotix.internal.workspace;

import com.raldefen.renrotix.internal.workspace.model.TextHistoryContent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextHistoryService {
	public static TextHistoryService instance = new TextHistoryService();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

	/**
	 * Relies on workspace being declared above, because field initializers run in declaration
	 * order.
	 */
	private TextHistoryContent content = workspace.readObjectIgnoreErrors(workspace.getTextHistoryFile(), TextHistoryContent.class);
	
	private TextHistoryService() {
	
	}
	
	public List<String> getTextHistory(String type) {
		return content.getHistory(type);
	}
	
	public void clearTextHistory(String type) {
		content.clearHistory(type);
		saveTextHistory();
		
	}
	
	public void addTextHistory(String type, String text) {
		// Blank text is dropped and nothing is saved.
		if(StringUtils.isBlank(text)) return;
		content.addToHistory(type, text);
		saveTextHistory();
	}
	
	public void saveTextHistory() {
		workspace.saveObject(workspace.getTextHistoryFile(), content);
	}
}
