/*
 * Builds an SWT panel where the user picks a schema describe profile and a connection, runs a
 * describe in the background, views the results in tabbed grids and exports them to Excel or a
 * Google sheet. The constructor lays out the toolbar, a read-only status line and a placeholder
 * composite. refresh clears that composite and runs the service's describe through the Refresher,
 * then setInput rebuilds the tabs on the UI thread. createTabs and setInput both check the same
 * profile output flags, so a grid field is assigned and filled only when its flag is set. The last
 * describe result stays in a field and both export paths read it.
 */
package com.raldefen.renrotix.internal.schemadescribe;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeComboViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeField;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeFields;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeResult;
import com.raldefen.renrotix.internal.schemadescribe.model.DescribeResultItem;
import com.raldefen.renrotix.internal.schemadescribe.model.ExportData;
import com.raldefen.renrotix.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Schema describe Editor panel
 */
public class SchemaDescribeWidget extends RfeMarginComposite {

  /**
   * Seeds the toolbar's connection picker and supplies the session username for export file names;
   * refresh reads the connection from the picker instead.
   */
  private Connection conn;
  private RfeToolBar tb;
  private SchemaDescribeService service = SchemaDescribeService.instance;
  private Refresher refresher = new Refresher();

  private RfeComboViewer<SchemaDescribeProfile> cboProfiles;
  /**
   * Null until the first describe finishes; it is written inside the background job and read on
   * the UI thread in setInput and the export methods.
   */
  private DescribeResult result;
  private Text txtStatus;
  private ComboConns conns;
  private DatatableGrid<DescribeResultItem> objectsGrid;
  private DatatableGrid<DescribeResultItem> fieldsGrid;
  private DatatableGrid<DescribeResultItem> pvGrid;
  private DatatableGrid<DescribeResultItem> pvByRtGrid;
  private DatatableGrid<DescribeResultItem> rtGrid;
  /**
   * Container whose children are disposed and rebuilt on every describe; it first holds only the
   * placeholder text.
   */
  private RfeMarginComposite comp;

  /**
   * Case-insensitive map handed to every describe call; the same instance is reused, so whatever
   * the service stores in it carries over between describes.
   */
  private Map<String, Boolean> refreshState = Dtils.newMapIgnoreCase();
  private DatatableGrid<DescribeResultItem> valRulesGrid;

  public SchemaDescribeWidget(Composite parent, Connection conn) {
    super(parent);

    this.conn = conn;

    createToolbar();
    createProfileStatus();

    comp = new RfeMarginComposite(this);
    new DisplayText(comp, "Please select a config and click on Describe to describe the schema matching the config");

    // Must run after createToolbar and createProfileStatus, because it reads cboProfiles and
    // writes txtStatus.
    updateInfo();

  }

  private void clearTabs() {
    // Clear widgets of other tabs
    Utils.disposeChildren(comp);
    // Forces pending paints so the emptied area is redrawn at once rather than showing stale
    // grids.
    comp.update();
  }

  private void createTabs() {
    RfeTabFolder tabs = new RfeTabFolder(comp);

    // Holds the label of the first tab added, which becomes the selected tab; e.g. with
    // outputObjects false and outputFields true it ends as "Fields". If no flag is set, it stays
    // null and is passed as is.
    String tab = null;

    if (result.profile.outputObjects) {
      tabs.addTab("Objects", "icons2/object_scala.png", createObjectsGrid(tabs));
      tab = "Objects";
    }

    if (result.profile.outputFields) {
      tabs.addTab("Fields", "icons2/codeAssistantField.png", createFieldsGrid(tabs));
      if (tab == null)
        tab = "Fields";
    }
    
    if (result.profile.outputPicklistValues) {
      tabs.addTab("Picklist Values", "icons2/testNotRan.png", createPvGrid(tabs));
      if (tab == null)
        tab = "Picklist Values";
    }

    if (result.profile.outputPvByRecordTypes) {
      tabs.addTab("Picklist Values by Record Types", "icons2/testNotRan.png", createPvByRtGrid(tabs));
      if (tab == null)
        tab = "Picklist Values by Record Types";
    }

    if (result.profile.outputRecordTypes) {
      tabs.addTab("Record Types", "icons2/stream_debugger.png", createRtGrid(tabs));
      if (tab == null)
        tab = "Record Types";
    }

    if (result.profile.outputValRules) {
      tabs.addTab("Validation Rules", "icons2/checkConstraint.png", createValRulesGrid(tabs));
      if (tab == null)
        tab = "Validation Rules";
    }

    tabs.setSelection(tab);
    tabs.setLayoutData(Utils.newGridDataFilling());

  }

  private RfeFillingComposite createObjectsGrid(RfeTabFolder tabs) {
    RfeFillingComposite comp = new RfeFillingComposite(tabs);
    objectsGrid = createGrid(comp, "Objects", DescribeFields.objectFields);

    return comp;
  }

