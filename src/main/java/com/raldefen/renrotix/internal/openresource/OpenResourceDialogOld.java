/*
 * A filtered selection dialog that lists items from every connected Connection: the connection
 * itself, its object summaries and, with the pro-plus license, its metadata files.
 * fillContentProvider submits one object task and one metadata task per connection to a
 * ParallelExecutor and waits for them all. Each task adds to the shared content provider while
 * holding its lock. isItemMatches filters by a case-insensitive wildcard pattern, gated by the two
 * toggles in OpenResourceSettings. A blank pattern shows only recently used entries. okPressed
 * groups the selection by connection and opens it in a background job.
 */
package com.raldefen.renrotix.internal.openresource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.openresource.model.OpenResourceSettings;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerService;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.renrotix.internal.view.recentmetadata.RecentMetadataService;
import com.raldefen.renrotix.internal.view.recentobjects.RecentObjectsService;
import com.raldefen.renrotix.ui.Activator;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.dialogs.SearchPattern;

public class OpenResourceDialogOld extends FilteredItemsSelectionDialog {

	private class ResourceSelectionHistory extends SelectionHistory {
		protected Object restoreItemFromMemento(IMemento element) {
			return null;
		}

		protected void storeItemToMemento(Object item, IMemento element) {
		}
	}

	/**
	 * Read from preferences once, when the dialog is built. The view-menu toggles change this
	 * object, and isItemMatches reads it on every match.
	 */
	private OpenResourceSettings settings = Preferences.getOpenResourceSettings();

