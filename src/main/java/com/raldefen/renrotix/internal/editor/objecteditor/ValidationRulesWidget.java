/*
 * Shows the validation rules of one sobject in a searchable grid with a toolbar, built on the
 * first init call and only for Pro-Plus licences. The constructor captures the sobject details
 * once through conn.getSobjectInProgress. Each refresh uses them to choose the lookup key for the
 * known query handler, then runs filter on the UI thread to feed the full list to the grid and
 * reapply the search text. Rules are reloaded only by init or the toolbar button, which forces the
 * fetch. The menu opens the selected rules' pages or, for a single selection, their metadata
 * dependencies.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ValidationRulesWidget extends RfeMarginComposite implements Initable {
	private String sobjName; // sobj API name
	private Connection conn;
	
	private RfeToolBar tb;
	/**
	 * The full list from the last refresh; filter passes all of it to the grid before the search
	 * narrows it.
	 */
	private List<ValidationRuleRecord> rules; // complete data
	private DatatableGrid<ValidationRuleRecord> grid;
	private Refresher refresher = new Refresher();
	/**
	 * Set only in the constructor, so every refresh picks its key from these same details.
	 */
	private SobjectDetails sobj;

	public ValidationRulesWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		this.conn = conn;
		this.sobjName = sobjName;
		// Loaded here so sobj already exists when init triggers the first refresh.
		sobj = conn.getSobjectInProgress(sobjName);
	}
	
	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		// The typed value is ignored, because filter reads the query back through
		// tb.getSearchDataQuery.
		tb.addSearchRows(val -> filter());
		tb.separator();
		tb.addStatus();
	}
	
	private void createGrid(Composite parent) {
		DatatableOptions<ValidationRuleRecord> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setShowFilter(false);
		// Grid status goes to the toolbar, so init must create the toolbar before the grid.
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		options.setConnection(conn);
		options.setRecordsPlural("Validation Rules");
		options.addColumn("Name", DatatableColType.text, 300, value -> value.getValidationName(), value->UIResources.getImage("icons2/checkConstraint.png"));
		options.addColumn("Namespace", DatatableColType.text, 75, value -> value.getNamespace());
		options.addColumn("Active", DatatableColType.boolean_, 50, value -> value.isActive());
		options.addColumn("Error Display Field", DatatableColType.text, 150, value -> value.getErrorDisplayField());
		options.addColumn("Error Message", DatatableColType.text, 150, value -> value.getErrorMessage());
		options.addColumn("Description", DatatableColType.text, 150, value -> value.getDescription());
		options.addColumn("Created By", DatatableColType.text, 150, value -> value.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 150, value -> value.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 150, value -> value.getModifiedDate());
		grid = new DatatableGrid<>(parent, options);
	}	
	
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Open Salesforce UI", null, openMenu -> {			
			openMenu.add("View Page", () -> openTriggersInSfdcUI());
		});
		
		// Offered only for Pro-Plus licences and a single selected row; the dependency lookup uses
		// that rule's validation name.
		if (LicenseLimits.instance.isProPlus() && grid.isSingleSelection()) {
			mgr.add("View Metadata Dependency", () -> ActionsManager.instance.openMetadataDependency(conn, MetadataType.ValidationRule, grid.getSelection().getValidationName()));
		}		
	}
	
	private void openTriggersInSfdcUI() {
		// Makes one openSalesforceId call per selected rule, using its record Id.
		for (ValidationRuleRecord tri : grid.getSelections()) {
			conn.openSalesforceId(tri.getId());
		}
	}
	
	private void filter() {
		grid.setInput(rules);
		grid.setSearchRows(tb.getSearchDataQuery());		
	}
	
	private void refresh(boolean force) {
		refresher.runInExecutingWidget(this, "Refreshing Validation Rules...", monitor -> {
			// Custom objects are looked up by the value Utils.get15Id returns for the object's Id,
			// and other objects by sobjName. The force flag is passed through, so the button
			// reloads with true and init with false.
			rules = conn.getKnownQueryHandler().getValidationRules(sobj.isCustom() ? Utils.get15Id(sobj.getId()) : sobjName, force, monitor);
			Utils.syncExec(() -> filter());
		});
	}
	
	@Override
	public void init() {
		// The grid == null guard builds the toolbar and grid once and then loads without forcing;
		// later init calls do nothing.
		if (grid == null) {
			if (!LicenseLimits.instance.isProPlus()) {
				new ErrorText(this, "Validation Rules Widget is available in Profressional+ editions");
			} else {
				createToolBar(this);
				createGrid(this);
				refresh(false);
			}
		}
	}

}