  private RfeFillingComposite createFieldsGrid(RfeTabFolder tabs) {
    RfeFillingComposite comp = new RfeFillingComposite(tabs);
    fieldsGrid = createGrid(comp, "Fields", DescribeFields.fieldFields);

    return comp;
  }

  private RfeFillingComposite createPvGrid(RfeTabFolder tabs) {
    RfeFillingComposite comp = new RfeFillingComposite(tabs);
    pvGrid = createGrid(comp, "Picklist Values", DescribeFields.pvFields);

    return comp;
  }

  private RfeFillingComposite createPvByRtGrid(RfeTabFolder tabs) {
    RfeFillingComposite comp = new RfeFillingComposite(tabs);
    pvByRtGrid = createGrid(comp, "Picklist Values by Record Type", DescribeFields.pvByRtFields);

    return comp;
  }

  private RfeFillingComposite createRtGrid(RfeTabFolder tabs) {
    RfeFillingComposite comp = new RfeFillingComposite(tabs);
    rtGrid = createGrid(comp, "Record Types", DescribeFields.rtFields);

    return comp;
  }

  private RfeFillingComposite createValRulesGrid(RfeTabFolder tabs) {
    RfeFillingComposite comp = new RfeFillingComposite(tabs);
    valRulesGrid = createGrid(comp, "Validation Rules", DescribeFields.valRulesFields);

    return comp;
  }

  /**
   * Each grid gets its own toolbar for row and column search and a status line. The table id joins
   * the class name and the label, e.g. "...SchemaDescribeWidget.Fields", so each tab has a
   * distinct id.
   */
  private DatatableGrid<DescribeResultItem> createGrid(RfeFillingComposite comp, String label, List<DescribeField> fields) {
    RfeToolBar tb = new RfeToolBar(comp);

    DatatableOptions<DescribeResultItem> options = new DatatableOptions<>();
    options.setShowFilter(false);
    // Sends this grid's status text to its own tab toolbar, not to the main toolbar.
    options.setStatusConsumer(val -> tb.setStatus(val));
    options.setTableId(getClass().getCanonicalName() + "." + label);
    options.setRecordsPlural(label);
    
    for (DescribeField fld : fields) {
      // Every column is 150 wide and reads the value stored under the field's name in the row
      // item.
      options.addColumn(fld.label, fld.type, 150, v -> v.get(fld.name));
    }
    
    DatatableGrid<DescribeResultItem> grid = new DatatableGrid<>(comp, options);

    // The grid must exist before these listeners are added, since they forward search text to it.
    tb.addSearchRows(val -> grid.setSearchRows(val));
    tb.addSearchCols(val -> grid.setSearchCols(val));

    tb.addStatus();

    return grid;
  }

  private void createProfileStatus() {
    txtStatus = new Text(this, SWT.READ_ONLY);
    txtStatus.setBackground(UIResources.getColorWidgetBg());
    txtStatus.setForeground(UIResources.getColorTextFg());

    txtStatus.setText("");
    txtStatus.update();
    txtStatus.setLayoutData(Utils.newGridDataFillingHorizontal());
  }

  private void createToolbar() {
    tb = new RfeToolBar(this);

    tb.buttonManage(null, "Manage Describe Configs", this::manageProfiles);

    // The selection listener only refreshes the status line; a describe starts only from the
    // Describe menu.
    cboProfiles = new RfeComboViewer<>(tb, getProfilesToSet(), null);
    cboProfiles.setSelectionListener(profile -> {
      updateInfo();
      return true;
    });
    tb.addControl(cboProfiles.getControl(), 150);

    conns = tb.addConnections(conn);

    // Both entries call refresh; only the second passes force as true, which goes straight to
    // service.describe.
    tb.addMenu("Describe", "icons2/Execute.png;icons2/Execute_dark.png", () -> refresh(false), mgr -> {
      mgr.add("Describe", () -> refresh(false));
      mgr.add("Refresh from Server and Describe", () -> refresh(true));
    });

    tb.addMenu("Export", "icons2/export.png;icons2/export_dark.png", mgr -> {
      // The submenu has one entry per Google account from DataAccountsService, and each entry
      // exports with that account.
      mgr.addMenu("Export to Gsheet", cmgr -> DataAccountsService.instance.getGoogleAccounts().forEach(da -> cmgr.add(da.getName(), () -> exportToGsheet(da)) ));
      mgr.add("Export to Excel", () -> exportToExcel());
    });

    tb.separator();

    tb.addStatus();
  }

