/*
 * Shows previews of the records whose ids a request carries. A toolbar offers refresh, a
 * full-records grid and a settings action, and below it a container first shows a hint text.
 * setInput stores the request and, unless a fetch is already running, fetches previews in a
 * background job through the connection's preview handler. Back on the UI thread it replaces the
 * container's children with either an error text or a tree grid. The tree has one parent node per
 * record and one child per non-null valid field. The toolbar actions use the stored request and do
 * nothing until one has been set.
 */
package com.raldefen.renrotix.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreview;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewNode;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RecordPreviewWidget extends RfeMarginComposite {

	/**
	 * Prevents overlapping fetches, because setInput checks isRunning before it starts a job.
	 */
	private Refresher refresher = new Refresher();
	private RfeToolBar tb;
	/**
	 * The last accepted request. It stays null until setInput receives one with a connection and
	 * at least one id, and later invalid calls leave it unchanged.
	 */
	private RecordPreviewRequest req;
	/**
	 * Holds the current content: the hint text, an error text or the grid. Each new result
	 * disposes the previous children before adding its own.
	 */
	private Composite container;
	
	public RecordPreviewWidget(Composite parent) {
		super(parent, SWT.NONE);
		createToolBar(this);
		container = new RfeMarginComposite(this, SWT.NONE);
		createMessageControl();
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.buttonRefresh(() -> refresh());
		tb.separator();
		tb.button("icons2/editorOutput.png;icons2/editorOutput_dark.png", "Full Records", "Opens data grid with full records", () -> viewFullRecords());
		tb.separator();
		tb.buttonSettings(this::manageSettings);
	}

	/**
	 * Does nothing before a request exists; otherwise it opens full records for the stored ids on
	 * the stored connection.
	 */
	private void viewFullRecords() {
		if (req == null) {
			return;
		}
		ExecutionUtils.viewFullRecords(req.getConn(), req.getIds());
	}

	/**
	 * Acts only when the field-management action returns true. Clearing the handler cache stops
	 * the next fetch from reusing cached previews, and setInput with force repeats the fetch. With
	 * no request, setInput simply returns.
	 */
	private void manageSettings() {
		if (ActionsManager.instance.manageRecordPreviewFields()) {
			if (req != null)
				req.getConn().getRecordPreviewHandler().clearCache();
			setInput(req, true);
		}
	}

	/**
	 * Refresh always passes force as true, so the handler is asked to fetch again rather than
	 * reuse what it holds.
	 */
	private void refresh() {
		if (req == null)
			return;
		setInput(req, true);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	private void createMessageControl() {
		new DisplayText(container, "Select Ids in Data Grids to Preview Records");
	}

	public void setInput(RecordPreviewRequest req) {
		setInput(req, false);
	}

	/**
	 * force is handed to the preview handler. The public overload passes false, while refresh and
	 * settings pass true.
	 */
	private void setInput(RecordPreviewRequest req, boolean force) {
		// Requests with no connection, a null id list or no ids are ignored, which leaves both the
		// stored request and the shown content as they were.
		if (req == null || req.getConn() == null || req.getIds() == null || req.getIds().isEmpty())
			return;
		// The request is stored before the running check. While a fetch is in progress, a new
		// request therefore replaces req but starts no fetch of its own, and a later refresh picks
		// it up.
		this.req = req;
		if (refresher.isRunning()) {
			return;
		}
		// The fetch runs in a job off the UI thread. Results and failures are passed back with
		// syncExec because the grid and texts are SWT controls, which must be created on the UI
		// thread.
		refresher.runInJob("Fetching Preview...", monitor -> {
			try {
				List<RecordPreview> previews = req.getConn().getRecordPreviewHandler().getRecordPreviews(req.getIds(), force,
						monitor);
				Utils.syncExec(() -> createGrid(previews));
			} catch (Exception e) {
				Utils.syncExec(() -> createErrorText(e));
			}
		});
	}	

	
	/**
	 * Reports the error both in the container and in the status line. The layout call sizes the
	 * newly added child.
	 */
	private void createErrorText(Exception e) {
		Utils.disposeChildren(container);
		String msg = "Error showing record preview:" + e.toString();
		Utils.setStatusError("Error showing record previw: " + e.toString());
		new ErrorText(container, msg);
		container.layout();
	}
	
	/**
	 * Builds a tree table that is not virtual and whose children are known in advance, with a
	 * filter and no row numbers, so expandAll can open every record node at once. The table id is
	 * this class's canonical name.
	 */
	private void createGrid(List<RecordPreview> previews) {
		Utils.disposeChildren(container);
		List<RecordPreviewNode> nodes = createTree(previews);
		DatatableOptions<RecordPreviewNode> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(true);
		options.setTree(true);
		options.setVirtual(false);
		options.setChildrenPreKnown(true);
		options.setShowRowNums(false);
		// isParent picks the icon, so record rows and field rows look different.
		options.addColumn("Name", DatatableColType.text, 200, v -> v.getName(), 
				v -> v.isParent() ? UIResources.getImage("icons2/object_scala.png") : UIResources.getImage("icons2/codeAssistantField.png"));
		options.addColumn("Value", DatatableColType.text, 400, v -> v.getValue());
		
		Datatable<RecordPreviewNode> grid = new Datatable<RecordPreviewNode>(container, options);
		grid.setInput(nodes);
		grid.expandAll();
		container.layout();
	}

	/**
	 * Example: values {Phone: "1", Name: "Acme", Fax: null} on a valid object sort to Fax, Name,
	 * Phone. Fax is skipped as null, so the parent node gets the children Name and then Phone,
	 * shown with their field labels. Children follow API-name order, not label order.
	 */
	private List<RecordPreviewNode> createTree(List<RecordPreview> previews) {
		List<RecordPreviewNode> root = new ArrayList<>();
		for (RecordPreview rec : previews) {
			// Object details are resolved through the stored request's connection.
			SobjectDetails sobj = req.getConn().getSobjectInProgress(rec.getSobject());
			RecordPreviewNode node = new RecordPreviewNode(sobj.getUILabel(), getRecordName(rec));
			node.setParent(true);
			List<String> fields = Dtils.listOf(rec.getValues().keySet());
			Collections.sort(fields);
			for (String field : fields) {
				// Keys the object does not recognise as fields, and null values, produce no child
				// row.
				if (!sobj.isValidField(field) || rec.getValue(field) == null) continue;
				node.addChild(new RecordPreviewNode(sobj.getField(field).getUILabel(), rec.getValue(field)));
			}
			root.add(node);
		}
		return root;
	}
	
	/**
	 * Tries Name, then MasterLabel, then DeveloperName and keeps the first that is not blank. If
	 * all three are blank, the result is an empty string.
	 */
	private String getRecordName(RecordPreview rec) {
		String name = Dtils.firstNotBlank(rec.getString("Name"), rec.getString("MasterLabel"), rec.getString("DeveloperName"));
		return Dtils.isBlank(name) ? "" : name;
	}
		
	
	
}
