/*
 * Composite that pairs a toolbar with a one-column table of recent files read from
 * RecentFilesService. The table is filled once on construction and refilled on every
 * RecentFiles_Updated event. Toolbar buttons and context-menu entries both route removals through
 * deleteSelected and deleteAll, which ask for confirmation, change the service, then reload the
 * table. Opening a row opens its file through the service.
 */
package com.raldefen.renrotix.ui.view.recentfiles;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.recent.model.RecentFileItem;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class RecentFilesWidget extends RfeFillingComposite {

    private RecentFilesService service = RecentFilesService.INSTANCE;
    
    private RfeToolBar tb;
    
    private Datatable<RecentFileItem> grid;
    
    public RecentFilesWidget(Composite parent) {
        super(parent);
        // The toolbar is built before the grid because createGrid's status consumer writes to tb.
        // The toolbar's own lambdas only reach grid when they are invoked, by which time it
        // exists.
        createToolBar();
        createGrid();
        
        // subs comes from the superclass. handleUpdates runs the reload inside Utils.syncExec.
        subs.subscribe(Events.RecentFiles_Updated, event -> handleUpdates());
    }

    private void handleUpdates() {
        Utils.syncExec(() -> {
            // An event that arrives after the widget is disposed would otherwise reload a disposed
            // table.
            if (!Utils.isDisposed(grid)) {
                setInput();
            }
        });
    }
    
    private void setInput() {
        // Replaces the whole table content with the service's current list. Every change path ends
        // here.
        grid.setInput(service.getRecentFiles());
    }

    private void createToolBar() {
        tb = new RfeToolBar(this);
        tb.addSearchRows(val -> grid.setSearchRows(val));
        tb.separator();
        tb.buttonRemove(() -> deleteSelected());
        tb.buttonRemoveAll(() -> deleteAll());
        tb.separator();
        tb.addStatus();
    }

    private void createGrid() {
        DatatableOptions<RecentFileItem> options = new DatatableOptions<>();
        options.setTableId(getClass().getCanonicalName());
        options.setMenuHandler(this::addMenuItems);
        options.setOpenHandler(this::handleSelection);
        options.setShowFilter(false);
        options.setStatusConsumer(val -> tb.setStatus(val));
        
        // Single text column, 700 wide. The label is the item's getFile value and the icon comes
        // from ImageProvider for that item.
        options.addColumn("Name", 
                DatatableColType.text, 
                700, 
                val -> val.getFile(), 
                val -> ImageProvider.getViewerImage(val));

        grid = new Datatable<RecentFileItem>(this, options);

        setInput();
    }

    /**
     * Only the first selected item is opened, even when several are selected. A null first entry
     * is ignored.
     */
    private void handleSelection(List<RecentFileItem> selection) {
        if (selection.isEmpty()) {
            return;
        }
        RecentFileItem recent = selection.get(0);
        if (recent != null) {
            service.openRecentFile(recent.getFile());
        }
    }

    private void addMenuItems(RfeMenuManager menuMgr) {
        // Per-item actions appear only with a selection, and they act on the list captured when
        // the menu was built. Delete All and Clean Up are always offered.
        if (grid.isSelected()) {
            List<RecentFileItem> selections = grid.getSelections();
            menuMgr.add(Utils.newAction("Open File(s)", () -> {
                selections.forEach(item -> Utils.openFileInternally(item.getFile()));
            }));
            menuMgr.add(Utils.newAction("Open File(s) in System", () -> {
                selections.forEach(item -> Utils.openFileExternally(item.getFile()));
            }));
            menuMgr.add(Utils.newAction("Open Folder(s)", () -> {
                selections.forEach(item -> Utils.openFolder(item.getFile()));
            }));
            menuMgr.add(new Separator());
            menuMgr.add(Utils.newAction("Delete", () -> {
                deleteSelected();
            }));
        }
        menuMgr.add(Utils.newAction("Delete All", () -> {
            deleteAll();
        }));
        menuMgr.add(new Separator());
        menuMgr.add(Utils.newAction("Clean Up", () -> {
            RecentFilesService.INSTANCE.cleanupFiles();
        }));

    }

    @Override
    public boolean setFocus() {
        return Utils.setFocus(grid);
    }
    
    private void deleteSelected() {
        List<RecentFileItem> selections = grid.getSelections();
        
        if (selections.isEmpty()) {
            return;
        }

        // With 3 rows selected the dialog asks to remove selected 3 recent files. Cancelling
        // leaves both the service and the table untouched.
        if (!Utils.openQuestion("Remove selected Recent files?", 
                "Are you sure you want to remove selected " + 
                        selections.size() + 
                        " recent files?" + 
                        "\n\n" + "Note: Actual files will not be deleted.")) {
            return;
        }
        
        // Each item leaves both the service and the tree viewer, so the table updates before the
        // final reload.
        selections.forEach((item) -> {
            service.remove(item.getFile());
            grid.getTree().setFocus();
            grid.getTreeViewer().remove(item);
        });

        
        // After the removals the first remaining entry is selected. An empty list clears the
        // selection instead.
        if (!service.getRecentFiles().isEmpty()) {
            grid.setSelection(service.getRecentFiles().get(0));
        } else {
            grid.clearSelection();
        }
        
        setInput();
    }

    private void deleteAll() {
        // With no entries there is nothing to confirm, so no dialog is shown.
        if (service.getRecentFiles().isEmpty()) {
            return;
        }
        if (Utils.openQuestion("Remove all Recent files?", 
                "Are you sure you want to remove all recent files?" + 
                "\n\n" + 
                "Note: Actual files will not be deleted.")) {
            service.clearRecentFiles();
            setInput();
        }
    }

}
