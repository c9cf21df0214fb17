/*
 * A panel that lists the editor files from EditorFilesService in a grid with file, type and
 * last-updated columns, plus a toolbar for refresh, search, delete and merge. On the free edition
 * it shows only an error message and builds nothing else. The grid reloads from the service on
 * construction, on refresh, after deletions and when an EditorFiles_Updated event arrives. The
 * open handler or the context menu opens the selected files in internal editors.
 */
package com.raldefen.renrotix.internal.editorfiles;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class EditorFilesWidget extends RfeMarginComposite {

	private DatatableGrid<EditorFileEntry> datatable;

	public EditorFilesWidget(Composite parent) {
		super(parent);
		// Returning early leaves datatable null and registers no subscription, which is why
		// setInput checks for null.
		if (LicenseLimits.instance.isFree()) {
			new ErrorText(this, "Editor Files feature is available in Essential+ editions");
			return;
		}

		subs.subscribe(Events.EditorFiles_Updated, this::handleFilesUpdate);
		createToolBar(this);
		createGrid(this);
		setInput();
	}

	private void handleFilesUpdate(Event e) {
		// Event-driven reloads go through Dtils.runQuietly; the other reload paths call setInput
		// directly.
		Dtils.runQuietly(() -> setInput());
	}

	private void setInput() {
		// datatable is null only when the license check returned before the grid was built.
		if (datatable != null) {
			datatable.setInput(EditorFilesService.instance.getEditorFiles());
		}
	}

	private void createGrid(Composite comp) {
		DatatableOptions<EditorFileEntry> options = new DatatableOptions<>();
		// The class's canonical name gives every instance of this widget the same table id.
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(e -> {
			openItems();
		});
		options.addColumn("File", DatatableColType.text, 200, EditorFileEntry::getName, ImageProvider::getImage);
		options.addColumn("Type", DatatableColType.text, 100, (value) -> value.getType());
		options.addColumn("Last Updated At", DatatableColType.datetime, 250, (value) -> value.getLastModifiedAt());
		datatable = new DatatableGrid<EditorFileEntry>(comp, options);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add("Open", () -> openItems());
		mgr.add("Delete", () -> deleteItems());
	}

	private void openItems() {
		// With nothing selected, open does nothing and shows no status message, unlike delete.
		if (datatable.getSelections().isEmpty()) {
			return;
		}

		// Each selected entry maps to its file's absolute path, and all the paths are opened in
		// one call.
		Utils.openFilesInternally(Dtils.mapValues(datatable.getSelections(), v -> v.getFile().getAbsolutePath()));
	}

	private void createToolBar(Composite comp) {
		RfeToolBar tb = new RfeToolBar(comp);
		tb.buttonRefresh(this::refresh);
		tb.separator();
		tb.addSearch(e -> datatable.setSearchRows(e));
		tb.separator();
		tb.buttonDelete(() -> {
			deleteItems();
		});
		tb.separator();
		tb.button("ch_callers.gif", "Merge Files", "Merges the multiple editor files of same type to one",
				ActionsManager.instance::mergeEditorFiles);
	}

	private void deleteItems() {
		List<EditorFileEntry> sels = datatable.getSelections();
		if (sels.isEmpty()) {
			Utils.setStatusError("No files are selected to delete!");
			return;
		}

		// The prompt includes the selection count, so three selected entries ask about "selected 3
		// files".
		if (!Utils.openQuestion("Delete Files?",
				"Are you sure you want to delete selected " + sels.size() + " files?")) {
			return;
		}

		// Each file is deleted in turn through deleteFileQuietly. The grid is then reloaded from
		// disk, so removed files drop out of the list.
		sels.forEach(f -> Dtils.deleteFileQuietly(f.getFile()));
		setInput();
	}

	private void refresh() {
		setInput();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