	public OpenResourceDialogOld(Shell parentShell) {
		super(parentShell, true);
		setTitle("Open Resource Old");
		setMessage("Please enter search text");
		setDetailsLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return getDetailedText(element);
			}
		});
		setListLabelProvider(new OpenResourceLabelProvider());
		// This history stores nothing, restores nothing and always reports an empty list, so the
		// list holds only filter results.
		setSelectionHistory(new SelectionHistory() {
			protected Object restoreItemFromMemento(IMemento memento) {
				return null;
			}

			protected void storeItemToMemento(Object item, IMemento memento) {
			}

			// history is never shown
			public synchronized Object[] getHistoryItems() {
				return new Object[0];
			}
		});
	}

	@Override
	protected void fillViewMenu(IMenuManager menuManager) {
		super.fillViewMenu(menuManager);
		RfeMenuManager mgr = new RfeMenuManager(menuManager);
		mgr.separator();
		// Each setter returns the settings object, which handleFilter then writes back to
		// preferences.
		mgr.addCheck("Search Objects", settings.isSearchObjects(),
				val -> handleFilter(settings.setSearchObjects(val)));
		mgr.addCheck("Search Metadata", settings.isSearchMetadata(),
				val -> handleFilter(settings.setSearchMetadata(val)));
	}

	private void handleFilter(OpenResourceSettings settings) {
		Preferences.setOpenResourceSettings(settings);
	}

	/**
	 * Builds the details line and the element name as the label plus " - " and the connection
	 * name. For example, a summary labelled "Account" on connection "Dev" gives "Account - Dev". A
	 * null connection leaves the label alone, and a null element gives "".
	 */
	private String getDetailedText(Object element) {
		if (element instanceof SobjectSummary) {
			Connection conn = ((SobjectSummary) element).getConnection();
			return ((SobjectSummary) element).getUILabel() + (conn == null ? "" : " - " + conn.getName());
		} else if (element instanceof ExplorerMetadataBase) {
			Connection conn = ((ExplorerMetadataBase) element).getConnection();
			return ((ExplorerMetadataBase) element).getFileName() + (conn == null ? "" : " - " + conn.getName());
		} else {
			return element == null ? "" : element.toString();
		}
	}

	/**
	 * Gives the bare label or file name without the connection. Only the comparator uses it.
	 */
	private String getEntityName(Object element) {
		if (element instanceof SobjectSummary) {
			return ((SobjectSummary) element).getUILabel();
		} else if (element instanceof ExplorerMetadataBase) {
			return ((ExplorerMetadataBase) element).getFileName();
		} else {
			return element == null ? "" : element.toString();
		}
	}

	@Override
	protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
			IProgressMonitor monitor) throws CoreException {
		// The connection objects are added as items too, but isItemMatches never accepts a
		// Connection.
		List<Connection> connections = ConnectionService.INSTANCE.getConnections();

		ParallelExecutor executor = new ParallelExecutor("Open Resource Indexing", 10);

		for (Connection conn : connections) {
			if (!conn.isConnected()) {
				continue;
			}
			// The lock on the content provider is needed because the populate tasks submitted
			// below also add to it while the executor runs them.
			synchronized (contentProvider) {
				contentProvider.add(conn, itemsFilter);
			}
			executor.submit(() -> populateObjects(conn, contentProvider, itemsFilter, monitor));
		}

		// All object tasks are submitted before any metadata task. Connections that are not
		// connected are skipped again here.
		for (Connection conn : connections) {
			if (!conn.isConnected()) {
				continue;
			}
			executor.submit(() -> populateMetadata(conn, contentProvider, itemsFilter, monitor));
		}

		// Blocks until every submitted task ends, so the dialog sees the full item set once this
		// method returns.
		executor.await();
	}

	private void populateMetadata(Connection conn, AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
			IProgressMonitor monitor) {
		if (!conn.isConnected()) {
			return;
		}
		// Metadata is indexed only for pro-plus licenses; otherwise no metadata file ever appears
		// in the list.
		if(!LicenseLimits.instance.isProPlus()) {
			return;
		}
		ExplorerBase econn = ExplorerService.instance.getExplorerEntity(conn);
		if (econn != null) {
			// The entity returned for a connection is treated as an ExplorerConnection so its
			// metadata tree can be reached.
			ExplorerMetadata metadata = ((ExplorerConnection) econn).getMetadata();
			traverseMetadataFolder(metadata, contentProvider, itemsFilter, monitor);
		}
	}

	/**
	 * Depth-first walk of the explorer tree. Only ExplorerMetadataFile nodes are added; folders
	 * are just descended into. The children are read with getChildrenWithoutCheck, and a null
	 * child list ends that branch.
	 */
	private void traverseMetadataFolder(ExplorerBase base, AbstractContentProvider contentProvider,
			ItemsFilter itemsFilter, IProgressMonitor monitor) {
		if (base == null) {
			return;
		}
		if (base instanceof ExplorerMetadataFile) {
			synchronized (contentProvider) {
				contentProvider.add(base, itemsFilter);
			}
		}
		if (base.getChildrenWithoutCheck() == null) {
			return;
		}
		for (ExplorerBase child : base.getChildrenWithoutCheck()) {
			traverseMetadataFolder(child, contentProvider, itemsFilter, monitor);
		}
	}

	private void populateObjects(Connection conn, AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
			IProgressMonitor monitor) {
		if (!conn.isConnected()) {
			return;
		}

		ExplorerConnection econn = ExplorerService.instance.getExplorerConnection(conn);
		if (econn == null || econn.getObjects() == null) {
			return;
		}
		// Copies the children into a list before iterating.
		List<ExplorerBase> children = Dtils.listOf(econn.getObjects().getChildren());
		for (ExplorerBase item : children) {
			synchronized (contentProvider) {
				// A summary without a connection gets the one from its explorer node. This lets
				// the labels show the connection name and lets okPressed group the summary under
				// its connection.
				if (item.getSource() instanceof SobjectSummary
						&& ((SobjectSummary) item.getSource()).getConnection() == null) {
					((SobjectSummary) item.getSource()).setConnection(item.getConnection());
				}
				contentProvider.add(item.getSource(), itemsFilter);
			}
		}
	}

	@Override
	protected void fillContextMenu(IMenuManager menuManager) {
		super.fillContextMenu(menuManager);
		IStructuredSelection selectedItems = getSelectedItems();
		if (selectedItems.isEmpty()) {
			return;
		}
		// run is overridden to call the dialog's okPressed. The action is used for its enablement
		// check on the selection and as the menu entry.
		OpenFileAction openFileAction = new OpenFileAction(Utils.getWorkbenchPage()) {
			public void run() {
				OpenResourceDialogOld.this.okPressed();
			}
		};
		openFileAction.selectionChanged(selectedItems);
		// The separator and the open entry are added only when the action accepts the current
		// selection.
		if (!openFileAction.isEnabled()) {
			return;
		}
		menuManager.add(new Separator());
		menuManager.add(openFileAction);
	}

	@Override
	protected Control createExtendedContentArea(Composite parent) {
		return null;
	}

	@Override
	protected IDialogSettings getDialogSettings() {
		// Settings live in a section named after this class's canonical name. The section is
		// created the first time it is missing.
		IDialogSettings settings = Activator.getDefault().getDialogSettings()
				.getSection(this.getClass().getCanonicalName());
		if (settings == null) {
			settings = Activator.getDefault().getDialogSettings().addNewSection(this.getClass().getCanonicalName());
		}
		return settings;
	}

	@Override
	protected IStatus validateItem(Object item) {
		return Status.OK_STATUS;
	}

	@Override
	protected ItemsFilter createFilter() {
		// isConsistentItem returns true, so no item is treated as changed or removed. All matching
		// is handed to isItemMatches with the current pattern.
		return new ItemsFilter(new SearchPattern(SearchPattern.RULE_PATTERN_MATCH)) {

			@Override
			public boolean isConsistentItem(Object item) {
				return true;
			}

			@Override
			public boolean matchItem(Object item) {
				return isItemMatches(item, getPattern());
			}
		};
	}

	private boolean isItemMatches(Object item, String pattern) {
		// Both the pattern and the compared label are lowercased, so "acc*" matches "Account".
		WildCardCompare compare = new WildCardCompare(pattern.toLowerCase());
		if (item instanceof SobjectSummary) {
			if (!settings.isSearchObjects()) {
				return false;
			}
			SobjectSummary sum = ((SobjectSummary) item);
			// A blank pattern with a known connection accepts a summary only if it is in that
			// connection's recent list. If the summary is not recent, the code falls through and
			// returns false at the end. A blank pattern with a null connection goes to the
			// wildcard branch instead.
			if (Dtils.isBlank(pattern) && sum.getConnection() != null) {
				if (RecentObjectsService.instance.isInRecent100(sum.getConnection().getId(), sum.getName())) {
					return true;
				}
			} else {
				return compare.matches(sum.getUILabel().toLowerCase());
			}
		}
		if (item instanceof ExplorerMetadataBase) {
			if (!settings.isSearchMetadata()) {
				return false;
			}
			ExplorerMetadataBase entry = ((ExplorerMetadataBase) item);
			if (Dtils.isBlank(pattern)) {
				// With a blank pattern, a metadata entry is shown only if its file name is in the
				// connection's recent list.
				if (RecentMetadataService.instance.isInRecent100(entry.getConnection().getId(), entry.getFileName())) {
					return true;
				}
			} else {
				return compare.matches(entry.getFileName().toLowerCase());
			}
		}
		return false;
	}

	@Override
	protected Comparator<?> getItemsComparator() {
		// Sorts by name length alone, shortest first. For example, "Case" (4) comes before
		// "Account" (7). Names of equal length compare as equal.
		return (o1, o2) -> {
			return getEntityName(o1).length() - getEntityName(o2).length();
		};
	}

	@Override
	public String getElementName(Object item) {
		return getDetailedText(item);
	}

	@Override
	protected void okPressed() {
		// The selection is captured before super.okPressed closes the dialog. The job only uses
		// this copy.
		StructuredSelection selectedItems = getSelectedItems();
		Utils.runInJob("Opening files...", (monitor) -> {
			MultiMap<Connection, String> objs = new MultiMap<>();
			MultiMap<Connection, String> entries = new MultiMap<>();
			// Object names and metadata file names go into separate multimaps keyed by connection.
			// Selected items of any other type, such as a Connection, are ignored.
			Arrays.asList(selectedItems.toArray()).forEach(item -> {
				if (item instanceof SobjectSummary) {
					objs.put(((SobjectSummary) item).getConnection(), ((SobjectSummary) item).getName());
				}
				if (item instanceof ExplorerMetadataBase) {
					entries.put(((ExplorerMetadataBase) item).getConnection(),
							((ExplorerMetadataBase) item).getFileName());
				}
			});
			// Objects are opened before metadata files, one synchronous UI-thread call per
			// connection.
			for (Connection conn : objs.keySet()) {
				Utils.syncExec(() -> ActionsManager.instance.openSobjects(conn, objs.get(conn)));
			}
			for (Connection conn : entries.keySet()) {
				Utils.syncExec(() -> ActionsManager.instance.openMetadataFiles(conn, entries.get(conn), false, false));
			}
		});
		// Runs right after the job is scheduled, so the dialog closes without waiting for the
		// files to open.
		super.okPressed();
	}
}
