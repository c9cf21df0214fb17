/*
 * Operations the result toolbar invokes on the grid that owns it: actions such as refresh, batch
 * fetching, searching, toggles, saving and deleting, plus state queries the toolbar uses to enable
 * buttons and pace auto-refresh.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.connection.Connection;

public interface SoqlDatagridToolbarCallback {
	public void refresh();

	/**
	 * The toolbar passes counts from 1 up to Integer.MAX_VALUE for its all-batches entry.
	 */
	public void fetchNextBatch(int batchesToFetch);

	public void viewQuery();

	public void viewError();

	public void deleteMarkSelectedRecords();

	public boolean isExecuting();

	public boolean isNextBatchAvailable();

	public boolean isExecutionError();

	public boolean isValidInputSet();

	public void searchRows(String val, boolean findFirst);

	public void searchColumns(String val, boolean findFirst);

	public void toggleView();

	public void toggleDiff(boolean enabled);

	public void toggleCols();

	public void save();

	public void togglePin(boolean pinned);

	public void toggleChildRecords(boolean toggled);

	public void addPreviewMenuItems(String sobjName, RfeMenuManager mgr);

	public boolean isEditingAllowed();

	public boolean isToggleView();

	/**
	 * Auto-refresh skips its refresh on any tick where this returns true.
	 */
	public boolean isRefreshing();

	public void executeIn(Connection conn);
}