  /**
   * Stops quietly when the file dialog returns a blank path; when no describe has run yet,
   * prepareExportData sets the error and this stops too. The suggested file name uses the session
   * username. The file is written in a background job, and the result dialog goes back to the UI
   * thread through syncExec.
   */
  private void exportToExcel() {
    ExportData data = prepareExportData();
    if (data == null)
      return;

    String file = Utils.openFileSaveDialog("schema-describe-" + conn.getSession().getUsername() + ".xlsx", "xlsx");

    if (Dtils.isBlank(file))
      return;
    
    File outputFile = getOutputFile(file, conn.getSession().getUsername());
    if (outputFile == null) {
      return;
    }

    Utils.runInJob("Exporting to Excel...", (monitor) ->  {
       service.exportToExcel(outputFile, data);

       Utils.syncExec(() -> ActionsManager.instance.showFileGeneratedDialog(outputFile, "Schema Describe Excel File", "Schema Describe Excel file has been created. Output file is available at " + outputFile.getAbsolutePath() ));
    });
  }

  /**
   * For a directory it returns a fixed name inside it, "schema-report-<email>.xlsx". Otherwise
   * ".xlsx" is appended unless already present in any case ("out" becomes "out.xlsx", "A.XLSX" is
   * kept). An existing file is deleted, and missing parent directories are created; if creation
   * fails, a RuntimeException is thrown.
   */
  private File getOutputFile(String file, String email) {
    if (Dtils.isValidDir(file)) {
      return new File(file, "schema-report-" + email + ".xlsx");
    }
    
    if (!file.toLowerCase().endsWith(".xlsx")) {
      file += ".xlsx";
    }
    
    File output = new File(file);
    
    if (output.exists()) 
      Utils.deleteFile(output);
    
    if (output.getParentFile() != null && !output.getParentFile().exists()) {
      boolean mkdirs = output.getParentFile().mkdirs();
      if (!mkdirs)
        throw new RuntimeException("Could not create directory to save file " + output.getAbsolutePath());
    }

    return output;
  }
  
  /**
   * The service returns the sheet URL, which is then shown in a dialog on the UI thread.
   */
  private void exportToGsheet(DataAccount da) {
    ExportData data = prepareExportData();
    if (data == null)
      return;

    Utils.runInJob("Exporting to Gsheet...", (monitor) ->  {
      String url = service.exportToGsheet(da, data);

      Utils.syncExec(() -> ActionsManager.instance.showUrlGeneratedDialog(url, "Schema Describe Gsheet", "Schema Describe Gsheet has been created. Output url is " + url ));
    });

  }

  /**
   * Returns null and shows a toolbar error when no describe has completed; otherwise the service
   * builds the export data from the last result.
   */
  private ExportData prepareExportData() {
    if (result == null) {
      tb.setStatusError("Please select Describe Config and try again");
      return null;
    }
    
    return service.prepareExportData(result);
    
  }

  /**
   * Shows "Config - " plus the profile info, or an empty line when nothing is selected.
   */
  private void updateInfo() {
    SchemaDescribeProfile profile = cboProfiles.getItem();
    
    txtStatus.setText(profile == null ? "" : "Config - " + profile.getInfo());
  }

  private List<SchemaDescribeProfile> getProfilesToSet() {
    return Dtils.listOf(service.getProfiles());
  }

  /**
   * Rejects a missing selection or a profile named "-". The connection is read from the picker
   * before the job starts, and the old tabs are cleared so stale grids vanish while the describe
   * runs.
   */
  private void refresh(boolean force) {
    SchemaDescribeProfile profile = cboProfiles.getItem();
    if (profile == null || "-".equals(profile.name)) {
      tb.setStatusError("Please select a Describe Config. If there are none, create one.");
      return;
    }

    Connection conn = conns.getConnectedConnection();
    
    clearTabs();
    
    refresher.runInExecutingWidget(this, "Analyzing...", (monitor) ->  {
      result = service.describe(conn, profile, refreshState, force, monitor);
      // setInput touches widgets, so it is handed back to the UI thread.
      Utils.syncExec(() -> setInput());
    });

  }

  /**
   * Tabs are rebuilt from result.profile, the profile used for this describe, not the current
   * combo selection. Each setInput call is guarded by the same flag as its tab in createTabs,
   * because grids for disabled outputs are not created for this result.
   */
  private void setInput() {
    clearTabs();
    createTabs();
    
    if (result.profile.outputObjects) {
      objectsGrid.setInput(result.objects);
    }
    
    if (result.profile.outputFields) {
      fieldsGrid.setInput(result.fields);
    }

    if (result.profile.outputPicklistValues) {
      pvGrid.setInput(result.picklistValues);
    }

    if (result.profile.outputPvByRecordTypes) {
      pvByRtGrid.setInput(result.pvsByRecordTypes);
    }

    if (result.profile.outputRecordTypes) {
      rtGrid.setInput(result.recordTypes);
    }

    if (result.profile.outputValRules) {
      valRulesGrid.setInput(result.valRules);
    }

  }

  /**
   * After open returns, the combo is reloaded from the service and the status line refreshed, so
   * profile changes made in the dialog appear.
   */
  private void manageProfiles() {
    new ManageSchemaDescribeProfilesDialog(Utils.getMainShell()).open();
    
    cboProfiles.setItems(getProfilesToSet());
    
    updateInfo();
  }

}
