/*
 * Shows the results of one field data analysis run as two panes divided by a sash: a statistics
 * grid with one row per analyzed field, and a values pane for the selected field. The constructor
 * resolves the connection and job from the run's ids, builds both panes, then loads the result
 * into the field grid. Selecting a field rebuilds the values pane. It shows a placeholder unless
 * the field was deep analyzed; otherwise it shows a grid of the field's values with counts overall
 * and per record type. Rows in both grids are tinted by how low their populated percentage is.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.DisplayLabel;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FdaResultWidget extends ConnectionColorComposite {
	
	private DatatableGrid<FdaField> gridFields;
	/**
	 * Set together with selectedSobjectField in handleFieldSelection; the values grid's column
	 * lambdas read both each time they render, so they must describe the field the values grid was
	 * built for.
	 */
	private FdaField selectedField;
	private SobjectField selectedSobjectField;
	private DatatableGrid<String> gridValues;
	/**
	 * Container for the values pane; its children are disposed and recreated on every selection
	 * change.
	 */
	private Composite compValues;
	private FdaRun run;
	private FdaJob job;
	private Connection conn;
	private FdaResult result;

	/**
	 * createFieldsGrid must run before refresh, because refresh calls setInput on gridFields.
	 */
	public FdaResultWidget(Composite parent, FdaRun run) {
		super(parent, ConnectionService.INSTANCE.getConnectionById(run.getConnId()));
		this.run = run;
		this.conn = ConnectionService.INSTANCE.getConnectionById(run.getConnId());
		this.job = FdaService.INSTANCE.getJob(run.getJobId());
		createFieldsGrid(this);
		refresh();
	}

	/**
	 * Builds the field grid in the sash's first child and compValues in its second, so the 3:1
	 * sizes set below give the field grid three quarters of the space.
	 */
	private void createFieldsGrid(Composite parent) {
		RfeSash sash = new RfeSash(parent, SWT.HORIZONTAL);

		RfeMarginComposite comp = new RfeMarginComposite(sash, SWT.NONE);
		
		RfeToolBar tb = new RfeToolBar(comp);
		tb.buttonRefresh(() -> refresh());
		// These lambdas read gridFields when they run, not when they are created, so they see the
		// grid assigned further down.
		tb.addSearchRows((val) -> gridFields.setSearchRows(val));
		tb.addSearchCols((val) -> gridFields.setSearchCols(val));
		tb.separator();
		tb.addStatus();
		
		DatatableOptions<FdaField> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName() + ".fields.v3");
		options.setRecordsPlural("Fields");
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setSelectionHandler(sels -> handleFieldSelection(sels));
		options.setShowFilter(false);
		options.setVirtual(true);
		// Tints a row by populated over analyzed count: below 10 it gets the light error color,
		// from 10 up to 50 the warning color, and otherwise no tint.
		options.setBgColorProvider((value) -> getColor(
				calStatsPercentage(value.getAnalyzedCount(), value.getPopulatedCount())));

		options.addColumn("Object", DatatableColType.text, 100, value -> value.getSobjectName());
		options.addColumn("Field Label", DatatableColType.text, 150, value -> value.getFieldLabel());
		options.addColumn("Field Name", DatatableColType.text, 150, value -> value.getFieldName());
		options.addColumn("Type", DatatableColType.text, 200, value -> value.getFieldType());
		options.addColumn("Analyzed Records", DatatableColType.number, 75, value -> value.getAnalyzedCount());
		options.addColumn("Deep Analyzed", DatatableColType.boolean_, 75, value -> value.isDeepAnalyzed());

		options.addColumn("Populated", DatatableColType.number, 75, value -> value.getPopulatedCount());
		options.addColumn("Populated %", DatatableColType.percent, 75, value -> calStatsPercentage
				(value.getAnalyzedCount(), value.getPopulatedCount()));

		options.addColumn("Default", DatatableColType.number, 75, value -> value.getDefaultCount());
		options.addColumn("Default %", DatatableColType.percent, 75, value -> calStatsPercentage
				(value.getAnalyzedCount(), value.getDefaultCount()));

		options.addColumn("Distinct", DatatableColType.number, 75, value -> value.getDistinctCount());
		options.addColumn("Distinct %", DatatableColType.percent, 75, value -> calStatsPercentage
				(value.getAnalyzedCount(), value.getDistinctCount()));

		options.addColumn("Min Length", DatatableColType.number, 100, value -> value.getMinLength());
		options.addColumn("Max Length", DatatableColType.number, 100, value -> value.getMaxLength());
		
		options.addColumn("Min Value", DatatableColType.number, 100, value -> value.getMinValue());
		options.addColumn("Max Value", DatatableColType.number, 100, value -> value.getMaxValue());
		
		options.addColumn("Earliest", DatatableColType.datetime, 200, value -> value.getEarliestValue());
		options.addColumn("Latest", DatatableColType.datetime, 200, value -> value.getLatestValue());
		
		options.addColumn("First Record Created Date", DatatableColType.datetime, 200, value -> value.getFirstCreated());
		options.addColumn("Last Record Created Date", DatatableColType.datetime, 200, value -> value.getLastCreated());
		 
		options.addColumn("First Record Modified Date", DatatableColType.datetime, 200, value -> value.getFirstModified());
		options.addColumn("Last Record Modified Date", DatatableColType.datetime, 200, value -> value.getLastModified());

		options.addColumn("Field Created By", DatatableColType.text, 100, value -> value.getFieldCreatedBy());
		options.addColumn("Field Created Date", DatatableColType.datetime, 175, value -> value.getFieldCreatedDate());

		options.addColumn("Field Modified By", DatatableColType.text, 100, value -> value.getFieldModifiedBy());
		options.addColumn("Field Modified Date", DatatableColType.datetime, 175, value -> value.getFieldModifiedDate());

		gridFields = new DatatableGrid<>(comp, options);

		compValues = new RfeMarginComposite(sash);

		sash.setSizes(3, 1);

		// Starts the values pane with the placeholder, since nothing is selected yet.
		initValuesArea();
	}

	/**
	 * Fetches the result again by job id and run id and replaces the whole input of the field
	 * grid.
	 */
	private void refresh() {
		result = FdaService.INSTANCE.getResult(run.getJobId(), run.getId());
		gridFields.setInput(result.getFields());
	}
	
	/**
	 * A null return leaves the row's default background. The thresholds are checked in order, so 5
	 * hits only the first branch and 30 hits the second.
	 */
	private Color getColor(Double per) {
		if (per < 10 ) {
			return UIResources.getColorErrorLight();
		} else if (per < 50 ) {
			return UIResources.getColorWarning();
		} 
		return null;
	}

	/**
	 * The guard returns 0.0 when total is null or zero or value is null, which avoids dividing by
	 * zero. Otherwise it passes value first and total second. For example, 200 analyzed and 50
	 * populated calls calculatePercentage(50, 200).
	 */
	private Double calStatsPercentage(Integer total, Integer value) {
		if (total == null || total == 0 || value ==null) return 0.0;
		return Utils.calculatePercentage(value, total);
	}

	/**
	 * Clearing the children first removes any earlier values grid, and layout() is needed so the
	 * newly added label gets sized and shown.
	 */
	private void initValuesArea() {
		Utils.disposeChildren(compValues);
		
		new DisplayLabel(compValues, "Either no field is selected or the field is not deep analyzed");
		
		compValues.layout();
	}

	/**
	 * Rebuilt from scratch for each deep-analyzed selection, because the column set depends on the
	 * field. Picklist columns and record-type columns vary per field, so the old grid cannot be
	 * reused.
	 */
	private void createValuesGrid() {
		Utils.disposeChildren(compValues);
		
		Label lblFieldValues = new Label(compValues, SWT.NONE);
		lblFieldValues.setText("Field Values - " + selectedField.getFieldName());
		
		RfeToolBar tb = new RfeToolBar(compValues);
		tb.addSearchRows((val) -> gridValues.setSearchRows(val));
		tb.separator();
		tb.addStatus();
		
		DatatableOptions<String> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName() + ".values");
		options.setRecordsPlural("Values");
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setShowFilter(false);
		options.setVirtual(true);
		// Colors each value row by that value's "__all__" count over the field's analyzed count.
		// zeroIfNull turns a value with no recorded count into 0, which gives 0% and the error
		// tint.
		options.setBgColorProvider((value) -> getColor(
				calStatsPercentage(selectedField.getAnalyzedCount(), 
						Dtils.zeroIfNull(selectedField.getValueCount("__all__", value)))));
		
		options.addColumn("Value", DatatableColType.text, 150, value -> value);
		// Adds the Undefined and Default columns only for picklist-based fields, looking the field
		// up on the connection by object and field name.
		if (conn.getSobjectInProgress(selectedField.getSobjectName()).
			getField(selectedField.getFieldName()).isTypePicklistBased()) {
			options.addColumn("Undefined", DatatableColType.boolean_, 50, value ->  !isValidPicklistValue(value));
			options.addColumn("Default", DatatableColType.boolean_, 50, value ->  isValidPicklistValueDefault(value));
		}
		options.addColumn("Populated", DatatableColType.int_, 75, 
				value -> Dtils.zeroIfNull(selectedField.getValueCount("__all__", value)));
		
		options.addColumn("Populated %", DatatableColType.percent, 75, value ->  calStatsPercentage
				(selectedField.getAnalyzedCount(), Dtils.zeroIfNull(selectedField.getValueCount("__all__", value))));
		
		// Adds one count column per record type. Each lambda captures its own recordType, so each
		// column reads counts under that record type's key.
		for (String recordType : selectedField.getRecordTypeNames()) {
			options.addColumn("RT: " + recordType, DatatableColType.int_, 100, 
					value -> Dtils.zeroIfNull(selectedField.getValueCount(recordType, value)));
		}

		gridValues = new DatatableGrid<>(compValues, options);
		
		compValues.layout();
	}

	
	/**
	 * Only the first selected row is used; an empty or null selection clears both selected fields
	 * and shows the placeholder.
	 */
	private void handleFieldSelection(List<FdaField> sels) {
		if (sels == null || sels.isEmpty()) {
			selectedField = null;
			selectedSobjectField = null;
		} else {
			selectedField = sels.get(0);
			selectedSobjectField = conn.getSobjectInProgress(selectedField.getSobjectName()).
					getField(selectedField.getFieldName());
		}
		
		if (selectedField == null || !selectedField.isDeepAnalyzed()) {
			initValuesArea();
		} else {
			createValuesGrid();
			gridValues.setInput(new ArrayList<>());
			gridValues.setInput(getValuesList());
		}
	}

	/**
	 * For picklist-based fields, appends each defined picklist value missing from the analyzed
	 * values and then sorts. Picklist values that never occurred therefore still get a row, with
	 * zero counts. For example, analyzed [B, A] and picklist [A, C] give [A, B, C]. Other fields
	 * keep the order returned by getValuesList.
	 */
	private List<String> getValuesList() {
		List<String> values =  selectedField.getValuesList();
		if(!selectedSobjectField.isTypePicklistBased()) {
			return values;
		} else {
			for (PicklistValue value : selectedSobjectField.getPicklistValues()) {
				if(!values.contains(value.getValue())) {
					values.add(value.getValue());
				}
			}
			Collections.sort(values);
			return values;
		}
		
	}

	/**
	 * Returns false for a value that has no picklist entry, so undefined values are never marked
	 * as default.
	 */
	private boolean isValidPicklistValueDefault(String value) {
		PicklistValue pv = selectedSobjectField.getPicklistValue(value);
		return pv == null?false:pv.isDefaultValue();
	}

	/**
	 * True exactly when the field defines a picklist entry for the value; the Undefined column
	 * shows the negation.
	 */
	private boolean isValidPicklistValue(String value) {
		PicklistValue pv  = selectedSobjectField.getPicklistValue(value);
		if (pv != null ) return true;
		return false;
	}

}
