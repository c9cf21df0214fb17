/*
 * View that shows execution history through an ExecutionHistoryWidget and sends a chosen entry
 * back into a query editor. The widget gets insertHistory as its callback; that method looks up
 * the entry's connection by name and passes connection, type and text to ExecutionUtils. The
 * constructor records the newest instance in a static field, so the static
 * setExecutionHistoryFilter can forward a filter without a reference to the view.
 */
package com.raldefen.renrotix.ui.view.executionhistory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.ExecutionHistoryWidget;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

public class ExecutionHistoryView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.executionhistory.ExecutionHistoryView";
	
	/**
	 * Overwritten by each constructor call and not cleared on dispose, so it refers to the most
	 * recently constructed view.
	 */
	private static ExecutionHistoryView viewInstance;
	
	private ExecutionHistoryWidget historyWidget;

	public ExecutionHistoryView() {
		viewInstance = this;
	}
	
	public void createPartControl(Composite parent) {
		historyWidget = new ExecutionHistoryWidget(parent, null, this::insertHistory);
		
		parent.layout();
		createActions();
		initializeToolBar();
		initializeMenu();
	}
	
	protected void insertHistory(ExecutionHistoryItem item) {
	    if(item == null) {
	        return;
	    }
	    
	    // When the lookup fails, tryOf with orElse(null) yields null, and that null connection is
	    // passed on to insertScriptIntoEditor.
	    Connection conn = Dtils.tryOf(() -> ConnectionService.INSTANCE.getConnectionByName(item.getConnection())).orElse(null);
	    ExecutionUtils.insertScriptIntoEditor(conn, item.getType(), item.getText());
	}

	private void createActions() {}

	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}
	
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		Utils.setFocus(historyWidget);
		LoggerService.INSTANCE.trackPage(getClass());
	}
	
	public void setFilter(String filter) {
		// Before createPartControl the widget is null and the filter is dropped.
		if(historyWidget != null) {
			historyWidget.setFilter(filter);
		}
	}
	
	/**
	 * Sets the filter on the history grid of the last created view, if any.
	 * @param filter
	 */
	public static void setExecutionHistoryFilter(String filter) {
		if(viewInstance != null) {
			viewInstance.setFilter(filter);
		}
	}
	
	@Override
	public void dispose() {
		Utils.dispose(historyWidget);
		super.dispose();
	}
}
