/*
 * Data Accounts view: a toolbar over a grid of accounts, with actions to create Google accounts,
 * edit the single selected account and delete selected ones through DataAccountsService. Each
 * change goes to the service, which saves, and refreshInput then reloads the grid from the
 * service. Without a paid license only an error message is shown and neither toolbar nor grid is
 * built.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DataAccountsWidget extends RfeMarginComposite {
    private RfeToolBar tb;
    private DatatableGrid<DataAccount> grid;
    private DataAccountsService dsService = DataAccountsService.instance;

    public DataAccountsWidget(Composite parent, int style) {
        super(parent, style);

        // The early return leaves tb and grid null and skips the rest of the setup.
        if (!LicenseLimits.instance.isPaid()) {
            new ErrorText(this, "Data Accounts feature is available in Essential+ editions");
            return;
        }

        // Toolbar first: the grid's status consumer writes to tb, while the toolbar's search
        // callback reads grid only when invoked, after both exist.
        createToolBar(this);
        createGrid(this);
        refreshInput();
    }

    private void createGrid(DataAccountsWidget parent) {
        DatatableOptions<DataAccount> options = new DatatableOptions<>();
        options.setTableId(getClass().getCanonicalName());
        options.setStatusConsumer(msg -> tb.setStatus(msg));
        options.setVirtual(false);
        options.setShowFilter(false);
        options.setEditable(false);
        // Selection is dropped when refreshInput supplies a new list.
        options.setPreserveSelectionOnNewInput(false);

        options.setRecordsPlural("Data Accounts");
        options.setMenuHandler(mgr -> addMenuItems(mgr));
        // Opening a row runs edit, which needs exactly one selection.
        options.setOpenHandler(mgr -> edit());

        options.addColumn("Name", DatatableColType.text, 150, (value) -> value.getName());
        options.addColumn("Type", DatatableColType.text, 100, (value) -> value.getType());
        options.addColumn("Username", DatatableColType.text, 200, (value) -> value.getUsername());
        options.addColumn("Details", DatatableColType.text, 250, (value) -> value.getDetails());
        options.addColumn("Created", DatatableColType.datetime, 150, (value) -> value.getCreatedAt());
        options.addColumn("Updated", DatatableColType.datetime, 150, (value) -> value.getUpdatedAt());

        grid = new DatatableGrid<>(parent, options);
    }

    /**
     * The context menu follows the current selection: New always, Edit only with exactly one row,
     * Delete with one or more.
     */
    private void addMenuItems(RfeMenuManager mgr) {
        mgr.addMenu("New", this::addNewMenuItems);
        if (grid.isOneSelected()) {
            mgr.add("Edit", () -> edit());

        }
        if (grid.isSelected()) {
            mgr.add("Delete", this::delete);
        }
    }

    private void addNewMenuItems(RfeMenuManager mgr) {
        mgr.add("Google Account", () -> newGoogleAccount());
    }

    private void createToolBar(DataAccountsWidget parent) {
        tb = new RfeToolBar(parent);
        // The search text is handed to the grid's setSearchRows.
        tb.addSearchRows((val) -> grid.setSearchRows(val));
        tb.separator();
        tb.addMenu("New",
                "icons2/createNewProject.png;icons2/createNewProject_dark.png", (mgr) -> addNewMenuItems(mgr));
        tb.buttonEdit(this::edit);
        tb.buttonDelete(this::delete);
        tb.separator();
        tb.addStatus();
    }

    private void delete() {
        if (!grid.isSelected()) {
            tb.setStatusError("Please select one or more items and try again");
            return;
        }

        // Names joined for the prompt, e.g. selections "A" and "B" give "A, B".
        String names = grid.getSelections().stream().map((it) -> it.getName()).collect(Collectors.joining(", "));
        if (!Utils.openQuestion("Delete Data Accounts?",
                "Are you sure you want to delete data accounts [" + names + "]?")) return;

        // Reached only when the user confirms; the service removes and saves, then the grid
        // reloads.
        dsService.delete(grid.getSelections());
        refreshInput();
    }

    private void edit() {
        if (!grid.isOneSelected()) {
            tb.setStatusError("Please select an item and try again");
            return;
        }

        // The dialog is seeded with the selected account, while newGoogleAccount passes null.
        GoogleAccountDialog dialog = new GoogleAccountDialog(Utils.getMainShell(), grid.getSelection());
        if (!Utils.isOk(dialog.open())) return;

        // A cancelled dialog changes nothing; on OK the service stamps and saves the dialog's
        // account.
        dsService.update(dialog.getDataSource());
        refreshInput();
    }

    private void newGoogleAccount() {
        GoogleAccountDialog dialog = new GoogleAccountDialog(Utils.getMainShell(), null);
        if (!Utils.isOk(dialog.open())) return;
        dsService.add(dialog.getDataSource());
        refreshInput();
    }

    private void newDatabaseAccount() {
        // Same flow as newGoogleAccount, but with DatabaseAccountDialog and its getDataAccount
        // result.
        DatabaseAccountDialog dialog = new DatabaseAccountDialog(Utils.getMainShell());
        if (!Utils.isOk(dialog.open())) return;
        dsService.add(dialog.getDataAccount());
        refreshInput();
    }

    public void refreshInput() {
        // Reads the service's cached list, so the grid shows the in-memory state after each save.
        grid.setInput(dsService.getDataAccounts());
    }
}
