/*
 * Supplies both the structure and the cell rendering of the explorer tree. The roots are always
 * the connection list from ExplorerService, and each element's children are fetched lazily in a
 * background job. While that job runs, a loader placeholder is shown. Load errors are reported on
 * the UI thread, where the node is also collapsed and its label cleared. Cells show the element's
 * styled label and icon, and connection nodes take their configured colour only under a paid
 * license. connect and disconnect change the session state and then refresh that connection's
 * node.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionLoginJob;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.TextProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.ui.UIResources;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class ExplorerDataProvider extends StyledCellLabelProvider implements ITreeContentProvider, ILabelProvider {

	/**
	 * Stays null after the no-argument constructor until setViewer is called. getChildren's error
	 * path, connect, disconnect and refreshElement all dereference it.
	 */
	private TreeViewer viewer = null;
	private ExplorerService service = ExplorerService.instance;
	private ActionsManager actions = ActionsManager.instance;

	public ExplorerDataProvider() {
	}

	/**
	 * Only this constructor registers the double-click listener; setViewer does not.
	 */
	public ExplorerDataProvider(TreeViewer viewer) {
		this.viewer = viewer;
		viewer.addDoubleClickListener(event -> treeDoubleClicked(event));
	}

	public void setViewer(TreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input element is ignored, so the roots always come from the service, whatever input
		// the viewer was given.
		return service.getConnections().toArray();
	}

	@Override
	public Object[] getChildren(Object ele) {
		// Handles three states. A node that is already loading returns its placeholder. A node
		// with children that is not yet loaded starts a fetch and also returns the placeholder.
		// Otherwise the node's loaded children are returned.
		ExplorerBase element = (ExplorerBase) ele;
		if (element.isLoading()) {
			return element.getLoaderArray();
		}

		if (element.hasChildren() && !element.isLoaded()) {
			// Marked as loading before the job is scheduled. Repeated getChildren calls during the
			// fetch then take the early placeholder branch instead of scheduling a second job.
			element.startLoading();
			Consumer<Throwable> onError = e -> {
				// The fetch fails on a job thread, so collapsing the node and updating the viewer
				// are wrapped in syncExec. Those widget calls must run on the UI thread.
				Utils.syncExec(() -> {
					Utils.handleException(e);
					viewer.collapseToLevel(element, TreeViewer.ALL_LEVELS);
					element.clearLabel();
					Utils.updateViewer(viewer, element);
				});
			};
			Connection conn = element.getConnection();
			// Elements tied to a connection run their fetch through that connection's own job
			// runner; elements without one use the generic job.
			if (conn != null) {
				conn.runInJob(element.getLoadingStatus(), monitor -> element.fetchDetails(null, onError, monitor));
			} else {
				Utils.runInJob(element.getLoadingStatus(), monitor -> element.fetchDetails(null, onError, monitor));
			}
			return element.getLoaderArray();
		}
		return Utils.initList(element.getChildren()).toArray();
	}

	/**
	 * Removes the child at index 0, the placeholder, before refreshing, so the loaded details take
	 * its place.
	 */
	protected void replaceFillerWithDetails(Object object) {
		removeFiller(object);
		viewer.refresh(object);
	}

	private void removeFiller(Object object) {
		viewer.remove(object, 0);
	}

	@Override
	public Object getParent(Object element) {
		return ((ExplorerBase) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		return ((ExplorerBase) element).hasChildren();
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		StyledString text = ((ExplorerBase) element).getLabel();
		cell.setImage(getImage(element));

		// A null label renders as empty text rather than leaving the cell's previous text behind.
		if (text != null) {
			cell.setText(text.toString());
			cell.setStyleRanges(text.getStyleRanges());
		}
		else {
			cell.setText("");
		}
		
		if (element instanceof ExplorerConnection) {
			// Without a paid license the foreground is reset to null, the default colour, so a
			// colour set on this cell earlier does not carry over.
			if (LicenseLimits.instance.isPaid()) {
			cell.setForeground(UIResources.getColor(((ExplorerConnection) element).getConnection().getConnConfig()
					.getColor()));
			}
			else {
				cell.setForeground(null);
			}
		}

		// Called last, so the superclass works with the text, style ranges and colour set above.
		super.update(cell);
	}

	@Override
	public String getToolTipText(Object element) {
		return ((ExplorerBase) element).getTooltip();
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		// Tooltips appear after a 500 ms hover.
		return 500;
	}

	@Override
	public int getToolTipStyle(Object object) {
		return super.getToolTipStyle(object);
	}

	@Override
	public String getText(Object element) {
		return TextProvider.instance.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return ImageProvider.getViewerImage(element);
	}

	public void connect(Connection conn) {
		connect(conn, null);
	}

	/**
	 * Returns at once if the connection is already open, so successRunnable does not run in that
	 * case. On success the node is updated before successRunnable runs; the failure callback only
	 * updates the node.
	 */
	public void connect(Connection conn, Runnable successRunnable) {
		if (conn.isConnected()) {
			return;
		}
		Utils.scheduleJob(new ConnectionLoginJob(conn, () -> {
			viewer.update(conn, null);
			if (successRunnable != null) {
				successRunnable.run();
			}
		}, () -> viewer.update(conn, null)));
	}

	public void treeDoubleClicked(DoubleClickEvent event) {
		actions.open(Utils.getSelections(viewer));
	}

	public void disconnect(Connection connection) {
		connection.disconnect();
		// Collapsed and refreshed after disconnecting, so children loaded under the old session
		// are no longer shown.
		viewer.collapseToLevel(connection, TreeViewer.ALL_LEVELS);
		viewer.refresh(connection);
	}

	public void refreshElement(ExplorerBase element) {
		Utils.refreshViewer(viewer, element);
	}

}
