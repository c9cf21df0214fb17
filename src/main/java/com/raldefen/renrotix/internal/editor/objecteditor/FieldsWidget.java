/*
 * Shows the fields of one Salesforce object, taken from a connection, in a data grid with a
 * toolbar, a field filter menu, a context menu and an optional details pane beside it. The
 * constructor builds the toolbar, then the grid and details pane inside a sash, then sets the pane
 * sizes. The grid stays empty until init() loads it. Later reloads come from filter changes and
 * from Sobject_Refreshed events. Rows are the object's fields that pass the current FieldsFilter,
 * which is written to preferences on every change. Context actions hand off to ActionsManager,
 * dialogs and Salesforce setup pages, and several of them depend on the license level.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import static com.raldefen.common.core.type.TypeUtils.compare;
import static java.util.stream.Collectors.toList;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.clonefields.DeleteFieldsDialog;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.FieldsFilter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldsWidget extends RfeMarginComposite implements Initable {
	/**
	 * Preference key that seeds showDetailsWidget and is also handed to the toolbar toggle that
	 * flips it.
	 */
	private static final String PREF_SHOW_DETAILS_WIDGET = "fields.showDetailsWidget";
	private Connection conn;
	private String sobject;
	/**
	 * Cached description of the object, replaced when a matching refresh event arrives; grid
	 * input, status text and the menus all read from it.
	 */
	private SobjectDetails sobjectDetails;
	private DatatableGrid<SobjectField> grid;
	/**
	 * Guards init() so the grid is loaded at most once.
	 */
	private boolean initDone;
	private RfeToolBar tb;
	private Refresher refresher = new Refresher();
	/**
	 * Whether the details pane is visible; defaults to hidden when no preference is stored.
	 */
	private Boolean showDetailsWidget = Preferences.getBoolean(PREF_SHOW_DETAILS_WIDGET, false);
	private FieldDetailsWidget fieldWidget;
	private RfeSash sash;
	/**
	 * Current filter applied to the field list; the filter menu gets it through a supplier and
	 * returns the changed value through filterFields.
	 */
	private FieldsFilter filter = Preferences.getFieldsWidgetFilter();

	public FieldsWidget(Composite parent, Connection conn, String sobject) {
		super(parent);
		this.conn = conn;
		this.sobject = sobject;
		this.sobjectDetails = conn.getSobjectInProgress(sobject);

		// setDetailsSize must run after createGrid because it uses the sash and details widget
		// created there. Building the toolbar first causes no trouble: its lambdas only reach grid
		// when they are invoked.
		createToolBar();
		createGrid();
		setDetailsSize();

		// Refresh events for any object on any connection reach this handler, which discards those
		// that do not match.
		subs.subscribe(Events.Sobject_Refreshed, e -> handleSobjectRefreshed((SobjectDetails) e.getData()));
	}

	private void createToolBar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refresh());
		tb.separator();
		// The supplier is read each time the menu content is built, so the check marks show the
		// filter as it is at that moment.
		addFieldFilterMenu(conn, () -> filter, filter -> filterFields(filter));
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.addSearchCols(val -> grid.setSearchCols(val));

		tb.separator();
		// The callback stores the new flag and resizes the sash panes straight away.
		tb.buttonToggle("all_instances.gif", null, "Toggle Field details widget to the right", showDetailsWidget,
				PREF_SHOW_DETAILS_WIDGET, val -> {
					showDetailsWidget = val;
					setDetailsSize();
				});

		tb.separator();
		tb.addStatus();
	}

	/**
	 * Builds a dropdown whose items are created inside the lambda from the filter the supplier
	 * returns. Each check item passes the result of the matching setter to the consumer, so every
	 * click triggers one reload.
	 */
	public void addFieldFilterMenu(Connection conn, Supplier<FieldsFilter> filterSupplier,
			Consumer<FieldsFilter> consumer) {
		tb.addMenu(null, "icons2/filter.png;icons2/filter_dark.png", null, mgr -> {
			FieldsFilter filter = filterSupplier.get();

			mgr.separator();
			mgr.add("Category:");
			mgr.addCheck("Standard Fields", filter.isStandardFields(),
					checked -> consumer.accept(filter.setStandardFields(checked)));
			mgr.addCheck("Custom Fields", filter.isCustomFields(),
					checked -> consumer.accept(filter.setCustomFields(checked)));
			mgr.addCheck("System Fields", filter.isSystemFields(),
					checked -> consumer.accept(filter.setSystemFields(checked)));

			mgr.separator();
			mgr.add("Type:");
			// Sets all fourteen type flags and then notifies once, so the grid reloads a single
			// time. The category and source flags are left as they are.
			mgr.add("  Select All", () -> {
				filter.setBooleanFields(true);
				filter.setDateFields(true);
				filter.setFormulaFields(true);
				filter.setNumberFields(true);
				filter.setCurrencyFields(true);
				filter.setPercentFields(true);
				filter.setOtherFields(true);
				filter.setPicklistFields(true);
				filter.setReferenceFields(true);
				filter.setRollupFields(true);
				filter.setTextFields(true);
				filter.setPhoneFields(true);
				filter.setUrlFields(true);
				filter.setEmailFields(true);
				consumer.accept(filter);
			});
			// Clears the same fourteen type flags with a single notification. The category and
			// source flags still apply.
			mgr.add("  Unselect All", () -> {
				filter.setBooleanFields(false);
				filter.setDateFields(false);
				filter.setFormulaFields(false);
				filter.setNumberFields(false);
				filter.setCurrencyFields(false);
				filter.setPercentFields(false);
				filter.setOtherFields(false);
				filter.setPicklistFields(false);
				filter.setReferenceFields(false);
				filter.setRollupFields(false);
				filter.setTextFields(false);
				filter.setPhoneFields(false);
				filter.setUrlFields(false);
				filter.setEmailFields(false);
				consumer.accept(filter);
			});
			mgr.addCheck("Boolean", filter.isBooleanFields(),
					checked -> consumer.accept(filter.setBooleanFields(checked)));
			mgr.addCheck("Date/Time", filter.isDateFields(), checked -> consumer.accept(filter.setDateFields(checked)));
			mgr.addCheck("Email", filter.isEmailFields(), checked -> consumer.accept(filter.setEmailFields(checked)));
			mgr.addCheck("Formula", filter.isFormulaFields(),
					checked -> consumer.accept(filter.setFormulaFields(checked)));
			mgr.addCheck("Lookup/Master Detail", filter.isReferenceFields(),
					checked -> consumer.accept(filter.setReferenceFields(checked)));
			mgr.addCheck("Number", filter.isNumberFields(), checked -> consumer.accept(filter.setNumberFields(checked)));
			mgr.addCheck("Currency", filter.isCurrencyFields(),
					checked -> consumer.accept(filter.setCurrencyFields(checked)));
			mgr.addCheck("Percent", filter.isPercentFields(),
					checked -> consumer.accept(filter.setPercentFields(checked)));
			mgr.addCheck("Phone", filter.isPhoneFields(), checked -> consumer.accept(filter.setPhoneFields(checked)));
			mgr.addCheck("Picklist/Multi Picklist", filter.isPicklistFields(),
					checked -> consumer.accept(filter.setPicklistFields(checked)));
			mgr.addCheck("Rollup", filter.isRollupFields(), checked -> consumer.accept(filter.setRollupFields(checked)));
			mgr.addCheck("Text/Text Area", filter.isTextFields(),
					checked -> consumer.accept(filter.setTextFields(checked)));
			mgr.addCheck("Url", filter.isUrlFields(), checked -> consumer.accept(filter.setUrlFields(checked)));
			mgr.addCheck("Other", filter.isOtherFields(), checked -> consumer.accept(filter.setOtherFields(checked)));

			mgr.separator();
			mgr.add("Source:");
			mgr.addCheck("Org Local", filter.isShowOrgLocal(),
					checked -> consumer.accept(filter.setShowOrgLocal(checked)));
			mgr.addCheck("Managed Packages", filter.isShowNamespaced(),
					checked -> consumer.accept(filter.setShowNamespaced(checked)));
		});
	}

	/**
	 * Stores the filter, persists it so later widgets start with the same choice, and rebuilds the
	 * grid rows.
	 */
	private void filterFields(FieldsFilter filter) {
		this.filter = filter;
		Preferences.setFieldsWidgetFilter(filter);
		setInput();
	}

	/**
	 * Recomputes the rows from the full field list each time, so turning a flag back on brings
	 * those fields back. For example, 50 fields of which 12 match gives the grid 12 rows.
	 */
	private void setInput() {
		grid.setInput(
				sobjectDetails.getFields().stream().filter(field -> filter.isMatches(conn, field)).collect(toList()));
	}

	/**
	 * Gives the grid 70 percent and the details pane 30 percent, or hides the pane with 0. When
	 * the pane is shown it is sent the current selection, because selection changes are not
	 * forwarded while it is hidden.
	 */
	private void setDetailsSize() {
		if (showDetailsWidget) {
			sash.setSizes(70, 30);
			handleFieldSelectionChange();
		} else {
			sash.setSizes(100, 0);
		}
	}

	/**
	 * Reloads the object description from the connection with the force flag set, running through
	 * the refresher with a progress monitor. The grid is not updated here; that happens in
	 * handleSobjectRefreshed when a Sobject_Refreshed event arrives.
	 */
	private void refresh() {
		refresher.runInExecutingWidget(this, "Refreshing Fields...",
				monitor -> conn.getSobject(sobject, true, monitor));
	}

	/**
	 * Ignores the event if the grid is disposed, the connection differs, or the object name
	 * differs (compared without case). The description is read again from the connection rather
	 * than taken from the event payload. The grid is then updated through syncExec.
	 */
	private void handleSobjectRefreshed(SobjectDetails sobjDetails) {
		if (Utils.isDisposed(grid) || !conn.equals(sobjDetails.getConnection())
				|| !sobject.equalsIgnoreCase(sobjDetails.getName())) {
			return;
		}

		sobjectDetails = conn.getSobjectInProgress(sobject);
		Utils.syncExec(() -> setFieldsInput());
	}

	/**
	 * The horizontal sash holds the grid first and the details widget second. That order decides
	 * which pane gets the 70 and which gets the 30 in setDetailsSize.
	 */
	private void createGrid() {
		sash = new RfeSash(this, SWT.HORIZONTAL);

		DatatableOptions<SobjectField> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setShowFilter(false);
		// The status consumer ignores its message and recounts the rows in updateTbStatus.
		options.setStatusConsumer(msg -> updateTbStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		// The open handler is fieldSelected; the selection handler only feeds the details pane.
		options.setOpenHandler(this::fieldSelected);
		options.setConnection(conn);
		options.setCopyOtherMenuManager(this::addCopyOtherMenuItems);
		options.setRecordsPlural("Fields");
		options.setSelectionHandler(sel -> handleFieldSelectionChange());

		options.addColumn("Label", DatatableColType.text, 200, value -> value.getLabel(),
				value -> ImageProvider.getImage(value));
		options.addColumn("Name", DatatableColType.text, 200, value -> value.getName());
		options.addColumn("Type", DatatableColType.text, 150, true, value -> value.getTypeExtended(), null,
				value -> Dtils.emptyIfNull(value.getCalculatedFormula()), null);
		options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getNamespace());

		options.addColumn("Custom Field", DatatableColType.boolean_, 100, value -> value.isCustom());
		// Boolean fields always show false here, whatever isRequired returns.
		options.addColumn("Required", DatatableColType.boolean_, 75,
				value -> value.isTypeBoolean() ? false : value.isRequired());
		options.addColumn("CRUD", DatatableColType.text, 50, value -> value.getCrud());
		options.addColumn("Description", DatatableColType.text, 200, value -> value.getDescription());
		options.addColumn("Length", DatatableColType.number, 75, value -> Dtils.nullIfZero(value.getLength()));
		options.addColumn("Precision", DatatableColType.number, 100, value -> Dtils.nullIfZero(value.getPrecision()));
		options.addColumn("Scale", DatatableColType.number, 75, value -> Dtils.nullIfZero(value.getScale()));
		options.addColumn("Extra Type Info", DatatableColType.text, 100, value -> value.getExtraTypeInfo());
		options.addColumn("Inline Help", DatatableColType.text, 200, value -> value.getInlineHelpText());
		options.addColumn("Controlling Field", DatatableColType.text, 200, value -> value.getControllerName());
		options.addColumn("Calculated", DatatableColType.boolean_, 100, value -> value.isCalculated());
		options.addColumn("Calculated Formula", DatatableColType.text, 100, value -> value.getCalculatedFormula());
		options.addColumn("Rollup", DatatableColType.text, 100, value -> value.getRollupFormula());
		options.addColumn("Compound Field Name", DatatableColType.text, 100, value -> value.getCompoundFieldName());
		options.addColumn("Case Sensitive", DatatableColType.boolean_, 100, value -> value.isCaseSensitive());
		options.addColumn("Defaulted on Create", DatatableColType.boolean_, 100, value -> value.isDefaultedOnCreate());
		options.addColumn("Default Value", DatatableColType.text, 100, value -> value.getDefaultValue());
		options.addColumn("Default Value Formula", DatatableColType.boolean_, 100,
				value -> value.getDefaultValueFormula());
		options.addColumn("Deprecated", DatatableColType.boolean_, 100, value -> value.isDeprecatedAndHidden());
		options.addColumn("Encrypted", DatatableColType.boolean_, 100, value -> value.isEncrypted());
		options.addColumn("External Id", DatatableColType.boolean_, 100, value -> value.isExternalId());
		options.addColumn("Unique", DatatableColType.boolean_, 100, value -> value.isUnique());
		options.addColumn("Dependent Picklist", DatatableColType.boolean_, 100, value -> value.isDependentPicklist());
		// Non-picklist fields give null, so their cell is blank rather than 0. Picklist and
		// multi-picklist fields show how many values they have.
		options.addColumn("Picklist Values Count", DatatableColType.text, 75,
				value -> !value.isTypePicklist() && !value.isTypeMultiPicklist() ? null
						: value.getPicklistValues().size());
		options.addColumn("Name Field", DatatableColType.boolean_, 100, value -> value.isNameField());
		options.addColumn("Name Pointing", DatatableColType.boolean_, 100, value -> value.isNamePointing());
		options.addColumn("Cascade Delete", DatatableColType.boolean_, 100, value -> value.isCascadeDelete());
		options.addColumn("Autonumber", DatatableColType.boolean_, 100, value -> value.isAutoNumber());
		options.addColumn("Aggregatable", DatatableColType.boolean_, 100, value -> value.isAggregatable());
		options.addColumn("Creatable", DatatableColType.boolean_, 100, value -> value.isCreateable());
		options.addColumn("Filterable", DatatableColType.boolean_, 100, value -> value.isFilterable());
		options.addColumn("Lookup Filter", DatatableColType.text, 100, value -> value.getLookupFilterInfo());
		options.addColumn("Groupable", DatatableColType.boolean_, 100, value -> value.isGroupable());
		options.addColumn("Html Formatted", DatatableColType.boolean_, 100, value -> value.isHtmlFormatted());
		options.addColumn("Id Lookup", DatatableColType.boolean_, 100, value -> value.isIdLookup());
		options.addColumn("Restricted Picklist", DatatableColType.boolean_, 100, value -> value.isRestrictedPicklist());
		options.addColumn("Sortable", DatatableColType.boolean_, 100, value -> value.isSortable());
		options.addColumn("Updatable", DatatableColType.boolean_, 100, value -> value.isUpdateable());
		options.addColumn("Display Location in Decimal", DatatableColType.boolean_, 100,
				value -> value.isDisplayLocationInDecimal());
		options.addColumn("High Scale Number", DatatableColType.boolean_, 100, value -> value.isHighScaleNumber());
		options.addColumn("Permissionable", DatatableColType.boolean_, 100, value -> value.isPermissionable());
		options.addColumn("Polymorphic Foreign Key", DatatableColType.boolean_, 100,
				value -> value.isPolymorphicForeignKey());
		options.addColumn("Query By Distance", DatatableColType.boolean_, 100, value -> value.isQueryByDistance());
		options.addColumn("Relationship Name", DatatableColType.text, 100, value -> value.getRelationshipName());
		options.addColumn("Write Requires Master Read", DatatableColType.boolean_, 100,
				value -> value.isWriteRequiresMasterRead());
		options.addColumn("Restricted Delete", DatatableColType.boolean_, 100, value -> value.isRestrictedDelete());
		options.addColumn("Search Prefilterable", DatatableColType.boolean_, 100,
				value -> value.isSearchPrefilterable());

		// Checked once while the grid is built, so these columns exist only if the license was
		// paid at that time.
		if (LicenseService.INSTANCE.isPaid()) {
			options.addColumn("Compact Layoutable", DatatableColType.boolean_, 100,
					value -> value.isCompactLayoutable());
			options.addColumn("Field History Tracked", DatatableColType.boolean_, 100,
					value -> value.isFieldHistoryTracked());
			options.addColumn("Indexed", DatatableColType.boolean_, 100, value -> value.isIndexed());
			options.addColumn("List Filterable", DatatableColType.boolean_, 100, value -> value.isListFilterable());
			options.addColumn("List Sortable", DatatableColType.boolean_, 100, value -> value.isListSortable());
			options.addColumn("List Visible", DatatableColType.boolean_, 100, value -> value.isListVisible());
			options.addColumn("Workflow Filterable", DatatableColType.boolean_, 100,
					value -> value.isWorkflowFilterable());

			options.addColumn("Summarized Field", DatatableColType.text, 100, v -> v.getSummarizedField());
			options.addColumn("Summary Operation", DatatableColType.text, 100, v -> v.getSummaryOperation());
			options.addColumn("Summary Foreign Key", DatatableColType.text, 100, v -> v.getSummaryForeignKey());
			// A null item list gives a null cell. Otherwise each item's formula format is joined
			// with " and ", so items "A = 1" and "B = 2" become "A = 1 and B = 2".
			options.addColumn("Summary Filter Items", DatatableColType.text, 100,
					v -> v.getSummaryFilterItems() == null ? null
							: v.getSummaryFilterItems().stream().map(i -> i.getFormulaFormat())
									.collect(Collectors.joining(" and ")));

			options.addColumn("Id", DatatableColType.text, 150, value -> value.getId());
			options.addColumn("Created By", DatatableColType.text, 100, value -> value.getCreatedByName());
			options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
			options.addColumn("Modified By", DatatableColType.text, 100, value -> value.getLastModifiedByName());
			options.addColumn("Modified Date", DatatableColType.datetime, 100, value -> value.getLastModifiedDate());
		}

		// Added after the paid block, so these two columns always come last.
		options.addColumn("Base Type", DatatableColType.text, 100, value -> value.getTypeDerived());
		options.addColumn("Sfdc Type", DatatableColType.text, 100, value -> value.getType());

		// The grid must be created before the details widget to keep the sash order described
		// above.
		grid = new DatatableGrid<>(sash, options);
		fieldWidget = new FieldDetailsWidget(sash, conn, sobjectDetails);
	}

	/**
	 * Forwards the selection only while the pane is visible and not disposed. A hidden pane
	 * catches up in setDetailsSize.
	 */
	private void handleFieldSelectionChange() {
		if (showDetailsWidget && !Utils.isDisposed(fieldWidget)) {
			fieldWidget.setField(grid.getSelection());
		}
	}

	/**
	 * Shows "50 fields" when every field is listed, or "12 of 50 fields" when the filter or search
	 * has reduced the rows.
	 */
	private void updateTbStatus(String msg) {
		if (grid.getRecords().size() == sobjectDetails.getFields().size()) {
			tb.setStatus("" + sobjectDetails.getFields().size() + " fields");
		} else {
			tb.setStatus("" + grid.getRecords().size() + " of " + sobjectDetails.getFields().size() + " fields");
		}
	}

	/**
	 * Open handler for the grid. For a Reference field it opens the referenced objects, limited to
	 * the first chunk of five: with seven targets only the first five open. Other types go to
	 * viewFieldInfo, which reads the grid selection rather than the list passed in.
	 */
	protected void fieldSelected(List<SobjectField> fields) {
		if (fields.isEmpty()) {
			return;
		}

		SobjectField field = fields.get(0);

		if ("Reference".equalsIgnoreCase(field.getType().toString())) {
			ActionsManager.instance.openSobjects(conn,
					(List) Lists.partition(field.getReferenceTo(), 5).get(0));
		} else {
			viewFieldInfo();
		}
	}

	/**
	 * Reads the selection and license state at the moment it runs, so items appear or disappear
	 * depending on what is selected.
	 */
	private void addMenuItems(RfeMenuManager menuMgr) {
		ActionsManager actions = ActionsManager.instance;
		if (grid.isSelected()) {
			menuMgr.add(Utils.newAction("Open", this::viewFieldInfo));
		}
		// Lists every other connection and opens the object with the same name on the chosen one.
		List<Connection> conns = ConnectionService.INSTANCE.getConnectionsExcept(conn);
		if (!conns.isEmpty()) {
			menuMgr.addMenu("Open In", cmgr -> {
				conns.forEach(connLoop -> {
					cmgr.add(connLoop.getName(),
							() -> ActionsManager.instance.openSobject(connLoop, sobject));
				});
			});
		}

		// Because && binds tighter than ||, this reads as (paid and not a custom-defined object)
		// or the object has an Id. An object with an Id gets the Salesforce UI menu under any
		// license.
		if (LicenseLimits.instance.isPaid() && !sobjectDetails.isCustomDefinedObject()
				|| Dtils.isNotBlank(sobjectDetails.getId())) {
			menuMgr.addMenu("Open Salesforce UI", null, mgr -> {
				mgr.add("View Page", () -> viewFieldsInSalesforce(false));
				mgr.add("Edit Page", () -> viewFieldsInSalesforce(true));
				mgr.add("New Field Page", () -> newFieldsInSalesforce());
			});
		}

		if (LicenseLimits.instance.isPaid()) {
			// Parent fields
			menuMgr.addMenu("View Parent Object", cmgr -> {
				// Relationships without a relationship name are dropped. Standard ones are listed
				// first and custom ones after a separator, each sorted by relationship name. A
				// trailing "*" marks any relationship type other than lookup, for example
				// "Parent__r (Parent__c)*".
				List<ParentField> parentFields = sobjectDetails.getParentFields().stream()
						.filter(cfld -> Dtils.isNotBlank(cfld.getRelationshipName())).collect(toList());
				parentFields.stream().filter(cfld -> !cfld.isCustom())
						.sorted(compare(v -> v.getRelationshipName())).forEach(cfld -> {
					cmgr.add(cfld.getRelationshipName() + " (" + cfld.getObjectName() + ")"
							+ (cfld.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*"),
							() -> actions.openSobject(conn, cfld.getObjectName()));
				});
				cmgr.separator();
				parentFields.stream().filter(cfld -> cfld.isCustom())
						.sorted(compare(v -> v.getRelationshipName())).forEach(cfld -> {
					cmgr.add(cfld.getRelationshipName() + " (" + cfld.getObjectName() + ")"
							+ (cfld.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*"),
							() -> actions.openSobject(conn, cfld.getObjectName()));
				});
			});
			// Child object
			menuMgr.addMenu("View Child Object", cmgr -> {
				// Built the same way as the parent menu but from child relationships, with the
				// child object's name in parentheses and no "*" marker.
				List<ChildField> childFields = sobjectDetails.getChildRelationships().stream()
						.filter(cfld -> Dtils.isNotBlank(cfld.getRelationshipName())).collect(toList());
				childFields.stream().filter(cfld -> !cfld.isCustom())
						.sorted(compare(v -> v.getRelationshipName())).forEach(cfld -> {
					cmgr.add(cfld.getRelationshipName() + " (" + cfld.getChildSObject() + ")",
							() -> actions.openSobject(conn, cfld.getChildSObject()));
				});
				cmgr.separator();
				childFields.stream().filter(cfld -> cfld.isCustom())
						.sorted(compare(v -> v.getRelationshipName())).forEach(cfld -> {
					cmgr.add(cfld.getRelationshipName() + " (" + cfld.getChildSObject() + ")",
							() -> actions.openSobject(conn, cfld.getChildSObject()));
				});
			});

			menuMgr.add("View Picklist Values", () -> viewPicklistValues());
		}

		// Creating, cloning and deleting fields require the ProPlus level. Clone and delete also
		// need a selection.
		if (LicenseLimits.instance.isProPlus()) {
			menuMgr.separator();
			menuMgr.add(Utils.newAction("New Fields", this::newFields));
			if (grid.isSelected()) {
				menuMgr.add(Utils.newAction("Clone Fields",
						() -> ActionsManager.instance.cloneFields(conn, sobject, grid.getSelections())));
				menuMgr.add(Utils.newAction("Delete Fields", this::deleteFields));
			}
		}
		menuMgr.separator();
		// Unlike the toolbar button, this calls getSobjectInProgress with the force flag directly,
		// without the refresher and its progress monitor.
		menuMgr.add(Utils.newAction("Refresh", () -> conn.getSobjectInProgress(sobjectDetails.getName(), true)));
		if (grid.isSelected()) {
			menuMgr.add("Execute as Soql",
					() -> ActionsManager.instance.executeAsSoql(conn, sobject, grid.getSelections()));
		}
		// Shown only when the first selected field has non-blank documentation.
		if (grid.isSelected() && grid.getSelection() != null
				&& Dtils.isNotBlank(grid.getSelection().getDocumentation())) {
			menuMgr.add(Utils.newAction("View Docs", () -> Utils.showLongText(
					"Field Docs - " + grid.getSelection().getName(), grid.getSelection().getDocumentation())));
		}
		if (LicenseLimits.instance.isProPlus() && grid.isSelected()) {
			// Each selected field is sent as "Object.Field", one per line. For example, Name and
			// Industry on Account become "Account.Name\nAccount.Industry".
			menuMgr.add("View Metadata Dependency",
					() -> ActionsManager.instance.openMetadataDependency(conn, MetadataType.CustomField,
							Dtils.join(
									Dtils.mapValues(grid.getSelections(),
											f -> sobject + "." + f.getName()),
									"\n")));
			menuMgr.add("View Access",
					() -> ActionsManager.instance.viewFieldAccess(conn, sobject, grid.getSelections()));
		}

	}

	/**
	 * Uses the selected picklist-based fields. If none are selected, it falls back to every
	 * picklist-based field of the object, and shows an error only when the object has none.
	 */
	private void viewPicklistValues() {
		List<SobjectField> flds = grid.getSelections().stream().filter(it -> it.isTypePicklistBased())
				.collect(toList());
		if (flds.isEmpty()) {
			flds = sobjectDetails.getFields().stream().filter(it -> it.isTypePicklistBased()).collect(toList());
		}

		if (flds.isEmpty()) {
			Utils.showError("No Picklist Fields", "There are no picklist fields to show");
			return;
		}
		ObjectPicklistValuesDialog dialog = new ObjectPicklistValuesDialog(Utils.getMainShell(), conn,
				sobjectDetails.getName(), Dtils.mapValues(flds, it -> it.getName()));
		dialog.open();
	}

	/**
	 * Opens one page per selected field. A field with an Id opens "/Id", or "/Id/e" for editing. A
	 * standard field without an Id is addressed by its name together with the object's name for
	 * standard objects, or the object's Id for custom-defined ones. Edit mode uses separate setup
	 * paths.
	 */
	private void viewFieldsInSalesforce(boolean edit) {
		for (SobjectField fld : grid.getSelections()) {
			if (Dtils.isNotBlank(fld.getId())) {
				conn.openSalesforcePath("/" + fld.getId() + (edit ? "/e" : ""));
			} else if (!fld.isCustom()) {
				if (!edit) {
					if (!sobjectDetails.isCustomDefinedObject()) {
						// Not custom
						conn.openSalesforcePath("/_ui/common/config/field/StandardFieldAttributes/d?id="
								+ fld.getName() + "&type=" + sobjectDetails.getName());
					} else if (Dtils.isNotBlank(sobjectDetails.getId())) {
						conn.openSalesforcePath("/_ui/common/config/field/StandardFieldAttributes/d?id="
								+ fld.getName() + "&type=" + sobjectDetails.getId());
					}
				} else {
					// Edit of standard fields
					if (!sobjectDetails.isCustomDefinedObject()) {
						conn.openSalesforcePath("/_ui/common/lookupFilters/FieldAttributesUi/e?FieldOrColumn="
								+ fld.getName() + "&Table=" + sobjectDetails.getName());
					} else {
						conn.openSalesforcePath(
								"/p/setup/custent/CustomEntityNameFieldEdit?id=" + fld.getName());
					}
				}
			}
		}
	}

	/**
	 * Extra item in the grid's copy menu that passes the selected fields to the connection service
	 * to build a SOQL query.
	 */
	private void addCopyOtherMenuItems(RfeMenuManager mgr) {
		mgr.add(Utils.newAction("Copy as Soql", () -> ConnectionService.INSTANCE
				.copyFieldsAsSoql(sobjectDetails, grid.getSelections())));
	}

	/**
	 * Custom-defined objects are addressed by Id, and standard objects by name.
	 */
	private void newFieldsInSalesforce() {
		if (sobjectDetails.isCustomDefinedObject()) {
			conn.openSalesforcePath(
					"/p/setup/field/NewCustomFieldStageManager?entity=" + sobjectDetails.getId());
		} else {
			conn.openSalesforcePath(
					"/p/setup/field/NewCustomFieldStageManager?entity=" + sobjectDetails.getName());
		}
	}

	/**
	 * Shared entry point for init() and the refresh handler.
	 */
	private void setFieldsInput() {
		setInput();
	}

	private void newFields() {
		new FieldsEditDialog(Utils.getMainShell(), conn, sobject, DialogMode.add).open();
	}

	/**
	 * Only custom fields whose names do not end in "__s" are passed to the dialog. Selecting Name,
	 * Foo__c and Loc__s passes only Foo__c, and an empty result shows the error and stops.
	 */
	private void deleteFields() {
		List<SobjectField> fields = grid.getSelections().stream()
				.filter(fld -> fld.isCustom() && !fld.getName().endsWith("__s")).collect(toList());

		if (fields.isEmpty()) {
			Utils.showError("No Fields Selected",
					"Plese select one or more custom fields and try again.\n\nIf you are trying to delete complex field (like Geolocation), make sure you select the base field.");
			return;
		}
		new DeleteFieldsDialog(Utils.getMainShell(), conn, sobject, fields).open();
	}

	/**
	 * Works on the first selected field only. Under a free license it opens the picklist dialog if
	 * the field has values and otherwise does nothing. Other licenses get the full details dialog.
	 */
	private void viewFieldInfo() {
		List<SobjectField> fields = grid.getSelections();
		if (fields.isEmpty()) {
			return;
		}

		SobjectField field = fields.get(0);
		if (LicenseService.INSTANCE.isFree()) {
			if (!field.getPicklistValues().isEmpty()) {
				PickListValuesDialog dialog = new PickListValuesDialog(Utils.getMainShell(), field);
				dialog.open();
			}
			return;
		}

		FieldDetailsDialog dialog = new FieldDetailsDialog(Utils.getMainShell(), conn, sobjectDetails, field);
		dialog.open();
	}

	@Override
	public void init() {
		if (!initDone) {
			initDone = true;
			setFieldsInput();
		}
	}

	public void setSelection(SobjectField field) {
		grid.setSelection(field);
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Does nothing for null. Otherwise it moves focus to the grid before selecting, so the
	 * selected row is shown in the focused control.
	 */
	public void setField(SobjectField field) {
		if (field == null) {
			return;
		}
		grid.setFocus();
		grid.setSelection(field);
	}

	@Override
	public boolean setFocus() {
		return Utils.setFocus(grid);
	}
}
