/*
 * Builds a search panel with a toolbar (query box, object and field pickers, display settings)
 * above a results area. Pressing Enter or refresh turns the query into SOSL through buildSosl and
 * runs it in a connection job. The results area's children are swapped for a busy widget, then for
 * a grid, a no-results message or an error. Picker choices are kept in fields that the next search
 * reads, so changing them has no effect until the user searches again. updateStatus keeps the
 * toolbar status line in step with the chosen objects.
 */
package com.raldefen.renrotix.internal.globalsearch;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SoslSearchFieldsType;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.SobjectUtils;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.internal.view.soslresult.SoslDatagrid;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSearchWidget extends RfeMarginComposite {
	private final static Logger logger = LoggerFactory.getLogger(GlobalSearchWidget.class);

	private Connection conn;

	// Search Data
	private List<SobjectSummary> searchObjects = new ArrayList<>(); // Empty ==> All Objects
	private SoslSearchFieldsType searchFields = SoslSearchFieldsType.all_fields;
	/**
	 * Starts from the saved preference and is written back by updateShowFields; it decides which
	 * fields each returning clause lists.
	 */
	private RecordPreviewFieldsType showFields = Preferences.getSearchDataFieldsType();

	// Display Data
	private RfeToolBar tb;
	private Text txtQuery;
	private RfeFillingComposite compResults;
	private boolean showTabs;

	public GlobalSearchWidget(Composite parent, Connection conn, boolean showConnColor, boolean showSearchObjects,
			List<SobjectSummary> searchObjects, boolean showTabs) {
		super(parent);
		this.conn = conn;
		this.showTabs = showTabs;
		this.searchObjects = Utils.initList(searchObjects);
		// With showConnColor, the toolbar and results sit inside a connection-colored wrapper
		// instead of directly in this composite.
		Composite compContainer = showConnColor ? new ConnectionColorComposite(this, conn) : this;

		Composite compToolbar = new RfeFillingComposite(compContainer, SWT.NONE);
		compToolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_compToolbar = new GridLayout(3, false);
		gl_compToolbar.marginWidth = 0;
		gl_compToolbar.marginHeight = 0;
		compToolbar.setLayout(gl_compToolbar);

		tb = new RfeToolBar(compToolbar, false);
		tb.buttonRefresh(() -> refresh());
		// Typing does nothing; only the Enter action starts a search, through refresh.
		txtQuery = tb.addSearch("default", "Enter search query and press Enter to search", null, 300, val -> {}, val -> refresh());
		if (showSearchObjects) {
			ObjectPickerOptions2 options = new ObjectPickerOptions2();
			options.setObjectsFilterer(s -> s.isSearchable());
			options.setTitle("Select object to search for. Empty searches all");
			options.setMulti(true);
			options.setEmptyOk(true);
			// The picker allows up to 50 objects and also an empty choice, which means all objects
			// are searched.
			options.setMaxSelection(50);
			tb.menuSelectObjects("Search Objects", () -> conn, options, () -> searchObjects, objs -> this.updateSearchObjects(objs));
		}
		tb.addMenu("Search Fields", null, mgr -> {
			mgr.addCheck("All Fields", searchFields == SoslSearchFieldsType.all_fields, b -> updateSearchFields(SoslSearchFieldsType.all_fields));
			mgr.addCheck("Name Fields", searchFields == SoslSearchFieldsType.name_fields, b -> updateSearchFields(SoslSearchFieldsType.name_fields));
			mgr.addCheck("Email Fields", searchFields == SoslSearchFieldsType.email_fields, b -> updateSearchFields(SoslSearchFieldsType.email_fields));
			mgr.addCheck("Phone Fields", searchFields == SoslSearchFieldsType.phone_fields, b -> updateSearchFields(SoslSearchFieldsType.phone_fields));
		});
		tb.separator();
		tb.addMenu("Settings", "icons2/gearPlain.png", mgr -> {
			mgr.addCheck("Show Id,Name Fields", showFields.isName(), value -> updateShowFields(RecordPreviewFieldsType.name_fields));
			mgr.addCheck("Show Preview Fields", showFields.isPreview(), value -> updateShowFields(RecordPreviewFieldsType.preview_fields));
			mgr.separator();
			mgr.add("Manage Preview Fields", () -> ActionsManager.instance.manageRecordPreviewFields());
		});

		tb.separator();
		tb.addStatus();
		updateStatus();

		compResults = new RfeFillingComposite(compContainer, SWT.NONE);
		new DisplayText(compResults, "Please enter Search text and press Enter");
	}

	private void updateSearchObjects(List<SobjectSummary> objs) {
		this.searchObjects = objs;
		updateStatus();
	}

	private void updateSearchFields(SoslSearchFieldsType fields) {
		this.searchFields = fields;
	}

	private void updateShowFields(RecordPreviewFieldsType fields) {
		// The stored value falls back to preview_fields when null, while the preference receives
		// the argument as given.
		this.showFields = Dtils.firstNotNull(fields, RecordPreviewFieldsType.preview_fields);
		Preferences.setSearchDataFieldsType(fields);
	}

	private void refresh() {
		String queryString = txtQuery.getText();
		// An AtomicReference lets the job lambda both read and replace the SOSL text, so the error
		// message reports the last statement that was tried.
		AtomicReference<String> soslText = new AtomicReference<>();
		soslText.set(buildSosl(queryString, searchObjects));
		// The old results are disposed and a busy indicator is shown on the UI thread before the
		// job starts.
		Utils.disposeChildren(compResults);
		new ExecutingWidget(compResults, "Searching...", null);
		compResults.layout();
		conn.runInJob("Executing Sosl...", monitor -> {
			try {
				final SoslQueryState state = conn.executeSosl(soslText.get(), monitor);
				// With no objects chosen, the first query has no returning clause. The objects it
				// hit are then searched again with a returning clause, so each type brings its
				// Id/Name or preview fields, and those results replace the first ones. For
				// example, hits in Account and Contact lead to a second query returning Account
				// (...),Contact (...).
				if ((searchObjects == null || searchObjects.isEmpty()) && !state.getResults().isEmpty()) {
					List<SobjectSummary> foundObjects = state.getResults().stream().map(res -> conn.getSobjectSummary(res.getSobject().getName()))
							.collect(Collectors.toList());
					soslText.set(buildSosl(queryString, foundObjects));
					SoslQueryState newState = conn.executeSosl(soslText.get(), monitor);
					state.setResults(newState.getResults());
				}
				// Widgets are rebuilt through syncExec because this code runs on the job thread.
				Utils.syncExec(() -> {
					Utils.disposeChildren(compResults);
					if (state.getResults().isEmpty()) {
						new DisplayText(compResults, "Search matched no results!");
					} else {
						SoslDatagrid grid = new SoslDatagrid(compResults, null, showTabs);
						grid.handleOnSuccess(state);
						grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
					}
					compResults.layout();
				});
			} catch (Exception e) {
				// The message carries the raw query, the SOSL that was tried and the exception
				// text; it is logged and also shown in place of the results.
				String message = new StringBuilder("Error executing the Search for query [").append(queryString).append("]\n\nSosl: ").append(soslText.get())
						.append("\n\nError: ").append(e.toString()).toString();
				logger.error(message, e);
				Utils.syncExec(() -> {
					Utils.disposeChildren(compResults);
					new ErrorText(compResults, message);
				});
			}
			// Runs after either branch so the results area is laid out again.
			Utils.syncExec(() -> compResults.layout());
		});
	}

	/**
	 * Produces find {"text"} in <field keyword>, with an optional returning clause; the text is
	 * trimmed and escaped first. For objects Account, Account, Case the names are made distinct,
	 * giving returning Account (f1,f2),Case (f1,f2), with fields taken from SobjectUtils for the
	 * current showFields. A null or empty list leaves out the clause.
	 */
	private String buildSosl(String searchQuery, List<SobjectSummary> objects) {
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder("find {\"").append(ExecutionUtils.escapeSosl(searchQuery.trim())).append("\"}").toString());
		sb.append(" in ").append(searchFields.getSoslKeyword());
		if (objects != null && !objects.isEmpty()) {
			sb.append(new StringBuilder(" returning ")
					.append(objects.stream().map(obj -> obj.getName()).distinct().map(sobj -> this.buildSobjSpec(sobj)).collect(Collectors.joining(",")))
					.toString());
		}
		return sb.toString();
	}

	private String buildSobjSpec(String sobj) {
		return new StringBuilder(String.valueOf(sobj)).append(" (").append(Dtils.join(SobjectUtils.getFields(conn, sobj, showFields), ",")).append(")").toString();
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean setFocus() {
		return Utils.setFocus(txtQuery);
	}

	/**
	 * The count shown is the list size, while the names are made distinct, sorted, joined with
	 * commas and abbreviated to 100 characters.
	 */
	private void updateStatus() {
		if (searchObjects == null || searchObjects.isEmpty()) {
			tb.setStatus("Searching All Objects");
		} else {
			String objsString = searchObjects.stream().map(obj -> obj.getName()).distinct().sorted().collect(Collectors.joining(", "));
			tb.setStatus(new StringBuilder("Searching ").append(searchObjects.size()).append(" Objects [").append(StringUtils.abbreviate(objsString, 100))
					.append("]").toString());
		}
	}

}
