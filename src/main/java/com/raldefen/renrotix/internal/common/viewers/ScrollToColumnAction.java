/*
 * Menu action that asks the user to choose a column in SelectColumnDialog, then scrolls a table or
 * tree viewer until that column is visible. The column is found by comparing header text without
 * regard to case, and the first match wins. Cancelling the dialog, or using any other viewer type,
 * does nothing.
 */
package com.raldefen.renrotix.internal.common.viewers;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ScrollToColumnAction extends Action {

	private final ColumnViewer viewer;

	public ScrollToColumnAction(ColumnViewer viewer) {
		// The action has a label but no image descriptor.
		super("Scroll to Column...", null);
		this.viewer = viewer;
	}

	@Override
	public void run() {
		SelectColumnDialog dialog = new SelectColumnDialog(Utils.getMainShell(), viewer);
		// Only an OK result scrolls; the dialog's okPressed refuses to close with OK unless a
		// column is selected.
		if (Utils.isOk(dialog.open())) {
			// Scroll
			if (viewer instanceof TableViewer) {
				Table table = ((TableViewer) viewer).getTable();
				for (TableColumn column : table.getColumns()) {
					// Header text is compared case-insensitively, so when two headers differ only
					// in case the earlier one is shown.
					if (column.getText().equalsIgnoreCase(dialog.getSelectedColumn())) {
						table.showColumn(column);
						return;
					}
				}
			} else if (viewer instanceof TreeViewer) {
				Tree tree = ((TreeViewer) viewer).getTree();
				for (TreeColumn column : tree.getColumns()) {
					if (column.getText().equalsIgnoreCase(dialog.getSelectedColumn())) {
						tree.showColumn(column);
						return;
					}
				}
			}
		}
	}
}
