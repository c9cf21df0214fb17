/*
 * Shows a table of field metadata for one or more objects on a connection, with toolbar searches
 * and context actions. The constructor either fixes a single object and loads it at once, or
 * starts with an empty selection and a placeholder text until the toolbar picker supplies objects.
 * A selection goes through selectObjects, which builds the table on first use and then calls
 * refresh. refresh fetches each object's details in parallel inside a background progress widget,
 * replaces entries with the combined field list and hands it to filter on the UI thread. filter is
 * the only place where the table input and both toolbar searches are applied.
 */
package com.raldefen.renrotix.internal.reports.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class FieldsListReport extends RfeFillingComposite {
	private Connection conn;
	private RfeToolBar tb;
	/**
	 * Null until objects are first selected; filter and selectObjects test for null to tell
	 * whether the placeholder text is still showing.
	 */
	private Datatable<SobjectField> grid;
	private List<SobjectSummary> objects;
	/**
	 * Replaced by a new list after each fetch and cleared in place when the selection is empty;
	 * filter re-feeds it to the table every time it runs.
	 */
	private List<SobjectField> entries = new ArrayList<>();
	/**
	 * True when the constructor got a non-blank object name. It hides the object picker and the
	 * two object columns, and it moves the row icon onto the field label column.
	 */
	private boolean singleObject;
	private DisplayText displayText;
	private Composite container;
	
	public FieldsListReport(Composite parent, Connection conn, String sobject, boolean showConnectionColor) {
		super(parent);
		
		this.conn = conn;
		// A blank name starts with an empty, changeable selection; otherwise the summary of that
		// one object is looked up now, before any widget exists.
		this.objects = Dtils.isBlank(sobject) ? new ArrayList<>() : Dtils.listOf(conn.getSobjectSummary(sobject));
		this.singleObject = Dtils.isNotBlank(sobject);
		// With the color option, the toolbar, placeholder and table are all created inside a
		// ConnectionColorComposite child instead of directly in this composite.
		this.container = showConnectionColor ?  new ConnectionColorComposite(this, conn) : this;
		
		createToolBar(container);
		this.displayText = new DisplayText(container, "Select one or more objects whose fields needs to be shown.");
		// Single-object mode has no picker, so the table is built and filled right away, with
		// refresh(false) not forcing a reload.
		if (singleObject) {
			selectObjects(objects);
		}
	}

	private void createGrid(Composite parent) {
		DatatableOptions<SobjectField> options = new DatatableOptions<>();

		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setVirtual(false);
		// The table's own filter box is turned off because the toolbar search fields drive row and
		// column filtering through filter().
		options.setShowFilter(false);
		options.setPreserveSelectionOnNewInput(false);
		
		options.setMenuHandler(mgr -> addMenuItems(mgr));
		options.setRecordsPlural("Fields");
		options.setOpenHandler(sels -> ActionsManager.instance.openFields(conn, sels));

		// When several objects are listed, each row must show which object it belongs to, so two
		// object columns lead the table and carry the row icon.
		if (!singleObject) {
			options.addColumn("Object Label", DatatableColType.text, 150, value -> getSobjectLabel(value), value -> ImageProvider.getImage(value));
			options.addColumn("Object Name", DatatableColType.text, 150, value -> getSobjectName(value));
		}
		
		options.addColumn("Label", DatatableColType.text, 200, value -> value.getLabel(), value -> singleObject ? ImageProvider.getImage(value) : null);
		options.addColumn("Name", DatatableColType.text, 200, value -> value.getName());
		options.addColumn("Type (Extended)", DatatableColType.text, 275, value -> value.getTypeExtended());
		
		options.addColumn("CRUD", DatatableColType.text, 100, value -> value.getCrud());
		
		options.addColumn("Documentation", DatatableColType.text, 100, value -> value.getDocumentation());

		options.addColumn("Description", DatatableColType.text, 100, value -> value.getDescription());
		options.addColumn("Required", DatatableColType.boolean_, 100, value -> value.isRequired());
		options.addColumn("Length", DatatableColType.number, 100, value -> Dtils.nullIfZero(value.getLength()));
		options.addColumn("Precision", DatatableColType.number, 100, value -> Dtils.nullIfZero(value.getPrecision()));
		options.addColumn("Scale", DatatableColType.number, 100, value -> Dtils.nullIfZero(value.getScale()));
		options.addColumn("Extra Type Info", DatatableColType.text, 100, value -> value.getExtraTypeInfo());
		options.addColumn("Custom Field", DatatableColType.boolean_, 100, value -> value.isCustom());
		options.addColumn("Inline Help", DatatableColType.text, 200, value -> value.getInlineHelpText());
		options.addColumn("Controlling Field", DatatableColType.text, 200, value -> value.getControllerName());
		
		options.addColumn("Calculated", DatatableColType.boolean_, 100, value -> value.isCalculated());
		options.addColumn("Calculated Formula", DatatableColType.text, 100, value -> value.getCalculatedFormula());
		options.addColumn("Rollup", DatatableColType.text, 100, value -> value.getRollupFormula());
		options.addColumn("Compound Field Name", DatatableColType.text, 100, value -> value.getCompoundFieldName());
		options.addColumn("Case Sensitive", DatatableColType.boolean_, 100, value -> value.isCaseSensitive());
		options.addColumn("Defaulted on Create", DatatableColType.boolean_, 100, value -> value.isDefaultedOnCreate());
		options.addColumn("Default Value", DatatableColType.text, 100, value -> value.getDefaultValue());
		options.addColumn("Default Value Formula", DatatableColType.text, 100, value -> value.getDefaultValueFormula());
		
		
		options.addColumn("Deprecated", DatatableColType.boolean_, 100, value -> value.isDeprecatedAndHidden());
		options.addColumn("Encrypted", DatatableColType.boolean_, 100, value -> value.isEncrypted());
		options.addColumn("External Id", DatatableColType.boolean_, 100, value -> value.isExternalId());
		options.addColumn("Unique", DatatableColType.boolean_, 100, value -> value.isUnique());
		options.addColumn("Dependent Picklist", DatatableColType.boolean_, 100, value -> value.isDependentPicklist());
		options.addColumn("Controlling Picklist", DatatableColType.text, 100, value -> value.getControllerName());

		options.addColumn("Picklist Values Count", DatatableColType.text, 75, value -> value.getPicklistValueCount());

		options.addColumn("Name Field", DatatableColType.boolean_, 100, value -> value.isNameField());
		options.addColumn("Name Pointing", DatatableColType.boolean_, 100, value -> value.isNamePointing());
		options.addColumn("Cascade Delete", DatatableColType.boolean_, 100, value -> value.isCascadeDelete());

		options.addColumn("Autonumber", DatatableColType.boolean_, 100, value -> value.isAutoNumber());
		options.addColumn("Createable", DatatableColType.boolean_, 100, value -> value.isCreateable());
		options.addColumn("Updateable", DatatableColType.boolean_, 100, value -> value.isUpdateable());

		options.addColumn("Aggregatable", DatatableColType.boolean_, 100, value -> value.isAggregatable());
		options.addColumn("Filterable", DatatableColType.boolean_, 100, value -> value.isFilterable());
		options.addColumn("Groupable", DatatableColType.boolean_, 100, value -> value.isGroupable());

		options.addColumn("Html Formatted", DatatableColType.boolean_, 100, value -> value.isHtmlFormatted());
		options.addColumn("Id Lookup", DatatableColType.boolean_, 100, value -> value.isIdLookup());
		options.addColumn("Restricted Picklist", DatatableColType.boolean_, 100, value -> value.isRestrictedPicklist());
		options.addColumn("Sortable", DatatableColType.boolean_, 100, value -> value.isSortable());
		options.addColumn("Display Location in Decimal", DatatableColType.boolean_, 100, value -> value.isDisplayLocationInDecimal());
		options.addColumn("High Scale Number", DatatableColType.boolean_, 100, value -> value.isHighScaleNumber());
		options.addColumn("Permissionable", DatatableColType.boolean_, 100, value -> value.isPermissionable());
		options.addColumn("Polymorphic Foreign Key", DatatableColType.boolean_, 100, value -> value.isPolymorphicForeignKey());
		options.addColumn("Query By Distance", DatatableColType.boolean_, 100, value -> value.isQueryByDistance());
		options.addColumn("Relationship Name", DatatableColType.text, 100, value -> value.getRelationshipName());
		options.addColumn("Write Requires Master Read", DatatableColType.boolean_, 100, value -> value.isWriteRequiresMasterRead());
		options.addColumn("Restricted Delete", DatatableColType.boolean_, 100, value -> value.isRestrictedDelete());
		options.addColumn("Search Prefilterable", DatatableColType.boolean_, 100, value -> value.isSearchPrefilterable());

		// These extra columns are added only when the license service reports a paid license, and
		// only while the table is being created.
		if (LicenseService.INSTANCE.isPaid()) {
			options.addColumn("Compact Layoutable", DatatableColType.boolean_, 100, value -> value.isCompactLayoutable());
			options.addColumn("Field History Tracked", DatatableColType.boolean_, 100, value -> value.isFieldHistoryTracked());
			options.addColumn("Indexed", DatatableColType.boolean_, 100, value -> value.isIndexed());
			options.addColumn("List Filterable", DatatableColType.boolean_, 100, value -> value.isListFilterable());
			options.addColumn("List Sortable", DatatableColType.boolean_, 100, value -> value.isListSortable());
			options.addColumn("List Visible", DatatableColType.boolean_, 100, value -> value.isListVisible());
			options.addColumn("Workflow Filterable", DatatableColType.boolean_, 100, value -> value.isWorkflowFilterable());

			options.addColumn("Id", DatatableColType.text, 150, value -> value.getId());
			options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getNamespace());
			options.addColumn("Created By", DatatableColType.text, 100, value -> value.getCreatedByName());
			options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
			options.addColumn("Modified By", DatatableColType.text, 100, value -> value.getLastModifiedByName());
			options.addColumn("Modified Date", DatatableColType.datetime, 100, value -> value.getLastModifiedDate());
		}
		
		options.addColumn("Type (Derived)", DatatableColType.text, 100, value -> value.getTypeDerived());
		options.addColumn("Type (Sfdc)", DatatableColType.text, 100, value -> value.getType());

		grid = new Datatable<>(parent, options);
	}
	
	private void addMenuItems(RfeMenuManager mgr) {
		// With no selected row, the menu gets no items at all.
		if (!grid.isSelected()) {
			return;
		}

		mgr.add("Open Fields", () -> ActionsManager.instance.openFields(conn, grid.getSelections()));
		
		RfeMenuManager subMgr = mgr.addMenu("Open Salesforce UI");
		subMgr.add("Field Setup Page", () -> ActionsManager.instance.openSfdcUIFieldSetupPage(conn, grid.getSelections()));
		// The two object pages receive each selected field's object rather than the fields
		// themselves.
		subMgr.add("Object Home Page", () -> ActionsManager.instance.openSfdcUIObjectHomePage(conn, Dtils.map(grid.getSelections(), fld -> fld.getSobject())));
		subMgr.add("Object Setup Page", () -> ActionsManager.instance.openSfdcUIObjectSetupPage(conn, Dtils.map(grid.getSelections(), fld -> fld.getSobject())));
	}

	private String getSobjectName(SobjectField value) {
		// Both object column helpers look the object up again through the connection for every
		// cell, inside Dtils.tryOf with null as the second argument.
		return Dtils.tryOf(() -> conn.getSobjectSummary(value.getSobject()).getName(), null);
	}

	private String getSobjectLabel(SobjectField value) {
		return Dtils.tryOf(() -> conn.getSobjectSummary(value.getSobject()).getLabel(), null);
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		
		if (! singleObject) {
			// The picker reads the current selection through a supplier each time it opens, and
			// its result goes straight to selectObjects.
			tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2(), () -> objects, sels -> selectObjects(sels));
		}
		
		// The refresh button passes force=true down to conn.getSobject, while a new selection
		// refreshes with false.
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		
		// Both searches rerun filter on every change, which resets the input and applies the
		// current row and column queries together.
		tb.addSearchRows(val -> filter());
		tb.addSearchCols(val -> filter());
		tb.separator();
		
		tb.addStatus();
	}
	
	private void filter() {
		// Before any object is chosen there is no table, so searching only reports an error in the
		// toolbar status.
		if (grid == null) {
			tb.setStatusError("Please select one or more Objects before filtering");
			return;
		}
		
		// The input is set before the searches so that the queries apply to the latest entries
		// list, which refresh may have swapped for a new object.
		grid.setInput(entries);
		grid.setSearchCols(tb.getSearchFieldsQuery());
		grid.setSearchRows(tb.getSearchDataQuery());
	}

	private void selectObjects(List<SobjectSummary> sels) {
		this.objects = sels;
		
		// The placeholder is disposed and the table built only the first time; later selections
		// reuse the same table.
		if (grid == null) {
			Utils.dispose(displayText);
			createGrid(container);
		}
		
		refresh(false);
	}
	
	private void refresh(boolean force) {
		// An empty selection needs no fetch. The list is emptied, and then the table is updated at
		// once, or the status error is shown if there is no table yet.
		if (objects.isEmpty()) {
			entries.clear();
			filter();
			return;
		}
		
		Utils.runInExecutingWidget(this, "Refreshing Fields...", monitor -> {
			// The progress total is one unit per object, and each task adds one after its fields
			// are in, so three objects move the bar through 1, 2 and 3 of 3.
			monitor.beginTask("Fetching Object details...", objects.size());
			
			try {
				// The executor's thread count comes from the connection, so up to that many object
				// details may be fetched at the same time.
				ParallelExecutor executor = new ParallelExecutor("Fetching Object details", conn.getThreads());
				List<SobjectField> fields = new ArrayList<>();
				
				objects.forEach(obj -> executor.submit(() -> {
					// A cancelled run skips the remaining objects, and the fields already gathered
					// are still shown as the result.
					if (monitor.isCanceled()) {
						return;
					}

					monitor.subTask(obj.getName());
					SobjectDetails sobj = conn.getSobject(obj.getName(), force, true);
					
					// ArrayList is not thread-safe, so the parallel tasks append under a lock on
					// the list. Rows end up grouped by object in completion order, which can
					// differ between runs.
					synchronized (fields) {
						fields.addAll(sobj.getFields());
					}
					
					monitor.worked(1);
				}));

				// Blocks this background job until the submitted tasks have finished, so fields is
				// complete before it replaces entries.
				executor.await();

				// entries gets the new list in one assignment, and the table is touched only
				// through syncExec because SWT widgets must be used on the UI thread.
				entries = fields;
				Utils.syncExec(() -> filter());
			} catch (Exception e) {
				// A failure before the assignment leaves entries with its previous contents, and
				// the error is shown on the UI thread.
				Utils.syncExec(() -> Utils.handleException(e));
			}
		});
	}
}
