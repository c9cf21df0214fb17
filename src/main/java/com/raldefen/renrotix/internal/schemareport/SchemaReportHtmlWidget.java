/*
 * Shows an HTML schema report for chosen objects in an embedded browser, with a toolbar to pick
 * objects, refresh and save. Picking objects stores the list and starts a refresh. A refresh loads
 * each object's details, sorts them by label and renders them through a Pebble template into one
 * temp HTML file, then points the browser at that file. Saving copies the same temp file to a path
 * the user chooses, so it only works once a refresh has finished.
 */
package com.raldefen.renrotix.internal.schemareport;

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

public class SchemaReportHtmlWidget extends ConnectionColorComposite {

	private Connection conn;
	private RfeToolBar tb;
	/**
	 * Starts empty, so a refresh before any selection writes a report with no objects.
	 */
	private List<SobjectSummary> objects = new ArrayList<>();
	private RfeBrowser browser;
	/**
	 * Created once per widget; each refresh overwrites it and saveReport copies it, so the browser
	 * and the saved file show the same report.
	 */
	private File htmlFile;
	/**
	 * Set only after a refresh has written the file; until then saveReport shows an error instead
	 * of saving.
	 */
	private boolean generated;

	public SchemaReportHtmlWidget(Composite parent, Connection conn) {
		super(parent, conn);
		this.conn = conn;
		htmlFile = WorkspaceManager.INSTANCE.createTempFile("objectsfields-report", ".html");
		createToolBar(this);
		createBrowser(this);
	}

	private void createBrowser(Composite parent) {
		browser = new RfeBrowser(parent, false);
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The picker gets the connection and the current selection through suppliers, and the
		// objects the user picks go to selectObjects.
		tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2(), () -> objects, sels -> selectObjects(sels));
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.buttonSave(this::saveReport);
	}

	private void saveReport() {
		if (!generated) {
			Utils.showError("Select Objects", "Please select objects to generate the report for.");
			return;
		}
		String file = Utils.openFileSaveDialog(conn.getName() + "-objectsfields-report.html", "html");
		// A blank path from the save dialog ends the save without copying anything.
		if (Dtils.isBlank(file))
			return;
		try {
			// A failed copy is rethrown unchecked, so the file is opened externally only after a
			// successful copy.
			FileUtils.copyFile(htmlFile, new File(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Utils.openFileExternally(file);
	}

	private void selectObjects(List<SobjectSummary> sels) {
		objects = sels;
		refresh(false);
	}

	private void refresh(boolean force) {
		// Generation runs inside Utils.runInExecutingWidget with a progress label, and generated
		// is set before the browser is pointed at the new file.
		Utils.runInExecutingWidget(this, "Refreshing Report...", monitor -> {
			generateObjectDetailsReport();
			generated = true;
			Utils.syncExec(() -> browser.setUrl(htmlFile.getAbsolutePath()));
		});
	}

	public void generateObjectDetailsReport() {
		List<String> errors = new ArrayList<>();
		SchemaReportHtmlOverview report = new SchemaReportHtmlOverview();
		// Each object is loaded on its own: a failure records the exception text and skips that
		// object, so the report still holds every object that did load.
		Dtils.listOf(objects).forEach(summary -> {
			try {
				SobjectDetails sobject = conn.getSobjectInProgress(summary.getName());
				// A positive count from the summary replaces the count in the loaded details; zero
				// or a negative value leaves the loaded count as it is.
				if (summary.getRecordCount() > 0)
					sobject.setRecordCount(summary.getRecordCount());
				report.addSobject(sobject);
			} catch (Exception e) {
				errors.add(e.toString());
			}
		});

		// Case is ignored, so labels "contact" and "Account" come out as Account, then contact,
		// whatever order they were picked in.
		report.getSobjects().sort((o1, o2) -> o1.getLabel().compareToIgnoreCase(o2.getLabel()));
		report.setUsername(conn.getSfdcSession().getUsername());
		report.setOrgName(conn.getSfdcSession().getOrgName());

		generateReport(report, htmlFile);
		// The error list is shown only after the file is written, so a partial report is still
		// produced.
		if (!errors.isEmpty())
			Utils.syncExec(() -> Utils.showError("Report Errors",
					"Some objects could not be loaded and were left out of the report:\n" + String.join("\n", errors)));
	}

	private void generateReport(SchemaReportHtmlOverview report, File htmlFile) {
		try {
			// A new engine is built and the template loaded by its resource path on every
			// generation.
			PebbleEngine engine = new PebbleEngine.Builder().build();
			PebbleTemplate compiledTemplate = engine
					.getTemplate("com/raldefen/renrotix/internal/schemareport/schema-report-template-min.html");

			// The template receives exactly four variables: sobjects, createdAt, username and
			// orgName.
			Map<String, Object> context = Dtils.mapOf("sobjects", report.getSobjects(), "createdAt", report.getCreatedAt(), "username",
					report.getUsername(), "orgName", report.getOrgName());

			// The page is rendered into memory first and written to htmlFile in one call; any
			// failure goes through SysEx.handle and is thrown.
			Writer writer = new StringWriter();
			compiledTemplate.evaluate(writer, context);
			Dtils.writeFile(htmlFile, writer.toString());
		} catch (Exception e) {
			throw SysEx.handle(e);
		}
	}
}
