/*
 * Panel for choosing a saved compare-fields profile, running it, and showing one grid row per
 * compared field. The toolbar is built before the grid, and its search and status callbacks reach
 * the grid only when they fire. Compare runs CompareFieldsService.analyze in the background
 * through Refresher, stores the result, and passes its fields to the grid on the UI thread.
 * Profiles are edited in a separate dialog, and the combo is then reloaded from the service.
 */
package com.raldefen.renrotix.internal.comparefields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeComboViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsProfile;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsResult;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsResultField;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows compare fields ui. Allows managing profiles, selecting a profile, displays fields comparicion result.
 *
 */
public class CompareFieldsWidget extends RfeMarginComposite {
	private static final String MANAGE_PROFILES = "__ManageProfiles__";
	private Connection conn;
	private RfeToolBar tb;
	private CompareFieldsService service = CompareFieldsService.instance;
	private DatatableGrid<CompareFieldsResultField> grid;
	private Refresher refresher = new Refresher();
	private RfeComboViewer<CompareFieldsProfile> cboProfiles;
	/**
	 * Latest analysis result. It is written by the background task and read by setInput on the UI
	 * thread.
	 */
	private CompareFieldsResult result;
	private Text txtStatus;

	public CompareFieldsWidget(Composite parent, Connection conn) {
		super(parent);
		this.conn = conn;
		createToolbar();
		createProfileStatus();
		createGrid();
		// Fills the status line for the profile the combo shows at start.
		updateInfo();
	}

	private void createProfileStatus() {
		txtStatus =  new Text(this, SWT.READ_ONLY);
		txtStatus.setBackground(UIResources.getColorWidgetBg());
		txtStatus.setForeground(UIResources.getColorTextFg());
		txtStatus.setText("");
		txtStatus.update();
		txtStatus.setLayoutData(Utils.newGridDataFillingHorizontal());
		
	}

	private void createGrid() {
		DatatableOptions<CompareFieldsResultField> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setTableId(this.getClass().getCanonicalName() + ".v2");
		options.setRecordsPlural("Fields");
		// Each column reads one field of a result row. The property columns hold "source vs
		// target" text, or null when the values match, so a blank cell means no difference.
		options.addColumn("Source Field", DatatableColType.text, 200, v -> v.sourceField);
		options.addColumn("Target Field", DatatableColType.text, 200, v -> v.targetField);
		options.addColumn("Status", DatatableColType.text, 100, v -> v.status);
		options.addColumn("Source Type", DatatableColType.text, 200, v -> v.sourceFieldInfo);
		options.addColumn("Target Type", DatatableColType.text, 200, v -> v.targetFieldInfo);
		options.addColumn("Errors", DatatableColType.text, 200, v -> v.error);
		options.addColumn("Type", DatatableColType.text, 150, v -> v.type);
		options.addColumn("Required", DatatableColType.text, 150, v -> v.required);
		options.addColumn("label", DatatableColType.text, 150, v -> v.label);
		options.addColumn("Length", DatatableColType.text, 150, v -> v.length);
		options.addColumn("Precision", DatatableColType.text, 150, v -> v.precision);
		options.addColumn("Scale", DatatableColType.text, 150, v -> v.scale);
		options.addColumn("Picklists", DatatableColType.text, 150, v -> v.picklists);
		options.addColumn("Formula", DatatableColType.text, 150, v -> v.formula);
		options.addColumn("Default Value", DatatableColType.text, 150, v -> v.defaultValue);
		options.addColumn("External Id", DatatableColType.text, 150, v -> v.externalId);
		options.addColumn("Unique", DatatableColType.text, 150, v -> v.unique);

		grid = new DatatableGrid<>(this, options);
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.buttonManage(null, "Manage profiles", this::manageProfiles);
		cboProfiles = new RfeComboViewer<>(tb, getProfilesToSet(), null);
		// Picking another profile refreshes the status line with that profile's info.
		cboProfiles.setSelectionListener((profile) -> {updateInfo(); return true;});
		tb.addControl(cboProfiles.getControl(), 200);
		tb.buttonExecute("Compare", "", () -> refresh());
		tb.separator();
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.addSearchCols(val -> grid.setSearchCols(val));
		tb.separator();
		tb.addStatus();		
	}

	private void updateInfo() {
		CompareFieldsProfile profile = cboProfiles.getItem();
		txtStatus.setText(profile == null ? "" : "Profile - " + profile.getInfo());
	}

	private List<CompareFieldsProfile> getProfilesToSet() {
		return Dtils.listOf(service.getProfiles());
	}

	/**
	 * With nothing selected, shows a toolbar error and runs nothing.
	 */
	private void refresh() {
		CompareFieldsProfile profile = cboProfiles.getItem();
		if (profile == null || profile.name == "-") {
			tb.setStatusError("Please select a profile. If there are none, create one."); return;
		}
		refresher.runInExecutingWidget(this, "Analyzing...", (monitor) -> {
			result = service.analyze(profile, monitor);
			// The grid must be touched on the UI thread, so setInput is run through syncExec once
			// analyze returns.
			Utils.syncExec(() -> setInput());
		});
	}

	private void setInput() {
		// Replaces all rows with the fields from every object in the profile. Fields skipped under
		// analyzeSpecified have no row.
		grid.setInput(result.fields);
	}

	private void manageProfiles() {
		// Once open returns, the combo is refilled from the service so it shows profiles added or
		// deleted in the dialog.
		new ManageCompareFieldsProfilesDialog(Utils.getMainShell()).open();
		cboProfiles.setItems(getProfilesToSet());
	}
}
