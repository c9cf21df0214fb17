/*
 * Lists the built-in variables that VariablesService describes, with row search and a status line
 * in the toolbar. Selected rows can be sent to the text editor or copied to the clipboard as
 * ${name} placeholders, either from the context menu or by opening a row. The toolbar is built
 * first, because the status consumer writes to tb.
 */
package com.raldefen.renrotix.internal.variables;

import com.raldefen.common.core.model.Field;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class StandardVariablesWidget extends RfeFillingComposite {

  private Datatable<Field> grid;
  private RfeToolBar tb;

  public StandardVariablesWidget(Composite parent, int style) {
    super(parent, style);


    createToolbar(this);
    createGrid();
  }


  private void createGrid() {
    DatatableOptions<Field> options = new DatatableOptions<>();
    options.setTableId(getClass().getCanonicalName());
    options.setStatusConsumer(msg -> tb.setStatus(msg));
    options.setVirtual(false);
    options.setShowFilter(false);
    options.setPreserveSelectionOnNewInput(false);
    options.setRecordsPlural("Variables");
    options.setMenuHandler(mgr -> addMenuItems(mgr));
    // The open handler ignores its argument and sends the whole current selection.
    options.setOpenHandler(mgr -> sendToEditor());

    options.addColumn("Name", DatatableColType.text, 150, value -> value.getName());
    options.addColumn("Type", DatatableColType.text, 50, value -> value.getType().toString());
    options.addColumn("Description", DatatableColType.text, 150, value -> value.getDescription());

    grid = new Datatable<>(this, options);
    // Set once at construction. Nothing here reloads this list on later events.
    grid.setInput(VariablesService.instance.getStandardVariablesList());
  }

  private void addMenuItems(RfeMenuManager mgr) {
    mgr.add("Send to Editor", "icons2/copy.png;icons2/copy_dark.png", () -> sendToEditor());
    mgr.add("Copy as Var", "icons2/copy.png;icons2/copy_dark.png", () -> copyAsVars());
  }


  private void sendToEditor() {
    Utils.sendToTextEditor(getVarsString());
  }


  private void copyAsVars() {
    Utils.copyToClipboard(getVarsString());
  }


  /**
   * Unlike the custom tab, this keeps duplicates and uses names as they are. For example,
   * selecting rf.now and rf.today yields ${rf.now} ${rf.today}.
   */
  private String getVarsString() {
    return grid.getSelections().stream().map(item -> "${" + item.getName() + "}")
        .collect(Collectors.joining(" ")).trim();
  }


  private void createToolbar(Composite comp) {
    tb = new RfeToolBar(comp);

    tb.addSearchRows(val -> grid.setSearchRows(val));

    tb.separator();
    tb.addStatus();
  }
}
