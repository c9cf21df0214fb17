/*
 * Menu action that asks for a row number and scrolls a table or tree viewer to that row. The
 * number the user types is 1-based and is converted to the 0-based SWT item index. Any failure
 * along the way, such as text that is not a number or a row outside the range, is logged and the
 * action simply ends.
 */
package com.raldefen.renrotix.internal.common.viewers;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class ScrollToRowAction extends Action {

	private final ColumnViewer viewer;

	public ScrollToRowAction(ColumnViewer viewer) {
		super("Scroll to Row...", null);
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// The prompt shows the valid range using the viewer's current row count.
		SingleValueInputDialog dialog = new SingleValueInputDialog(Utils.getMainShell(), "Enter Row Number", "Enter positive integer between 1 and " + Utils.getRowsCount(viewer) + " to scroll to that row");
		if (Utils.isOk(dialog.open())) {			
			int value = -1;
			try {
				value = Integer.parseInt(dialog.getSelectedValue());
				if (viewer instanceof TableViewer) {
					Table table = ((TableViewer) viewer).getTable();
					// Converts from 1-based to 0-based: an entry of 1 shows item 0, and an entry
					// of 0 asks for index -1, which getItem rejects.
					table.showItem(table.getItem(value-1));
				} else if (viewer instanceof TreeViewer) {
					Tree tree = ((TreeViewer) viewer).getTree();
					// Tree.getItem(int) indexes only top-level items, so for trees the number
					// counts root rows.
					tree.showItem(tree.getItem(value-1));
				}
					
			} catch (Throwable e) {
				Utils.logException(e);
				return;
			}	
			
		}
	}
}
