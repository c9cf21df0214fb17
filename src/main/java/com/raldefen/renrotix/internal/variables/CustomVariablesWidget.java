/*
 * Shows an editable table of the user-defined variables held by VariablesService, under a toolbar
 * with a connection picker, row search and a status line. The selected connection decides which
 * per-connection value the Connection Value column shows and edits. Changing the connection, or
 * receiving a Vars_Refreshed event, reloads the table. Cell edits call service setters that only
 * save. Menu actions confirm or open a dialog, then call bulk service methods that save and
 * publish Vars_Refreshed, which reloads this table. createToolbar must run before createGrid,
 * because the grid reads cboConns and the status consumer writes to tb.
 */
package com.raldefen.renrotix.internal.variables;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.variables.model.Var;
import com.raldefen.renrotix.internal.variables.model.VarQuoteType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class CustomVariablesWidget extends RfeFillingComposite {

  private Datatable<Var> grid;
  private RfeToolBar tb;
  /**
   * Connection whose values the Connection Value column reads and writes. It may be null, and
   * getConnName then yields null.
   */
  private Connection conn;
  private ComboConns cboConns;
  private VariablesService varsService = VariablesService.instance;

  public CustomVariablesWidget(Composite parent, int style) {
    super(parent, style);


    createToolbar(this);
    createGrid();

    subs.subscribe(Events.Vars_Refreshed, e -> handleVarsRefreshed());
  }


  /**
   * Reads the picker again instead of reusing conn, so the table follows the picker's current
   * selection after any change made in the service.
   */
  private void handleVarsRefreshed() {
    handleConnectionChange(cboConns.getConnection());
  }


  private void createGrid() {
    DatatableOptions<Var> options = new DatatableOptions<>();
    options.setTableId(getClass().getCanonicalName());
    options.setStatusConsumer(msg -> tb.setStatus(msg));
    options.setVirtual(false);
    options.setShowFilter(false);
    options.setEditable(true);
    options.setPreserveSelectionOnNewInput(false);
    options.setRecordsPlural("Variables");
    options.setMenuHandler(mgr -> addMenuItems(mgr));
    options.setOpenHandler(mgr -> sendToEditor());

    // Edits go through VariablesService, so each change is written to the vars file at once. These
    // setters do not publish Vars_Refreshed, so a cell edit does not reload the grid.
    options
        .addColumn("Name", DatatableColType.text, 100, value -> value.getName())
        .setEditorValueSetter(
            (fld, val) -> VariablesService.instance.setName(fld, TypeUtils.toString(val)));

    DatatableCol<Var> colDefaultValue =
        options.addColumn("Default Value", DatatableColType.text, 100,
            value -> value.getDefaultValue());
    colDefaultValue
        .setEditorValueSetter(
            (fld, val) -> VariablesService.instance.setDefaultValue(fld, TypeUtils.toString(val)));
    colDefaultValue.setPicklistValuesProvider(t -> t.getValuesHistory());


    // The connection name is looked up on every render and edit, so the column always follows the
    // last handled connection change.
    DatatableCol<Var> colValue =
        options.addColumn("Connection Value", DatatableColType.text, 100,
            value -> value.getValue(getConnName()));
    colValue.setEditorValueSetter(
        (fld, val) -> VariablesService.instance.setValue(fld, getConnName(), TypeUtils.toString(val)));
    colValue.setPicklistValuesProvider(t -> t.getValuesHistory());

    // Any text that VarQuoteType.valueOf rejects, such as an empty or misspelled entry, falls back
    // to auto.
    options.addColumn("Quotes", DatatableColType.text, 50, value -> value.getQuoteType().name())
        .setEditorValueSetter((fld, val) -> {
            try {
              fld.setQuoteType(VarQuoteType.valueOf(TypeUtils.toString(val)));
            } catch (Exception e) {
              fld.setQuoteType(VarQuoteType.auto);
            }
        }).setPicklistValues(Dtils.listOf("auto","yes","no"));


    grid = new Datatable<>(this, options);
    // conn is captured before the first setInput, so the first render of the value column uses the
    // picker's initial selection.
    conn = cboConns.getConnection();
    refreshGridInput();
  }


  /**
   * Reloads every custom var from the service. Called on connection change and after
   * Vars_Refreshed.
   */
  private void refreshGridInput() {
    grid.setInput(VariablesService.instance.getCustomVars());
  }


  private String getConnName() {
    return conn == null ? null: conn.getName();
  }


  /**
   * The single-row check runs each time this handler builds the menu. It is needed because the
   * per-connection editor works on grid.getSelection() only.
   */
  private void addMenuItems(RfeMenuManager mgr) {
    mgr.add("Send to Editor", "icons2/copy.png;icons2/copy_dark.png", () -> sendToEditor());
    mgr.add("Copy as Var", "icons2/copy.png;icons2/copy_dark.png", () -> copyAsVars());
    mgr.separator();

    // Adds an empty Var. The service then publishes Vars_Refreshed, so the new blank row appears.
    mgr.add("New Var", () -> varsService.addCustomVar(new Var()));

    if(grid.getSelections().size() == 1) {
      mgr.add("Edit Multiple Connection Values", () -> editMultipleConnectionValues());
    }

    mgr.add("Add/Edit Default Values", () -> addUpdateMultiple(true));
    mgr.add("Add/Edit Connection Values", () -> addUpdateMultiple(false));

    mgr.add("Clear Connection Values", () -> clearConnectionValues());

    mgr.add("Delete", () -> deleteVars());
  }


  /**
   * After confirmation, sets the selected vars' value for the current connection to an empty
   * string. Variable resolution then falls back to each var's default value.
   */
  private void clearConnectionValues() {
    if (!grid.isSelected()) {
      Utils.setStatusError("Please select one or more variables and try again");
      return;
    }

    if (!Utils.openQuestion("Clear Connection Values?",
        "Are you sure you want to clear connection values of variables ["
            + grid.getSelections().stream().map(var -> var.getName())
                .collect(Collectors.joining(", "))
            + "]?")) {
      return;
    }

    varsService.clearConnectionValue(getConnName(), grid.getSelections());
  }


  /**
   * Builds one name=value line per connection, sorted by name, with empty text for unset values.
   * For example, a var set only on Dev gives Dev=x and Prod=. editConnectionValues parses the
   * edited text back, splitting each line at its first '='.
   */
  private void editMultipleConnectionValues() {
    Var var = grid.getSelection();
    List<String> values = new ArrayList<>();

    Dtils.listOf(ConnectionService.INSTANCE.getConnections()).stream()
        .sorted(TypeUtils.compare(v -> v.getName()))
        .forEach(conn -> values
            .add(conn.getName() + "=" + Dtils.emptyIfNull(var.getValue(conn.getName()))));
    var dialog = new LongTextDialog(Utils.getMainShell(),
        "Edit Var [" + var.getName() + "] Connection Values",
        "Edit connection values for above variable and click Ok.",
        Dtils.join(values, "\n"), false);
    if (!Utils.isOk(dialog.open())) {
      return;
    }

    VariablesService.instance.editConnectionValues(var, dialog.getText());
  }


  /**
   * The service deletes by name, so any other var that shares a selected var's name is removed as
   * well.
   */
  private void deleteVars() {
    List<Var> vars = grid.getSelections();
    if (vars.isEmpty()) {
      Utils.setStatusError("Please select one or more Vars and try again!");
      return;
    }

    if (!Utils.openQuestion("Delete Vars?",
        "Are you sure you want to delete [" + Dtils.toCsv(Dtils.map(vars, Var::getName)) + "] vars?")) {
      return;
    }

    VariablesService.instance.deleteVars(vars);
  }


  /**
   * defaultValue chooses whether the dialog lists and writes default values or the current
   * connection's values. Vars with blank names are left out of the text. A line whose name matches
   * no existing var creates a new var.
   */
  private void addUpdateMultiple(boolean defaultValue) {
    String varsString = VariablesService.instance.getCustomVars().stream()
        .filter(var -> Dtils.isNotBlank(var.getName()))
        .map(var -> var.getName() + "=" + Dtils.emptyIfNull(
            defaultValue ? var.getDefaultValue() : var.getValue(getConnName())))
        .collect(Collectors.joining("\n"));

    LongTextDialog dialog = new LongTextDialog(Utils.getMainShell(), "Edit Vars",
        "Add/Update vars in name=value format and click Ok.", varsString, false);

    if (!Utils.isOk(dialog.open())) {
      return;
    }

    VariablesService.instance.addUpdateMultiple(dialog.getText(), getConnName(), defaultValue);
  }


  private void sendToEditor() {
    Utils.sendToTextEditor(getVarsString());
  }


  private void copyAsVars() {
    Utils.copyToClipboard(getVarsString());
  }


  /**
   * Builds placeholders such as ${a} ${b} from the selection and drops duplicates. A null name
   * gives ${}.
   */
  private String getVarsString() {
    return grid.getSelections().stream()
        .map(item -> "${" + Dtils.emptyIfNull(item.getName()) + "}")
        .distinct()
        .collect(Collectors.joining(" ")).trim();
  }


  /**
   * The search callback reads grid only when it fires, which is why it can be registered before
   * createGrid assigns grid.
   */
  private void createToolbar(Composite comp) {
    tb = new RfeToolBar(comp);

    cboConns = new ComboConns(tb).setConnectionChangeCallback(this::handleConnectionChange);
    tb.addControl(cboConns, 150);

    tb.addSearchRows(val -> grid.setSearchRows(val));

    tb.separator();
    tb.addStatus();
  }


  /**
   * Stores the connection for getConnName before reloading, so the rows render with the new
   * connection's values.
   */
  private void handleConnectionChange(Connection conn) {
    this.conn = conn;
    refreshGridInput();
  }


  @Override
  public boolean setFocus() {
    return grid.setFocus();
  }
}
