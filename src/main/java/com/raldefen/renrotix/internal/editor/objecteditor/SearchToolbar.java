/*
 * A single-row toolbar that forwards each user action to a SoqlDatagridToolbarCallback. It holds a
 * refresh button, a global row search box, a field search box, a view-toggle button and a status
 * label. Both search boxes call the callback with false as the second argument. The row search box
 * also takes focus and supplies getSearchText.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridToolbarCallback;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SearchToolbar extends Composite {
	private ToolItem tltmRefresh;
	private SoqlDatagridToolbarCallback actionsHandler;
	private ToolBar toolBar;
	private Text txtSearchData;
	private CLabel lblStatus;

	public SearchToolbar(Composite parent, SoqlDatagridToolbarCallback actionsHandler) {
		super(parent, SWT.NONE);
		this.actionsHandler = actionsHandler;
		setLayout(Utils.newGridLayout(1, 0, 0));
		
		toolBar = new ToolBar(this, SWT.SHADOW_OUT | SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Kept in a field so that refreshActionsState can enable it only while the callback
		// reports valid input.
		tltmRefresh = Utils.newToolItemButton(toolBar, "", "icons2/buildLoadChanges.png", () -> actionsHandler.refresh());

		txtSearchData = Utils.newToolItemTextSearch(toolBar, "Search Globally", val -> actionsHandler.searchRows(val, false));
		txtSearchData.setToolTipText("Search for records of this object globally");

		// A spacer of width 3 between the row search and field search boxes.
		Utils.newToolItemSpacer(toolBar, 3);
		Text txtSearchField = Utils.newToolItemTextSearch(toolBar, "Search Fields", val -> actionsHandler.searchColumns(val, false));
		txtSearchField.setToolTipText("Search for records of this object globally");

		Utils.newToolItemButton(toolBar, null, "defaults_ps.gif", actionsHandler::toggleView);
		new ToolItem(toolBar, SWT.SEPARATOR);
		lblStatus = Utils.newToolItemLabel(toolBar, ""); 
	}
	
	
	public void setStatus(String msg) {
		// Calls that arrive after the label is disposed are ignored.
		if (Utils.isDisposed(lblStatus)) {
			return;
		}
		lblStatus.setText(msg);
		// The toolbar is laid out again so the label item resizes to fit the new text.
		toolBar.layout();
	}

	public void refreshActionsState() {
		tltmRefresh.setEnabled(actionsHandler.isValidInputSet());
	}


	public void setError(String msg) {
		
	}


	@Override
	public boolean setFocus() {
		// Focus goes to the row search box, not to the field search box.
		return txtSearchData.setFocus();
	}


	public String getSearchText() {
		return txtSearchData.getText();
	}
}
