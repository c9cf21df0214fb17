/*
 * Shows one object field in a tabbed dialog built from the connection, object details and field
 * given to the constructor. createDialogArea always adds Properties, Preview Values and Analysis
 * Stats tabs. It adds Picklist Values, Formula and Rollup tabs only when the field has picklist
 * values or a non-blank calculated or rollup formula. The preview tab's widget is initialised
 * through tabSelected when that tab becomes selected, not at build time. The stats tab is gated by
 * the license limits and otherwise shows a grid fed by getStats.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.PropertiesWidget;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class FieldDetailsDialog extends RfeTitleAreaDialog {

	private Connection conn;
	private SobjectDetails sobject;
	private SobjectField field;
	private CTabItem tbtmOverview;
	/**
	 * Kept so tabSelected can recognise the preview tab by identity.
	 */
	private CTabItem tbtmPreviewData;

	private CTabFolder tabFolder;
	private CTabItem tabPicklistValues;
	private CTabItem tabFormula;
	private CTabItem tabStats;
	/**
	 * Assigned only when field analysis is licensed; in the unlicensed path it stays null, and no
	 * menu handler that reads it is registered.
	 */
	private DatatableGrid<FieldInfoFieldAnalysisStats> datatableStats;
	private SobjectFieldPreviewDataWidget fieldPreviewWidget;
	private CTabItem tabRollup;

	public FieldDetailsDialog(Shell parentShell, Connection conn, SobjectDetails sobject, SobjectField field) {
		super(parentShell, "SobjectFieldInfoDialog", true, true);
		this.conn = conn;
		this.sobject = sobject;
		this.field = field;
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The base dialog area holds the title area; the tab folder sits in a one-column container
		// that fills the remaining space.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		tabFolder = new CTabFolder(container, SWT.BORDER);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tabFolder.setUnselectedCloseVisible(false);
		// Each selection event runs tabSelected, which is what starts loading the preview data.
		tabFolder.addSelectionListener(Utils.newSelectionAdapter(e -> {
			tabSelected();
		}));
		
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		
		// Overview and preview tabs are always created first, so they keep the leftmost positions,
		// and Properties is the default selection.
		createOverviewTab(tabFolder);
		createPreviewDataTab(tabFolder);
		tabFolder.setSelection(tbtmOverview);
		
		// Each optional tab that is created takes the selection, so the last one wins: a field
		// with picklist values and a calculated formula opens on Formula, and one that also has a
		// rollup formula opens on Rollup.
		if (!field.getPicklistValues().isEmpty()) {
			createPicklistTab(tabFolder);
			tabFolder.setSelection(tabPicklistValues);
		}
		
		if (Dtils.isNotBlank(field.getCalculatedFormula())) {
			createFormulaTab(tabFolder);			
			tabFolder.setSelection(tabFormula);
		}
		
		if (Dtils.isNotBlank(field.getRollupFormula())) {
			createRollupTab(tabFolder);
			tabFolder.setSelection(tabRollup);
		}
		
		// Created after the optional tabs, so it is always the last tab and is never preselected.
		createStatsTab(tabFolder);
		// With a UI label of Amount and an extended type of Currency, the title reads "Field -
		// Amount - Currency".
		setTitle("Field - " + field.getUILabel() + " - " + field.getTypeExtended());
		
		return area;
	}
	
	/**
	 * Runs on every tab selection but acts only for the preview tab, calling init each time that
	 * tab is chosen.
	 */
	private void tabSelected() {
		if (tabFolder.getSelection() == tbtmPreviewData) {
			fieldPreviewWidget.init();
		}
	}

	private void createStatsTab(CTabFolder tabFolder) {
		tabStats = new CTabItem(tabFolder, SWT.NONE);
		tabStats.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/field-analysis.png"));
		
		tabStats.setText("Analysis Stats");
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(Utils.newGridLayout(1, 0, 0));
		
		// Without the field analysis license, the tab shows only an error text and returns before
		// the grid, its options and its menu handler are set up.
		if (!LicenseLimits.instance.isFieldAnalysisEnabled()) {
			ErrorText error = new ErrorText(comp, "Field Data Analysis feature is available in Enterprise edition");
			error.setLayoutData(Utils.newGridDataFilling());
			tabStats.setControl(comp);
			return;
		}
		
		DatatableOptions<FieldInfoFieldAnalysisStats> options = new DatatableOptions<>();
		// Gives the id
		// "com.raldefen.renrotix.internal.editor.objecteditor.FieldDetailsDialog-stats", built
		// from the canonical class name.
		options.setTableId(getClass().getCanonicalName() + "-stats");
		// The handler is registered only in the licensed path, where datatableStats has been
		// assigned.
		options.setMenuHandler(this::addStatsMenuItems);
		options.addColumn("Profile Name", DatatableColType.text, 150, value -> value.getProfileName());
		options.addColumn("Analyzed At" , DatatableColType.text, 200, value -> value.getAnalyzedAt());
		options.addColumn("Records Processed" , DatatableColType.number, 125, value -> value.getRecordsProcessed());
		options.addColumn("Populated On" , DatatableColType.number, 100, value -> value.getPopulatedCount());
		// Unlike the other columns, the percentage is derived per row from two getters: the
		// populated count and the records-processed count.
		options.addColumn("Populated On %" , DatatableColType.percent, 100, value -> Utils.calculatePercentage(value.getPopulatedCount(), value.getRecordsProcessed()));
		options.addColumn("Min Length" , DatatableColType.number, 100, value -> value.getMinLength());
		options.addColumn("Max Length" , DatatableColType.number, 100, value -> value.getMaxLength());
		options.addColumn("Min Value" , DatatableColType.number, 100, value -> value.getMinValue());
		options.addColumn("Max Value" , DatatableColType.number, 100, value -> value.getMaxValue());
		options.addColumn("Earliest" , DatatableColType.datetime, 200, value -> value.getEarliestValue());
		options.addColumn("Latest" , DatatableColType.datetime, 200, value -> value.getLatestValue());
		options.addColumn("First Created" , DatatableColType.datetime, 200, value -> value.getFirstCreated());
		options.addColumn("Last Modified" , DatatableColType.datetime, 200, value -> value.getLastModified());
		
		datatableStats = new DatatableGrid<>(comp, options);
		datatableStats.setLayoutData(Utils.newGridDataFilling());
		datatableStats.setInput(getStats());
		
		tabStats.setControl(comp);
	}
	
	/**
	 * Context menu builder for the stats grid; it returns without adding items when nothing is
	 * selected or when the first selected row has an empty values collection.
	 */
	private void addStatsMenuItems(RfeMenuManager menu) {
		List<FieldInfoFieldAnalysisStats> sels = datatableStats.getSelections();
		if (sels.isEmpty()) return;
		
		if (sels.get(0).getValues().isEmpty()) return ;
		
		
	}

	/**
	 * Source of the stats grid rows; it returns an empty list from Dtils, so the grid is created
	 * with no rows.
	 */
	private List<FieldInfoFieldAnalysisStats> getStats() {
		return Dtils.emptyList();
	}

	private void createFormulaTab(CTabFolder tabFolder) {
		tabFormula = new CTabItem(tabFolder, SWT.NONE);
		tabFormula.setImage(UIResources.getImage("icons2/Code_span.png;icons2/Code_span_dark.png"));
		tabFormula.setText("Formula");
		
		// The calculated formula is shown read through a code viewer using the Java language mode
		// for its highlighting.
		CodeViewerWidget longText = new CodeViewerWidget(tabFolder, false, true, true, CodeLanguage.java);
		longText.setText(CodeLanguage.java, field.getCalculatedFormula());
		tabFormula.setControl(longText);
	}
	
	/**
	 * Same layout as the formula tab, but shows the rollup formula text.
	 */
	private void createRollupTab(CTabFolder tabFolder) {
		tabRollup = new CTabItem(tabFolder, SWT.NONE);
		tabRollup.setImage(UIResources.getImage("icons2/Code_span.png;icons2/Code_span_dark.png"));
		tabRollup.setText("Rollup");
		
		CodeViewerWidget longText = new CodeViewerWidget(tabFolder, false, true, true, CodeLanguage.java);
		longText.setText(CodeLanguage.java, field.getRollupFormula());
		tabRollup.setControl(longText);
	}

	private void createOverviewTab(CTabFolder tabFolder) {
		tbtmOverview = new CTabItem(tabFolder, SWT.NONE);
		tbtmOverview.setImage(UIResources.getImage("icons2/properties.png;icons2/properties_dark.png"));
		tbtmOverview.setText("Properties");
		
		// The viewer receives the label-to-value map built by getOverviewProps, together with the
		// connection.
		PropertiesWidget propsWidget = new PropertiesWidget(tabFolder, conn, getOverviewProps());
		tbtmOverview.setControl(propsWidget);
	}
	
	private void createPreviewDataTab(CTabFolder tabFolder) {
		tbtmPreviewData = new CTabItem(tabFolder, SWT.NONE);
		tbtmPreviewData.setImage(UIResources.getImage("icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png"));
		tbtmPreviewData.setText("Preview Values");

		// Built with the object and field API names; its data is loaded later, when tabSelected
		// calls init.
		fieldPreviewWidget = new SobjectFieldPreviewDataWidget(tabFolder, conn, sobject.getName(), field.getName());
		tbtmPreviewData.setControl(fieldPreviewWidget);
	}

	private void createPicklistTab(CTabFolder tabFolder) {
		tabPicklistValues = new CTabItem(tabFolder, SWT.NONE);
		tabPicklistValues.setImage(UIResources.getImage("icons2/testNotRan.png"));
		tabPicklistValues.setText("Picklist Values");
		
		// Picklist values are looked up through the connection by object and field name, not taken
		// from the field's own picklist list.
		PicklistValuesWidget picklistWidget = new PicklistValuesWidget(tabFolder, conn, sobject.getName(), field.getName());
		picklistWidget.setFocus();
		tabPicklistValues.setControl(picklistWidget);
	}

	/**
	 * Dtils.mapOf takes alternating key and value arguments; each key is the text shown in the
	 * Properties tab, and filteredLookupInfo is read as a field rather than through a getter.
	 */
	private Map<String, Object> getOverviewProps() {
		return Dtils.mapOf(
				"Aggregatable", field.isAggregatable(), 
				"Auto Number", field.isAutoNumber(), 
				"Byte Length", field.getByteLength(),
				"Calculated", field.isCalculated(), 
				"Calculated Formula", field.getCalculatedFormula(), 
				"Rollup", field.getRollupFormula(), 
				"Cascade Delete", field.isCascadeDelete(),
				"CaseSensitive", field.isCaseSensitive(), 
				"Compound Field Name", field.getCompoundFieldName(), 
				"Controller Name", field.getControllerName(), 
				"Createable", field.isCreateable(), 
				"Custom", field.isCustom(),
				"Defaulted On Create", field.isDefaultedOnCreate(), 
				"Default Value", field.getDefaultValue(), 
				"Default Value Formula", field.getDefaultValueFormula(), 
				"Dependent Picklist", field.isDependentPicklist(), 
				"Digits", field.getDigits(), 
				"Display Location In Decimal", field.isDisplayLocationInDecimal(), 
				"Encrypted", field.isEncrypted(),
				"External Id", field.isExternalId(), 
				"Extra Type Info", field.getExtraTypeInfo(), 
				"filterable", field.isFilterable(), 
				"filteredLookupInfo", field.filteredLookupInfo,
				"Groupable", field.isGroupable(),
				"HighScaleNumber", field.isHighScaleNumber(),
				"HtmlFormatted", field.isHtmlFormatted(),
				"Id Lookup", field.isIdLookup(),
				"Inline Help Text", field.getInlineHelpText(),
				"Label", field.getLabel(),
				"Length", field.getLength(),
				"Mask", field.getMask(),
				"MaskType", field.getMaskType(),
				"Name", field.getName(),
				"NameField", field.isNameField(),
				"NamePointing", field.isNamePointing(),
				"Nillable", field.isNillable(),
				"Permissionable", field.isPermissionable(),
				"Polymorphic Foreign Key", field.isPolymorphicForeignKey(),
				"Precision", field.getPrecision(),
				"Query By Distance", field.isQueryByDistance(),
				"Reference Target Field", field.getReferenceTargetField(),
				"Relationship Name", field.getRelationshipName(),
				"Relationship Order", field.getRelationshipOrder(),
				"Restricted Delete", field.isRestrictedDelete(),
				"Restricted Picklist", field.isRestrictedPicklist(),
				"Scale", field.getScale(),
				"Search Prefilterable", field.isSearchPrefilterable(),
				"SoapType", field.getSoapType(),
				"Sortable", field.isSortable(),
				"type", field.getType(),
				"Unique", field.isUnique(),
				"Updateable", field.isUpdateable(),
				"Write Requires Master Read", field.isWriteRequiresMasterRead()
				);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only one button is created: a default button with the OK id and the Close label, so the
		// dialog has no separate cancel button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Opens at 600 by 600 pixels.
		return new Point(600, 600);
	}
}
