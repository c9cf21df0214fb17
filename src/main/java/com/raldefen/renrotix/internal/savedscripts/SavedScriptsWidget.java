/*
 * Builds a saved-scripts panel with a folder tree beside a table and a code preview below it.
 * Scripts come from the shared SavedScriptsService. refreshItems filters them by the widget's
 * script type and the folder picked in the tree, then fills the table and selects the first match.
 * Selecting a row shows its text in the preview. Toolbar and context-menu actions create, edit,
 * clone, delete, move, export, import or execute scripts against connections. A Scripts_Updated
 * subscription reloads the list on the UI thread and is dropped on disposal.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SavedScriptsWidget extends RfeMarginComposite {

    /**
     * Shared singleton, so scripts changed by other views show up here after the next reload.
     */
    private SavedScriptsService service = SavedScriptsService.INSTANCE;

    private ScriptType type;
    private EventSubscriptions subs = new EventSubscriptions();
    private DatatableGrid<SavedScript> grid;
    private CodeViewer previewViewer;
    private RfeToolBar tb;
    private SavedScriptsTree tree;
    /**
     * Set only by tree clicks; null until the first click, which refreshItems treats like blank
     * and so shows every folder.
     */
    private String selectedFolder;
    /**
     * Recorded by setNewInput; refreshItems filters on the constructor's type, not on this field.
     */
    private ScriptType selectedType;

    public SavedScriptsWidget(Composite parent, ScriptType type, Consumer<SavedScript> selectionCallback) {
        super(parent, SWT.NONE);
        // A parent's disposal releases this widget without calling dispose(); this listener still runs.
        addDisposeListener(e -> subs.unsubscribe());
        this.type = type;

        // On a free license the widget holds only this message: grid, tree, toolbar and preview
        // stay null and no event subscription is made.
        if (LicenseLimits.instance.isFree()) {
            new ErrorText(this, "Saved Scripts feature is available in Essential+ editions");
            return;
        }

        SashForm sashForm = new RfeSash(this, SWT.NONE);
        sashForm.setOrientation(SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createGrid(sashForm);

        previewViewer = new CodeViewer(sashForm, true, false);

        // Of 378 parts, the grid area gets 255 (about two thirds of the height) and the preview
        // gets the rest.
        sashForm.setWeights(new int[] { 255, 123 });

        // Must follow createGrid and the preview, since refreshItems fills the grid and selects
        // its first row straight away.
        setNewInput(type);

        subs.subscribe(Events.Scripts_Updated, event -> handleHistoryUpdate());
    }

    /**
     * Toolbar lambdas use grid before it is assigned at the end of this method; that works because
     * they run only on user action, after construction.
     */
    private void createGrid(SashForm sashForm) {
        RfeSash sash = new RfeSash(sashForm, SWT.HORIZONTAL);
        createTree(sash);

        Composite comp = new RfeFillingComposite(sash);

        createToolbar(comp);

        DatatableOptions<SavedScript> options = new DatatableOptions<>();
        options.setTableId(this.getClass().getCanonicalName() + ".v1");

        options.setShowFilter(false);

        options.setMenuHandler(this::addMenuItems);
        // With several rows selected, opening edits only the first one.
        options.setOpenHandler(items -> service.edit(items.get(0)));

        options.setSelectionHandler(this::handleTrackingSelection);

        options.setRecordsPlural("Saved Scripts");

        options.setStatusConsumer(msg -> tb.setStatus(msg));

        options.setCopyOtherMenuManager(mgr -> {
            // Copy to Editor is offered only when exactly one row is selected, because it copies
            // that row's type and text.
            if (grid.getSelections().size() == 1) {
                mgr.add("Copy to Editor", () -> ExecutionUtils.insertScriptIntoEditor(null, grid.getSelection().getType(),
                        grid.getSelection().getText()));
            }
        });

        options.addColumn("Name", DatatableColType.text, 150, value -> value.getName(), v -> {
            return UIResources.getImage("icons2/ConcurrencyDiagram.png;icons2/ConcurrencyDiagram_dark.png");
        });

        options.addColumn("Type", DatatableColType.text, 75, value -> value.getType().getLabel());

        options.addColumn("Connections", DatatableColType.text, 150,
                value -> Dtils.toSpacedCsv(Dtils.initList(value.getConnections())));

        options.addColumn("Folder", DatatableColType.text, 150, value -> value.getFolder());

        options.addColumn("Object", DatatableColType.text, 150, value -> value.getSobject());

        options.addColumn("Text", DatatableColType.text, 500, value -> value.getText());

        grid = new DatatableGrid<>(comp, options);

        sash.setSizes(20, 80);
    }

    private void createTree(RfeSash sash) {
        // The tree reports folder clicks to handlerFolderChange, which refilters the grid.
        tree = new SavedScriptsTree(sash, this::handlerFolderChange);
    }

    private void createToolbar(Composite comp) {
        tb = new RfeToolBar(comp);
        tb.addSearchRows(val -> grid.setSearchRows(val));

        tb.separator();

        tb.addMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", mgr -> addExecuteOptions(mgr));

        tb.separator();

        tb.addMenu("New", "icons2/createNewProject.png;icons2/createNewProject_dark.png", () -> newSavedScript(), mgr -> {
            mgr.add("New", "icons2/createNewProject.png;icons2/createNewProject_dark.png", () -> newSavedScript());
            mgr.add("New (Multiple)", "icons2/createNewProject.png;icons2/createNewProject_dark.png", () -> newMultiple());
        });

        tb.buttonEdit("Edit", "Edit selected Saved Script", () -> edit());

        tb.buttonClone("Clone", "Duplicated selected Saved Scripts", () -> duplicate());

        tb.buttonDelete("Delete", "Delete selected Saved Scripts", () -> delete());

        tb.addMenu("Tools", null, mgr -> {
            mgr.add("Export Scripts", () -> exportScripts());
            mgr.add("Import Scripts", () -> importScripts());
        });

        tb.separator();

        tb.addStatus();
    }

    private void exportScripts() {
        String filePath = Utils.openFileSaveDialog("renrotix-savedscripts.json", "json");
        // A blank path ends the export before anything is written or shown.
        if (Dtils.isBlank(filePath)) {
            return;
        }

        service.exportScripts(filePath);

        ActionsManager.instance.showFileGeneratedDialog(new File(filePath), "Saved Scripts Exported",
                "Saved Scripts have been exported to file at " + new File(filePath).getAbsolutePath());
    }

    private void importScripts() {
        // Only an OK result reloads; setNewInput(null) then refilters with the current type and
        // folder.
        if (Utils.isOk(new SavedScriptsImportDialog(Utils.getMainShell()).open())) {
            setNewInput(null);
        }
    }

    private void newMultiple() {
        new SavedScriptsMultipleNewDialog(Utils.getMainShell()).open();
    }

    private void delete() {
        if (!grid.isSelected()) {
            tb.setStatusError("Please select one or more Saved Scripts and try again.");
            return;
        }

        if (!Utils.openQuestion("Deleted Saved Scripts?",
                "Are you sure you want to delete selected " + grid.getSelections().size() + " Saved Script?")) {
            return;
        }

        // After each removal the grid selects and previews the service's first remaining script,
        // or clears both when none remain.
        for (SavedScript script : grid.getSelections()) {

            service.remove(script.getId());
            if (!service.getSavedScripts().isEmpty()) {
                grid.setSelection(service.getSavedScripts().get(0));
                showScript(service.getSavedScripts().get(0));
            } else {
                grid.clearSelection();
                showScript(null);
            }
        }

        // Deleted rows disappear only once the grid refreshes after the loop.
        grid.refresh();
    }

    private void edit() {
        if (!grid.isSelected()) {
            tb.setStatusError("Please select a Saved Script and try again.");
            return;
        }
        // Editing needs exactly one row; two or more selected gives this error.
        if (grid.getSelections().size() != 1) {
            tb.setStatusError("Please select one Saved Script and try again.");
            return;
        }

        service.edit(grid.getSelection());
    }

    private void handleTrackingSelection(List<SavedScript> items) {
        // The items argument is ignored; the preview always follows grid.getSelection().
        showScript(grid.getSelection());
    }

    private void showScript(SavedScript item) {
        if (item == null) {
            previewViewer.setText(null);
        } else {
            previewViewer.setText(item.getType().getCodeLanguage(), item.getText());
        }
    }

    @Override
    public void dispose() {
        subs.unsubscribe();
        super.dispose();
    }

    private void addMenuItems(RfeMenuManager mgr) {
        mgr.add("New", () -> newSavedScript());
        mgr.add("New (Multiple)", () -> newMultiple());

        SavedScript selection = grid.getSelection();
        // Clone, Edit and Delete appear only when something is selected.
        if (selection != null) {
            mgr.add("Clone", () -> duplicate());
            mgr.add("Edit", () -> edit());
            mgr.add("Delete", () -> delete());
        }

        mgr.add(new Separator());

        if (grid.getSelections().size() == 1) {
            addExecuteOptions(mgr.addMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png"));
        }

        mgr.separator();

        mgr.add("Move to Folder", () -> moveToFolder());
    }

    private void moveToFolder() {
        String folder = Utils.openInput("Enter Folder", "Enter the folder name");
        // Null means the input dialog was dismissed; an empty string goes on and is turned into
        // null, clearing the folder.
        if (folder == null) {
            return;
        }

        service.moveToFolder(Dtils.nullIfEmpty(folder), grid.getSelections());

        grid.refresh();

        // Other subscribers are notified, and this widget's own handleHistoryUpdate reloads its
        // list too.
        EventService.instance.publish(Events.Scripts_Updated);
    }

    private void addExecuteOptions(RfeMenuManager mgr) {
        // Which connections are listed depends only on the first selection, but the chosen
        // connection runs all selected scripts.
        SavedScript selection = grid.getSelection();
        if (selection == null) {
            return;
        }

        List<SavedScript> selections = grid.getSelections();

        List<String> lowercasedConns = Utils.toLowerCase(selection.getConnections());

        ConnectionService.INSTANCE.sortConnections().forEach(conn -> {
            // An empty connection list allows every connection; otherwise names match
            // case-insensitively, e.g. a script listing "Prod" is offered on a connection named
            // "PROD".
            if (lowercasedConns.isEmpty() || lowercasedConns.contains(conn.getName().toLowerCase())) {
                mgr.add(conn.getName(), () -> ActionsManager.instance.executeSavedScripts(conn, selections));
            }
        });
    }

    private void duplicate() {
        if (!grid.isSelected()) {
            tb.setStatusError("Please select a Saved Script and try again.");
            return;
        }

        // Each selected script is cloned by the service; nothing here changes the grid directly.
        grid.getSelections().forEach(sel -> service.duplicate(sel));
    }

    private SavedScript newSavedScript() {
        // New scripts go into the folder currently selected in the tree.
        return service.addNew(null, tree.getFolder());
    }

    private void setNewInput(ScriptType type) {
        selectedType = type;

        refreshItems();
    }

    private void refreshItems() {
        List<SavedScript> newList = service.getSavedScripts().stream()
                .filter(item -> isItemFiltered(item))
                .collect(Collectors.toList());
        grid.setInput(newList);
        // Selects the first filtered script, or null when the filtered list is empty.
        grid.setSelection(Dtils.firstOrNull(newList));
    }

    private void handleHistoryUpdate() {
        // The event may arrive off the UI thread, so the reload runs through Utils.syncExec, and
        // the disposed check skips it once the grid is gone.
        Utils.syncExec(() -> {
            if (Utils.isDisposed(grid)) {
                return;
            }
            // Passes the constructor's type again, replacing the null that importScripts stores in
            // selectedType.
            setNewInput(type);
        });
    }

    @Override
    public boolean setFocus() {
        Utils.setFocus(grid);
        return true;
    }

    private void handlerFolderChange(String folder) {
        // The null folder of the "<blank>" node becomes "<blank>", the same marker isItemFiltered
        // gives scripts with no folder. The All root's blank folder stays blank.
        selectedFolder = folder == null ? "<blank>" : folder;
        refreshItems();
    }

    // true when the item matches the widget's script type and the selected folder
    private boolean isItemFiltered(SavedScript item) {
        // A null widget type accepts scripts of every type.
        if (type != null && !item.getType().equals(type)) {
            return false;
        }

        // A blank selection shows every folder. Otherwise names compare
        // case-insensitively, and a script with no folder matches "<blank>".
        if (!Dtils.isBlank(selectedFolder)
                && !Dtils.equalsIgnoreCase(Dtils.firstNotBlank(item.getFolder(), "<blank>"), selectedFolder)) {
            return false;
        }

        return true;
    }

}
