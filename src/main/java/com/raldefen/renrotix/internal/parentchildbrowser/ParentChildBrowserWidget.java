/*
 * Hosts the parent/child browser: a toolbar above a horizontal sash, with the record tree on one
 * side and a details pane on the other. Root record ids come from the constructor, from the ids
 * dialog, or from a SOQL query run in the background. setInput passes at most maxRootRecords of
 * them to the tree and reports the counts in the status. The tree calls viewDetails for the nodes
 * to show, and that pane swaps its placeholder label for one details widget that is reused
 * afterwards. The settings menu edits the preview fields stored through ParentChildService.
 */
package com.raldefen.renrotix.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.SoqlPickerDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.IdsPickerDialog;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildBase;
import com.raldefen.renrotix.internal.recordpreview.ManagePreviewFieldsDialog;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewSettings;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ParentChildBrowserWidget extends ConnectionColorComposite {

	/**
	 * The cap on how many ids become root nodes of the tree.
	 */
	private int maxRootRecords = 500;
	private RfeToolBar tb;
	private Connection conn;
	private ParentChildTreeWidget treeWidget;
	private List<String> ids = new ArrayList<>();

	private Refresher refresher = new Refresher();
	private Composite compSoql;
	private ParentChildDetailsWidget soqlWidget;
	private RfeSash sash;
	/**
	 * The last SOQL entered, reopened in the picker as its starting text.
	 */
	private String soql;

	public ParentChildBrowserWidget(Composite parent, Connection conn, List<String> ids) {
		super(parent, conn);
		this.conn = conn;
		this.ids = Utils.initList(ids);
		createToolBar(this);
		createTabs(this);
		init();
	}

	private void init() {
		if (Dtils.isNotBlank(ids)) {
			// The tree gets input only when ids were given; otherwise it stays empty until records
			// are selected.
			setInput();
		}
	}

	private void createTabs(Composite comp) {
		sash = new RfeSash(comp, SWT.HORIZONTAL);

		// viewDetails is the callback the tree uses to show the records behind its nodes.
		treeWidget = new ParentChildTreeWidget(sash, conn, this::viewDetails);

		compSoql = new RfeMarginComposite(sash);

		var text = new Label(compSoql, SWT.NONE);
		text.setText("No details to show. Please double click any of the tree node or select 'View Records' from context menu");
		text.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

		// Weights 1 to 2 give the details pane twice the tree's share of the width.
		sash.setSizes(1, 2);
	}

	private void viewDetails(List<ParentChildBase> items) {
		initSoqlWidget().setInput(items);
		// Layout is needed so a newly created details widget gets sized inside the pane.
		compSoql.layout();
	}

	private ParentChildDetailsWidget initSoqlWidget() {
		if (soqlWidget == null) {
			// Runs only on the first view: the placeholder label is disposed, and the same details
			// widget is reused for later selections, so its tabs accumulate.
			Utils.disposeChildren(compSoql);
			soqlWidget = new ParentChildDetailsWidget(compSoql, conn);
		}
		return soqlWidget;
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.addMenu("Select Records", "Allows you to select the starting records", mgr -> {
			mgr.add("By Ids", () -> selectIds());
			mgr.add("By Soql", () -> selectSoql());
		});
		tb.buttonRefresh(() -> refresh());
		tb.separator();
		tb.addMenu("Settings", "icons2/gearPlain.png", mgr -> mgr.add("Manage Preview Fields", () -> manageFields()));
		tb.separator();
		tb.addStatus();
	}

	private void manageFields() {
		var settings = ParentChildService.instance.getSettings();
		// The stored entries are wrapped in RecordPreviewSettings so the shared preview fields
		// dialog can edit them; they are copied back and saved only on OK.
		var rpsettings = new RecordPreviewSettings().setEntries(settings.getAdditionalFields());
		var dialog = new ManagePreviewFieldsDialog(Utils.getMainShell(), "Parent/Child Browser Preview Fields", null, rpsettings);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		settings.setAdditionalFields(dialog.getSettings().getEntries());
		ParentChildService.instance.setSettings(settings);
	}

	private void selectSoql() {
		var dialog = new SoqlPickerDialog(Utils.getMainShell(), conn, false, soql);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		soql = dialog.getSoql();
		refresher.runInExecutingWidget(this, "Fetching Details...", monitor -> {
			// The query result replaces ids entirely, and records with a blank id are dropped.
			ids = conn.executeSoql(new SoqlQueryState(conn, soql), monitor).getRecords().stream().filter(rec -> Dtils.isNotBlank(rec.getId())).map(rec -> rec.getId()).collect(Collectors.toList());
			// setInput touches widgets, so it is sent to the UI thread.
			Utils.syncExec(this::setInput);
		});
	}

	private void setInput() {
		// only the first maxRootRecords ids are shown as root nodes
		var selectedIds = ids.isEmpty() ? ids : Lists.partition(ids, maxRootRecords).get(0);
		treeWidget.setInput(selectedIds);
		// Empty ids skip partitioning because Guava returns no chunks for an empty list and get(0)
		// would throw. With 1200 ids and a cap of 500, the first chunk holds 500, so the status
		// reads Showing 500 of 1200 root Records.
		if (selectedIds.size() != ids.size()) {
			tb.setStatus("Showing " + selectedIds.size() + " of " + ids.size() + " root Records");
		} else {
			tb.setStatus("Showing " + ids.size() + " root Records");
		}
	}

	private void refresh() {
		// Only asks the tree to refresh; neither ids nor the saved SOQL are queried again here.
		treeWidget.refresh();
	}

	private void selectIds() {
		// The current ids are prefilled, one per line.
		var dialog = new IdsPickerDialog(Utils.getMainShell(), conn, Dtils.join(ids, "\n"));
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		// The saved SOQL is kept, so the SOQL picker still opens with the previous query.
		ids = dialog.getIds();
		setInput();
	}
}
