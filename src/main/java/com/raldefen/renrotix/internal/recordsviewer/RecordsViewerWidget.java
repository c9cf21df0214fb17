/*
 * Lets the user enter text containing record ids, pick a connection and view the matching records.
 * refresh extracts ids from the text, takes the connected connection from the combo and groups the
 * ids by object. It then replaces the result area with either an error text or a
 * RecordIdsViewerWidget. The include-deleted and field-set settings are read from preferences at
 * construction and saved when changed. Toggling include-deleted refreshes at once, while a new
 * field choice applies only from the next refresh. A title callback receives the connection name
 * whenever the combo switches connection or a refresh runs.
 */
package com.raldefen.renrotix.internal.recordsviewer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RecordsViewerWidget extends ConnectionColorComposite {

	/**
	 * Preference key under which the include-deleted choice is stored between sessions.
	 */
	private static final String PREF_INCLUDE_DELETED = "recordsViewer.includeDeletedRecords";
	
	private Text txtIds;
	private Connection conn;
	private Composite compResults;
	/**
	 * Read from preferences in the constructor and changed through the settings menu.
	 */
	private RecordPreviewFieldsType showFields;
	private boolean includeDeletedRecords;
	private RfeToolBar tb;
	private ComboConns conns;
	/**
	 * May be null, in which case title updates are skipped.
	 */
	private Consumer<String> titleConsumer;
	
	public RecordsViewerWidget(Composite parent, Connection conn, Consumer<String> titleConsumer) {
		super(parent, conn);
		this.showFields = Preferences.getRecordPreviewFieldsType();
		this.includeDeletedRecords = Preferences.getBoolean(PREF_INCLUDE_DELETED);
		this.conn = conn;
		this.titleConsumer = titleConsumer;
		// A single column: the toolbar row takes its natural height, and the results area below
		// fills the rest.
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite compToolbar = new Composite(this, SWT.NONE);
		compToolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_compToolbar = new GridLayout(3, false);
		gl_compToolbar.marginWidth = 0;
		gl_compToolbar.marginHeight = 0;
		compToolbar.setLayout(gl_compToolbar);
		
		createToolbar(compToolbar);
		
		// Results area. Each refresh disposes its children and adds new content.
		compResults = new RfeFillingComposite(this, SWT.NONE);
		new DisplayText(compResults, "Please enter Record Ids or text containing Record Ids in above text field and press Enter");
	}
	
	private void createToolbar(Composite composite) {
		tb = new RfeToolBar(composite, false);
		this.conns = new ComboConns(tb);
		// Choosing another connection in the combo updates the field, passes it to setConnection
		// and updates the title, but does not rerun the query.
		conns.setConnectionChangeCallback(conn -> {
			this.conn = conn;
			setConnection(conn);
			notifyTitleUpdate();
		});
		tb.addControl(conns, 150);
		// Enter in the search field runs refresh. The callback ignores val because refresh reads
		// txtIds directly.
		txtIds = tb.addSearch("default", "Enter Record Ids or text", null, 175, null, val -> refresh());
		// The menu's main action refreshes, and its drop-down adds reading ids from the clipboard.
		tb.addMenu("View", "icons2/Execute.png;icons2/Execute_dark.png", () -> refresh(), mgr -> {
			mgr.add("View from Clipboard", () -> viewFromClipboard());
		});

		tb.separator();
		tb.button(null, "Edit Text", "Open entered text in a dialog to view or edit it easily", () -> editText());
		tb.button(null, "View Extracted Ids", "View list of ids extracted from entered text", () -> viewIds() );
		tb.separator();
		tb.addMenu("Settings", "icons2/gearPlain.png", mgr -> {
			// Saves the choice as a preference and reruns the query right away.
			mgr.addCheck("Include Deleted Records", includeDeletedRecords, value -> {
				includeDeletedRecords = value;
				Preferences.setBoolean(PREF_INCLUDE_DELETED, value);
				refresh();
			});
			mgr.separator();
				// These only save the field set; the current results are not refreshed.
				mgr.addCheck("Show All Fields", showFields.isAll(), value -> updateShowFields(RecordPreviewFieldsType.all_fields));
			mgr.addCheck("Show Preview Fields", showFields.isPreview(), value -> updateShowFields(RecordPreviewFieldsType.preview_fields));
			mgr.separator();
			mgr.add("Manage Preview Fields", () -> ActionsManager.instance.manageRecordPreviewFields());
		});
		tb.separator();
		tb.addStatus();
	}

	/**
	 * A blank clipboard only sets a status error. Otherwise the trimmed text replaces the field
	 * and refresh runs.
	 */
	private void viewFromClipboard() {
		String text = Utils.getClipboardText();
		if (Dtils.isBlank(text)) {
			tb.setStatusError("Clipboard is empty!");
			return;
		}
		txtIds.setText(text.trim());
		refresh();
	}

	/**
	 * Cancelling, or returning blank text, leaves the field unchanged. Edited text is not
	 * refreshed automatically.
	 */
	private void editText() {
		LongTextDialog dialog = new LongTextDialog(Utils.getMainShell(), "Record Ids or Text",
				"Enter the Record Ids or enter any text containing Ids", txtIds.getText(), false);
		if (!Utils.isOk(dialog.open()) || Dtils.isBlank(dialog.getText()))
			return;
		txtIds.setText(dialog.getText());
	}
	
	/**
	 * Groups the ids through the conn field with the second argument set to true, where refresh
	 * passes false. Objects are listed in sorted order, each followed by its ids one per line.
	 * Example: {Contact: [c1], Account: [a1, a2]} gives Account, a1, a2, a blank line, then
	 * Contact, c1; the final trim removes the leading blank lines.
	 */
	private void viewIds() {
		List<String> ids = getIds();
		if (ids.isEmpty()) {
			tb.setStatusError("There are no valid Ids in the text");
			return;
		}
		MultiMap<String, String> idsMap = conn.groupRecordIdsByObject(ids, true);
		StringBuilder sb = new StringBuilder();
		List<String> sobjects = Dtils.listOf(idsMap.keySet()).stream().sorted().collect(Collectors.toList());
		for (String sobj: sobjects) {
			sb.append("\n\n");
			sb.append(sobj + "");
			sb.append("\n" + Dtils.join(idsMap.get(sobj), "\n"));
		}
		Utils.showLongText("Parsed Ids", sb.toString().trim());
	}
	/**
	 * getIds has already reported any problem in the status, so an empty list just returns. The
	 * connection is taken from the combo on every run, replacing the field.
	 */
	private void refresh() {
		List<String> ids = getIds();
		if (ids.isEmpty())
			return;
		conn = conns.getConnectedConnection();
		notifyTitleUpdate();
		MultiMap<String, String> sobjToIdsMap = conn.groupRecordIdsByObject(ids, false);
		// Old results are disposed first. An empty key set means that none of the ids could be
		// matched to an object for this connection.
		Utils.disposeChildren(compResults);
		if (sobjToIdsMap.keySet().isEmpty())
			new ErrorText(compResults, "Could not identify any valid Record Ids for this org from the text!");	
		else 
			new RecordIdsViewerWidget(compResults, conn, sobjToIdsMap, showFields, includeDeletedRecords);
		// Needed so the newly added child is laid out and becomes visible.
		compResults.layout();
	}
	
	private void notifyTitleUpdate() {
		if (titleConsumer != null) {
			// Reads the conn field, so the title names whichever connection was set most recently.
			this.titleConsumer.accept("Records Viewer - " + this.conn.getName());
		}
	}

	/**
	 * Returns an empty list, never null, after setting a status error when the text is blank or no
	 * ids can be extracted from it.
	 */
	private List<String> getIds() {
		String text = txtIds.getText().trim();
		if (Dtils.isBlank(text)) {
			tb.setStatusError("Please enter Ids or text containing Ids");
			return new ArrayList<>();
		}
		List<String> ids = Utils.extractIds(text);
		if (ids.isEmpty()) {
			tb.setStatusError("Please enter one or more valid Record Ids and try again");
			return new ArrayList<>();
		}
		return ids;
	}
	
	/**
	 * A null argument falls back to preview fields in the field; the preference is given the
	 * argument as passed.
	 */
	private void updateShowFields(RecordPreviewFieldsType fields) {
		this.showFields = Dtils.firstNotNull(fields, RecordPreviewFieldsType.preview_fields);
		Preferences.setRecordPreviewFieldsType(fields);
	}
	
	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean setFocus() {
		return Utils.setFocus(txtIds);
	}

	/**
	 * Always sets the combo's connection, but fills the field and refreshes only when the text is
	 * not blank. Blank text keeps the current text and results.
	 */
	public void setInput(Connection conn, String text) {
		this.conns.setConnection(conn);
		if (Dtils.isNotBlank(text)) {
			txtIds.setText(text);
			refresh();
		}
	}

	/**
	 * Reads the connection from the combo, not from the conn field.
	 */
	public Connection getConnection() {
		return this.conns.getConnection();
	}


}
