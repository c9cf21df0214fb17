/*
 * Edits the field mapping of one data-load step in an editable grid, with a toolbar and a context
 * menu for adding, cloning, deleting, sorting, auto-mapping and validating entries. The
 * constructor builds the toolbar and an empty container, then refreshFields loads the step's input
 * and output fields through the DataSourceHandler, rebuilds the grid and binds the mapping's
 * entries. Every edit action changes the shared DataloadMapping and then re-binds the grid through
 * setDatatableInput. Auto mapping first adds rows for unused input fields, then runs name-matching
 * passes from strict to loose. An enterprise license enables the advanced columns, the advanced
 * mapping dialog and lookup configuration.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataload.ui.mapping.advanced.MappingAdvancedMappingEditor;
import com.raldefen.renrotix.internal.dataload.ui.mapping.advanced.MappingLookupConfigDialogNew;
import com.raldefen.renrotix.internal.dataload.ui.stepeditor.DataSourceHandler;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class MappingEditorWidget extends RfeMarginComposite {
	/**
	 * Preference key that stores whether the advanced type, format and formula columns are shown;
	 * the toggle button writes it back.
	 */
	private static final String PREF_ADV_FIELDS = "renrotix.mappingEditor.advancedFieldsView";
	private DataSourceHandler dsHandler = new DataSourceHandler();
	
	/**
	 * Output fields named "id" or of reference type, keyed by lower-case name; the context menu
	 * offers lookup configuration only for output fields found here.
	 */
	private Map<String, Field> refOutputFields;
	private List<Field> outputFields;
	private List<Field> inputFields;
	private DataloadMapping mapping;
	private Consumer<String> errorHandler;
	/**
	 * Starts from the saved preference, but only when the license is enterprise, so other licenses
	 * never get the extra columns.
	 */
	private boolean advancedEditor = 
			Preferences.getBoolean(PREF_ADV_FIELDS, false)
			&& LicenseLimits.instance.isEnterprise();
	private DataloadStep step;
	
	private Composite compGrid;
	/**
	 * Replaced on every refreshFields call and bound to mapping.getEntries().
	 */
	private DatatableGrid<DataloadMappingEntry> datatable;
	
	/**
	 * Order matters: compGrid must exist before refreshFields disposes its children and builds the
	 * grid, and setMapping inside refreshFields needs that grid. Validation messages go to
	 * errorHandler.
	 */
	public MappingEditorWidget(Composite parent, DataloadStep step, DataloadMapping mapping, Consumer<String> errorHandler) {
		super(parent, SWT.NONE);
		this.step = step;
		this.mapping = mapping;
		this.errorHandler = errorHandler;
		
		createToolBar(this);
		compGrid = new RfeMarginComposite(this, SWT.NONE);
		refreshFields(false);
	}
	
	/**
	 * Does nothing without a selection; the dialog gets the selected entry plus the current input
	 * and output field lists as choices.
	 */
	private void editAdvancedMapping() {
		if (!datatable.isSelected())
			return;
		
		DataloadMappingEntry entry = datatable.getSelection();
		MappingAdvancedMappingEditor dialog = new MappingAdvancedMappingEditor(
				Utils.getMainShell(),
				entry,
				inputFields, 
				outputFields);
		
		dialog.open();
	}
	
	/**
	 * force is passed to the DataSourceHandler; only the Refresh Fields button passes true. The
	 * grid is rebuilt so its picklists and columns match the new field lists and the
	 * advancedEditor flag.
	 */
	private void refreshFields(boolean force) {
		this.inputFields = dsHandler.getFields(step.getType(), StepSourceMode.input, step.getInput(), force);
		this.outputFields = dsHandler.getFields(step.getType(), StepSourceMode.output, step.getOutput(), force);
		
		// When the output reports no fields and its type does not support typed fields, the input
		// fields are copied so the output picklist and auto mapping still have names to match.
		if (outputFields.isEmpty()) {
			// non-sfdc data sources, add same fields
			if (!step.getOutput().getType().isSupportsTypedFields())
				outputFields.addAll(inputFields);
		}
		
		// Names must be unique ignoring case, because toMap without a merge function throws on a
		// duplicate key.
		refOutputFields = outputFields
				.stream()
				.filter(fld -> fld.getName().equalsIgnoreCase("id") || fld.getType() == FieldType.reference)
				.collect(Collectors.toMap(fld -> fld.getName().toLowerCase(), fld -> fld));
		
		// The old grid is disposed first, so compGrid holds only the new one.
		Utils.disposeChildren(compGrid);
		this.datatable = createGrid(compGrid);
		datatable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Re-binds the current mapping, which adds a blank row if it has no entries.
		setMapping(mapping);
		compGrid.layout(true, true);
	}
	
	public boolean validate(boolean emptyMappingOk) {
		// && binds tighter than ||, so a null mapping always fails, while an empty one fails only
		// when emptyMappingOk is false.
		if (mapping == null || mapping.getEntries().isEmpty() && !emptyMappingOk) {
			errorHandler.accept("No mapping has been defined!");
			return false;
		}
		
		Map<String, Integer> outputFieldsMap = new HashMap<>();
		List<DataloadMappingEntry> invalidEntries = new ArrayList<>();
		
		// Every bad row is reported, not just the first. Output names are compared
		// case-insensitively, so "Name" in row 1 and "name" in row 3 produce "mapped more than
		// once in Row# 1 and Row# 3".
		mapping.forEachEntry((index, entry) -> {
			if (Dtils.isBlank(entry.getOutput_field())) {
				errorHandler.accept("Output field cannot be blank for Row# " + (index+1));
				invalidEntries.add(entry);
				return;
			}
			
			if (outputFieldsMap.containsKey(entry.getOutput_field().toLowerCase())) {
				errorHandler.accept("Output Field [" + entry.getOutput_field() + "] is mapped more than once in Row# " + 
						outputFieldsMap.get(entry.getOutput_field().toLowerCase()) + " and Row# " + (index+1));
				invalidEntries.add(entry);
			}
			
			// Stores the latest row number, so with "Name" in rows 1, 2 and 3, row 2 reports rows
			// 1 and 2 and row 3 reports rows 2 and 3.
			outputFieldsMap.put(entry.getOutput_field().toLowerCase(), (index+1));
		});

		return invalidEntries.isEmpty();
	}
	
	/**
	 * Each blank entry gets the next order number through addEntry; the grid is re-bound once,
	 * after the loop.
	 */
	protected void addRow(int count) {
		for (int i = 0; i < count; i++) {
			addEntry(new DataloadMappingEntry());
		}
		setDatatableInput();
	}

	protected void duplicateSelected() {
		if (!datatable.isSelected())
			return;
		
		// The JSON deep clone keeps the copy from sharing nested objects with the original;
		// addEntry overwrites the copied order with a new one after the current maximum.
		addEntry(JsonMapper.INSTANCE.deepClone(datatable.getSelection()));
		setDatatableInput();
	}

	
	private void deleteEmptyOutputFieldEntries() {
		// Blank entries are collected into a separate list first, so mapping.delete is not called
		// while its entries are being streamed.
		List<DataloadMappingEntry> deleted = mapping.getEntries()
			.stream()
			.filter(e -> Dtils.isBlank(e.getOutput_field()))
			.collect(Collectors.toList());
		deleted.forEach(d -> mapping.delete(d));
		setDatatableInput();
	}
	
	protected void deleteSelected() {
		if (!datatable.isSelected()) {
			return;
		}
		
		// Removes every selected entry, not only the focused one.
		datatable.getSelections().forEach(entry -> {
			mapping.delete(entry);
		});
		setDatatableInput();
	}
	
	protected void deleteAllMapping() {
		// Context-menu variant of delete all: with no entries it returns before asking for
		// confirmation.
		if(this.mapping.getEntries().isEmpty())
			return;

		if (!Utils.openQuestion("Delete all mappings?", "Delete all mapping entries?"))
			return;
		
		this.mapping.deleteAll();
		setDatatableInput();
	}

	protected void autoMap() {
		if (inputFields.isEmpty() || outputFields.isEmpty()) {
			errorHandler.accept("Input or output fields list is empty! Please select input source/sobject and try again.");
			return;
		}
		
		// addNonMappedFields runs first, so every unused input field already has a row and the
		// later passes mostly fill blank output fields. A pass never overwrites an output that is
		// already set, so a stricter pass wins over a looser one. The count adds new rows to
		// filled outputs.
		int autoMappedCount = 0;
		
		autoMappedCount += addNonMappedFields();
		autoMappedCount += autoMap(AutoMapMode.exact);
		autoMappedCount += autoMap(AutoMapMode.ignore_c);
		autoMappedCount += autoMap(AutoMapMode.ingnore_underscore);
		autoMappedCount += autoMap(AutoMapMode.ignore_spaceunderscore);

		if (autoMappedCount > 0) {
			// Drops rows with both fields blank, such as the placeholder row added by setMapping.
			// When nothing changed, an error message is shown instead.
			mapping.setEntries(mapping.getEntries()
				.stream()
				.filter(e -> Dtils.isNotBlank(e.getInput_field()) || Dtils.isNotBlank(e.getOutput_field()))
				.collect(Collectors.toList()));
			setDatatableInput();
		} else {
			errorHandler.accept("All auto-mappable input fields are already mapped!");
		}
	}
	
	/**
	 * Sets the input again rather than only refreshing, because setEntries in autoMap can replace
	 * the entries list.
	 */
	private void setDatatableInput() {
		datatable.setInput(mapping.getEntries());
		datatable.refresh();
	}
	
	private int addNonMappedFields() {
		// Lower-cased input names already used by an entry; the merge function keeps the first, so
		// repeated inputs do not throw.
		Map<String, String> inputFieldsMap = mapping.getEntries()
			.stream()
			.filter(e -> Dtils.isNotBlank(e.getInput_field()))
			.map(e -> e.getInput_field().toLowerCase())
			.collect(Collectors.toMap(e -> e, e -> e, (a, b) -> a));
		
		int mappedFields = 0;
		for (Field inputField : inputFields) {				
			// Input fields already used by an entry are skipped, compared case-insensitively. The
			// renrotix_* status columns are never added.
			if (isAutoMapField(inputField.getName())
					&& !inputFieldsMap.containsKey(inputField.getName().toLowerCase())) {
				addEntry(new DataloadMappingEntry()
					.setInput_field(inputField.getName()));
				mappedFields++;
			}
		}
		
		// Re-binds the grid itself, so the Add menu can call this method directly; autoMap also
		// uses the returned count.
		setDatatableInput();
		return mappedFields;
	}
	
	/**
	 * Case-insensitive, so "RENROTIX_STATUS" is excluded too.
	 */
	private boolean isAutoMapField(String field) {
		return !field.equalsIgnoreCase("renrotix_status") &&
				!field.equalsIgnoreCase("renrotix_errors") &&
				!field.equalsIgnoreCase("renrotix_processed_at");
	}
	
	protected int autoMap(AutoMapMode mode) {
		AtomicInteger autoMappedFieldsCount = new AtomicInteger(0);
		
		// Current entries indexed by lower-case input field, first entry winning on duplicates.
		Map<String, DataloadMappingEntry> currentMapping = getMapping().getEntries()
				.stream()
				.filter(e -> Dtils.isNotBlank(e.getInput_field()))
				.collect(Collectors.toMap(e -> e.getInput_field().toLowerCase(), e -> e, (a, b) -> a));
		
		// Every input is compared with every output. On a match the method adds a new entry when
		// the input has no row, fills the output when that row's output is blank, and otherwise
		// leaves the row alone.
		for (Field inputField : inputFields) {
			String inputFieldName = inputField.getName();

			for (Field outputField : outputFields) {
				String outputFieldName = outputField.getName();
				// Example in ignore_c mode: input "Region" and output "Region__c" both normalize
				// to "Region" and match. In ignore_spaceunderscore mode, "Account_Name" and
				// "AccountName__c" both become "AccountName".
				boolean matches = normalizeField(inputFieldName, mode)
						.equalsIgnoreCase(normalizeField(outputFieldName, mode));

				if (matches && shouldMapOutputField(outputFieldName)) {
					DataloadMappingEntry mappingEntry = currentMapping.get(inputFieldName.toLowerCase()); 
					
					if (null == mappingEntry) {
						mappingEntry = new DataloadMappingEntry()
								.setInput_field(inputFieldName)
								.setOutput_field(outputFieldName);
						addEntry(mappingEntry);
						autoMappedFieldsCount.incrementAndGet();
					} else if (Dtils.isBlank(mappingEntry.getOutput_field())) {
						mappingEntry.setOutput_field(outputFieldName);
						autoMappedFieldsCount.incrementAndGet();
					}
				}
			}
		}

		return autoMappedFieldsCount.get();
	}
	
	// do not map CustomMetadata Object id fields
	private boolean shouldMapOutputField(String outputFieldName) {
		// handles non-sfdc connections if type is not set
		if (step.getType() == null)
			return true;
		
		// Without sobject details every field is allowed; only "id" on a custom metadata object is
		// refused.
		SobjectDetails sobject = dsHandler.getSobject(step.getType(), StepSourceMode.output, step.getOutput());
		if (sobject == null) return true;
		
		// do not map CustomMetadata Object id fields
		if (sobject.isCustomMetadataObject() && outputFieldName.equalsIgnoreCase("id"))
			return false;
		
		return true;
	}
	
	/**
	 * Every "__c" is removed, not just a trailing one. Trace for "Ship_To__c": ingnore_underscore
	 * gives "Ship To", and ignore_spaceunderscore then removes the space to give "ShipTo".
	 * replaceAll takes a regex, but "_" and " " match literally.
	 */
	private String normalizeField(String field, AutoMapMode mode) {
		switch( mode) {
		case exact:
			return field;
		case ingnore_underscore:
			field = StringUtils.replace(field, "__c", "");
			field = field.replaceAll("_", " ");
			return field;
		case ignore_spaceunderscore:
			field = StringUtils.replace(field, "__c", "");
			field = field.replaceAll("_", " ");
			field = field.replaceAll(" ", "");
			return field;
		case ignore_c:
			return StringUtils.replace(field, "__c", "");
		}
		return field;
	}
	
	
	/**
	 * Auto Map uses the no-argument autoMap overload; the advanced edit button and the column
	 * toggle are added only for enterprise licenses.
	 */
	private void createToolBar(Composite parent) {
		RfeToolBar tb = new RfeToolBar(parent);

		tb.button("icons2/buildLoadChanges.png", "Refresh Fields", "Removes the fields cache and retrieves the Sobject field details", () -> refreshFields(true));
		tb.separator();
		
		tb.addSearchRows(val -> searchData(val));
		tb.addSearchCols(val -> searchFields(val));
		
		tb.button(null, "Auto Map", "Auto maps the fields from input "
				+ "to output based on various matching rules", this::autoMap);
		
		tb.separator();
		tb.addMenu("Add", "icons2/createNewProject.png;icons2/createNewProject_dark.png", 
			() -> addRow(1), mgr -> {
			mgr.add("Add 1 Row", () -> addRow(1));
			mgr.add("Add 2 Rows", () -> addRow(2));
			mgr.add("Add 5 Rows", () -> addRow(5));
			mgr.add("Add 10 Rows", () -> addRow(10));
			mgr.separator();
			mgr.add("Add all Non-Mapped Input Fields", () -> addNonMappedFields());
		});
		
		tb.buttonClone("Duplicates selected mapping records", () -> duplicateSelected());
		
		if (LicenseLimits.instance.isEnterprise())
			tb.buttonEdit(() -> editAdvancedMapping());
		tb.addMenu("Delete", "icons2/cancel.png;icons2/cancel_dark.png", () -> deleteSelected(), mgr -> {
			mgr.add("Delete Empty Output Entries", () -> deleteEmptyOutputFieldEntries());
			mgr.add("Delete All", () -> deleteAll());
		});
				
		tb.button("cp_order_obj.gif", "Reset Sort", "Reset order of mapping entries based on the order field", () -> resetSort());
		tb.buttonValidate(() -> validate(true));
		
		if (LicenseLimits.instance.isEnterprise()) {
			tb.separator();
			// Flips the flag, saves it, and rebuilds the grid without forcing a field reload, so
			// cached fields are reused.
			tb.button(null, "Toggle Advanced Fields", "Toggles the advnaced fields", () -> {
				advancedEditor = !advancedEditor;
				Preferences.setBoolean(PREF_ADV_FIELDS, advancedEditor);
				refreshFields(false);
			});			
		}
		
		tb.separator();
	}


	/**
	 * Lets the mapping renumber and sort its entries, then re-binds the grid.
	 */
	private void resetSort() {
		this.mapping.resetOrdersAndSort();
		setDatatableInput();
	}
	
	private void deleteAll() {
		// Toolbar variant: asks for confirmation even when there are no entries.
		if (!Utils.openQuestion("Delete all mapping?", "Are you sure you want to delete all mapping entries?"))
			return;

		this.mapping.deleteAll();
		setDatatableInput();
	}

	private void searchFields(String val) {
		datatable.setSearchCols(val);
	}

	private void searchData(String val) {
		datatable.setSearchRows(val);
	}

	private DatatableGrid<DataloadMappingEntry> createGrid(Composite parent) {
		DatatableOptions<DataloadMappingEntry> options = new DatatableOptions<>();
		// The suffix depends on advancedEditor, so the simple and advanced column layouts get
		// different table ids.
		options.setTableId(getClass().getCanonicalName() + "-" + (advancedEditor?"simple":"advanced"));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::handleDatatableOpenItems);
		options.setEditable(true);
		options.setColumnsEditableByDefault(true);
		options.setEditOnSingleClick(true);
		
		options.setShowRowNums(false);
		
		options.addColumn("Order", DatatableColType.number, 50, value -> value.getOrder())
			.setEditorValueSetter((item, value) -> item.setOrder(TypeUtils.toInteger(value, 0)));
		
		options.addColumn("Input Field", DatatableColType.text, 200, value -> value.getInput_field())
			.setEditorValueSetter((item, value) -> item.setInput_field(TypeUtils.toString(value)))
			.setPicklistValues(inputFields.stream().map(fld -> fld.getName()).collect(Collectors.toList()))
			.setRestrictedPicklist(false);

		options.addColumn("Output Field", DatatableColType.text, 200, value -> value.getOutput_field())
			.setEditorValueSetter((item, value) -> item.setOutput_field(TypeUtils.toString(value)))
			.setPicklistValues(outputFields.stream().map(fld -> fld.getName()).collect(Collectors.toList()))
			.setRestrictedPicklist(false);

		// These two flags are read from the entry and have no value setter in this grid.
		options.addColumn("Id Lookup", DatatableColType.boolean_, 80, rec -> rec.isValueLookup());
		options.addColumn("Adv Mapping", DatatableColType.boolean_, 80, rec -> rec.isAdvancedMapping());
		
		if (advancedEditor) {
			options.addColumn("Input Type", DatatableColType.text, 100, v -> v.getInput_type() == null? null : v.getInput_type().getCode())
				.setPicklistValues(getFieldTypeValues())
				.setEditorValueSetter((e,v) -> e.setInput_type(
						SfdcFieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v),"string"))));

			options.addColumn("Input Formats", DatatableColType.text, 100, value -> value.getInput_formats())
				.setEditorValueSetter((e,v) -> e.setInput_formats(TypeUtils.toString(v)));

			options.addColumn("Default Formula", DatatableColType.text, 200, value -> value.getDefault_formula())
				.setEditable(false);

			options.addColumn("Transform Formula", DatatableColType.text, 200, value -> value.getTransform_formula())
				.setEditable(false);
			
			options.addColumn("Output Type", DatatableColType.text, 100, v -> v.getOutput_type() == null? null : v.getOutput_type().getCode())
				.setPicklistValues(getFieldTypeValues())
				.setEditorValueSetter((e,v) -> e.setOutput_type(
						SfdcFieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v),"string"))));
			
			options.addColumn("Output Formats", DatatableColType.text, 100, value -> value.getOutput_formats())
			.setEditorValueSetter((e,v) -> e.setOutput_formats(TypeUtils.toString(v)));
			
		}
		
		return new DatatableGrid<>(parent, options);
	}

	private List<String> getFieldTypeValues() {
		// Codes are sorted alphabetically so the picklist order does not depend on the enum's
		// declaration order.
		return Arrays.asList(SfdcFieldType.values())
				.stream()
				.map(v -> v.getCode())
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Built each time the menu opens: Clone and Delete appear only with a selection, and Edit
	 * Lookup Mapping only when the selected row's output field is in refOutputFields.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Add", () -> addRow(1)));
		
		if (datatable.isSelected()) {
			mgr.add(Utils.newAction("Clone", () -> duplicateSelected()));
			mgr.add(Utils.newAction("Delete", () -> deleteSelected()));
		}
		
		mgr.add(Utils.newAction("Delete All", () -> deleteAllMapping()));

		if (LicenseLimits.instance.isEnterprise()) {
			mgr.add(new Separator());
			mgr.add(Utils.newAction("Edit Advanced Mapping", this::editAdvancedMapping));
			
			// UI lookup value config
			String outField = datatable.getSelection() != null ? datatable.getSelection().getOutput_field() : null;
			if (Dtils.isNotBlank(outField) && refOutputFields.containsKey(outField.toLowerCase())) {
				mgr.add(Utils.newAction("Edit Lookup Mapping", () -> editLookupConfig(datatable.getSelection())));	
			}
		}
		
	}

	private void editLookupConfig(DataloadMappingEntry entry) {
		// The license check runs before the dialog is created.
		LicenseLimits.instance.ensureDataloadsLookupConfigEnabled();
		
		MappingLookupConfigDialogNew dialog = new MappingLookupConfigDialogNew(
			Utils.getMainShell(), entry.getInput_field(), entry.getOutput_field(), entry.getValue_lookup(),
			getOutputConnection(), getSelfObject(entry), getParentObjects(entry));
		
		
		// On cancel the entry is left unchanged; on OK the dialog's lookup config is stored on the
		// entry and the grid is redrawn.
		if (!Utils.isOk(dialog.open()))
			return;
		
		entry.setValue_lookup(dialog.getLookupConfig());
		datatable.redraw();
	}
	
	/**
	 * Returns null for non-SFDC outputs; otherwise it uses the object named by the step output's
	 * "sobject" key.
	 */
	private SobjectSummary getSelfObject(DataloadMappingEntry entry) {
		Connection conn = getOutputConnection();
		
		if (conn == null) return null;
			
		return conn.getSobjectSummary(step.getOutput().getString("sobject"));
	}


	/**
	 * An id output field has only the current object as a candidate; a reference field gets one
	 * summary for each object it references, for example two summaries for a field that references
	 * two objects.
	 */
	private List<SobjectSummary> getParentObjects(DataloadMappingEntry entry) {
		Connection conn = getOutputConnection();
		
		if (conn == null) return null;
			
		String currentObj = step.getOutput().getString("sobject");
		SobjectDetails currentObjDetails = conn.getSobjectInProgress(currentObj);
		SobjectField field = currentObjDetails.getField(entry.getOutput_field());
		
		if (field.isId())
			return Dtils.listOf(conn.getSobjectSummary(currentObj));
		else
			return field.getReferenceTo()
					.stream()
					.map(sobjName -> conn.getSobjectSummary(sobjName))
					.collect(Collectors.toList());
	}

	/**
	 * Null for non-SFDC outputs; the lookup dialog then receives null connection and object
	 * values.
	 */
	private Connection getOutputConnection() {
		if (!step.getOutput().getUrlObj().isSfdc())
			return null;
		
		return ConnectionService.INSTANCE.getConnectionByName(step.getOutput().getUrlObj().getName());
	}

	private void handleDatatableOpenItems(List<DataloadMappingEntry> entries) {
	}

	@Override
	protected void checkSubclass() {
		// disable check
	}

	/**
	 * @return the mapping
	 */
	public DataloadMapping getMapping() {
		return mapping;
	}

	/**
	 * @param mapping the mapping to set
	 */
	public void setMapping(DataloadMapping mapping) {
		// A null mapping becomes a new empty one, and an empty mapping gets one blank row so the
		// grid has a row to edit; the grid must already exist.
		if (mapping == null)
			mapping = new DataloadMapping();
		
		this.mapping = mapping;
		if (mapping.getEntries().isEmpty())
			addEntry(new DataloadMappingEntry());
		
		datatable.setInput(mapping.getEntries());
		datatable.refresh();
	}

	private void addEntry(DataloadMappingEntry entry) {
		// The new order is the current maximum plus one, or 1 when there are no entries: orders 1,
		// 2 and 5 give 6. The mapping then renumbers and sorts its entries.
		Integer currentMax = mapping.getEntries()
			.stream()
			.map(i -> i.getOrder())
			.max(Comparator.comparing(i->i))
			.orElse(0);
		entry.setOrder(currentMax+1);
		mapping.addEntry(entry);
		mapping.resetOrdersAndSort();
	}

}
