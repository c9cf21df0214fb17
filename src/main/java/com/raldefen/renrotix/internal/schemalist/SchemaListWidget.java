/*
 * Shows an HTML report of the chosen objects in an embedded browser tied to one connection.
 * Picking objects or pressing refresh runs generateObjectDetailsReport inside
 * Utils.runInExecutingWidget. That method fetches each object's details, renders a Pebble template
 * into a temp HTML file, and then points the browser at the file on the UI thread. The save button
 * copies the temp file to a chosen path and opens it, but only after a report has been generated.
 */
package com.raldefen.renrotix.internal.schemalist;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeBrowser;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.schemareport.model.SchemaReportHtmlOverview;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Composite;

public class SchemaListWidget extends ConnectionColorComposite {
  private Connection conn;
  private RfeToolBar tb;
  private List<SobjectSummary> objects = new ArrayList<>();
  private RfeBrowser browser;
  private File htmlFile;
  /**
   * Becomes true only after a report has been written, and saveReport refuses to run until then.
   */
  private boolean generated;

  public SchemaListWidget(Composite parent, Connection conn) {
    super(parent, conn);
    this.conn = conn;
    // One temp file per widget, overwritten on each refresh and used as the source when saving.
    this.htmlFile = WorkspaceManager.INSTANCE.createTempFile("objectsfields-report", ".html");
    createToolBar(this);
    createBrowser(this);
  }

  private void createBrowser(Composite parent) {
    browser = new RfeBrowser(parent, false);
  }

  private void createToolBar(Composite parent) {
    tb = new RfeToolBar(parent);
    // The picker gets the current selection through the supplier and hands the new choice to
    // selectObjects.
    tb.menuSelectObjects(() -> this.conn, new ObjectPickerOptions2(), () -> objects, (sels) -> this.selectObjects(sels));
    tb.buttonRefresh(() -> this.refresh(true));
    tb.separator();
    tb.buttonSave(this::saveReport);
  }

  private void saveReport() {
    if(!this.generated) {
      Utils.showError("Select Objects", "Please select objects to generate the report for.");
      return;
    }

    String file = Utils.openFileSaveDialog(conn.getName() + "-objectsfields-report.html", "html");
    // A blank path returns without copying or opening anything.
    if(Dtils.isBlank(file)) { return; }
    try {
      // An IOException is rethrown unchecked, so the file is opened only after a successful copy.
      FileUtils.copyFile(this.htmlFile, new File(file));
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
    Utils.openFileExternally(file);
  }

  private void selectObjects(List<SobjectSummary> sels) {
    // The new selection replaces the old list rather than being merged into it.
    this.objects = sels;
    refresh(false);
  }

  private void refresh(boolean force) {
    Utils.runInExecutingWidget(this, "Refreshing Report...", m -> {
      generateObjectDetailsReport();
      // The flag is set only after generation returns without throwing. The browser is updated
      // through syncExec because SWT widgets must be touched on the UI thread.
      this.generated = true;
      Utils.syncExec(() -> {
        browser.setUrl(this.htmlFile.getAbsolutePath());
      });
    });
  }

  public void generateObjectDetailsReport() {
    List<String> errors = new ArrayList<>();
    SchemaReportHtmlOverview report = new SchemaReportHtmlOverview();

    Dtils.listOf(objects).forEach(summary -> {
      // An object whose details fail to load is left out and its error is collected, so one
      // failure does not stop the others.
      try {
        SobjectDetails sobject = conn.getSobjectInProgress(summary.getName());
        // A positive record count from the summary replaces the one in the details, while zero or
        // a negative count keeps the details' own value.
        if(summary.getRecordCount() > 0) { sobject.setRecordCount(summary.getRecordCount()); }
        report.addSobject(sobject);
      } catch(Exception e) {
        errors.add(e.toString());
      }
    });

    // Sorts by label, ignoring case, so "contact" and "Account" come out as Account, contact.
    report.getSobjects().sort((o1, o2) -> o1.getLabel().compareToIgnoreCase(o2.getLabel()));

    report.setUsername(conn.getSfdcSession().getUsername());
    report.setOrgName(conn.getSfdcSession().getOrgName());
    generateReport(report, this.htmlFile);
    // Errors are reported only after the file has been written, so the report still covers every
    // object that loaded.
    if(!errors.isEmpty()) {
      Utils.syncExec(() -> Utils.showError("Report Errors", "Some objects could not be added to the report:\n" + String.join("\n", errors)));
    }
  }

  private void generateReport(SchemaReportHtmlOverview report, File htmlFile) {
    try {
      PebbleEngine engine = new PebbleEngine.Builder().build();
      PebbleTemplate compiledTemplate = engine.getTemplate("com/raldefen/renrotix/internal/schemareport/schema-report-template-min.html");
      Map<String, Object> context = Dtils.mapOf(
        "sobjects", report.getSobjects(),
        "createdAt", report.getCreatedAt(),
        "username", report.getUsername(),
        "orgName", report.getOrgName());

      // The whole page is rendered into memory and then written to htmlFile in one call. Any
      // failure, including a template error, is rethrown through SysEx.handle.
      Writer writer = new StringWriter();
      compiledTemplate.evaluate(writer, context);
      Dtils.writeFile(htmlFile, writer.toString());
    } catch(Exception e) {
      throw SysEx.handle(e);
    }
  }
}
