/*
 * Edits a dataload mapping, a list of entries that pair an input field with an output field, in an
 * editable SWT grid. On construction and on refresh it fetches input and output field lists from
 * the callback, sorts them, rebuilds the grid inside compGrid and rebinds the current mapping.
 * Toolbar and context-menu actions change the mapping's entries and then call setDatatableInput to
 * redraw. Auto map runs four name-matching passes, from strict to loose, and validate reports
 * blank or repeated output fields through the message consumer. An enterprise-only toggle, saved
 * in preferences, adds type, format and formula columns.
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
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataload.ui.mapping.advanced.MappingAdvancedMappingEditor;
import com.raldefen.renrotix.internal.dataload.ui.mapping.advanced.MappingLookupConfigDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

public class MappingEditorWidget2 extends RfeMarginComposite {

	/**
	 * Output fields of reference type, keyed by lower-cased name; the context menu uses it to
	 * decide whether to offer lookup config. Collectors.toMap throws IllegalStateException if two
	 * reference fields share a lower-cased name.
	 */
	private Map<String, Field> refOutputFields;
	private List<Field> outputFields;
	private List<Field> inputFields;
	private DataloadMapping mapping;

	/**
	 * True only when the saved preference is set and the license is enterprise; the toolbar toggle
	 * flips it, saves it and rebuilds the grid with the matching column set.
	 */
	private boolean advancedEditor = 
		Preferences.getBoolean(PREF_ADV_FIELDS, false) && LicenseLimits.instance.isEnterprise();

	private static final String PREF_ADV_FIELDS = "renrotix.mappingEditor.advancedFieldsView";

	// UI
	private Composite compGrid;
	/**
	 * Replaced on every refreshFields call, because the column set and picklists depend on
	 * advancedEditor and the current field lists.
	 */
	private DatatableGrid<DataloadMappingEntry> datatable;
	private MappingEditorCallback callback;
	private Consumer<Message> msgConsumer;


	/**
	 * The toolbar is created first so it sits above the grid, and compGrid must exist before
	 * refreshFields, which disposes its children and builds the grid inside it. refreshFields ends
	 * in setMapping, which swaps a null mapping for one holding a single empty row.
	 */
	public MappingEditorWidget2(Composite parent, DataloadMapping mapping, 
			MappingEditorCallback callback, Consumer<Message> msgConsumer) {
		super(parent, SWT.NONE);

		this.mapping = mapping;
		this.callback = callback;
		this.msgConsumer = msgConsumer;

		createToolBar(this);
		this.compGrid = new RfeMarginComposite(this, SWT.NONE); 

		refreshFields(false);
	}

	private void editAdvancedMapping() {
		if(!datatable.isSelected()) {
			return;
		}

		DataloadMappingEntry entry = datatable.getSelection();
		MappingAdvancedMappingEditor dialog = 
				new MappingAdvancedMappingEditor(Utils.getMainShell(), entry, inputFields, outputFields);
		dialog.open();
	}

	/**
	 * force is passed straight to the callback; the Refresh Fields button passes true, while the
	 * constructor and the advanced toggle pass false. Both lists are sorted in place, so they must
	 * be mutable lists of comparable fields.
	 */
	private void refreshFields(boolean force) {
		inputFields = callback.getInputFields(force);
		Collections.sort(inputFields);

		outputFields = callback.getOutputFields(force);
		Collections.sort(outputFields);

		// populate dummy sobject columns with same fields as of input columns. 
		if(outputFields.isEmpty() && ! callback.isOutputSupportsTypedFields()) {
			// With no typed output fields to offer, the output picklist falls back to the input
			// field names, so auto map can pair fields by equal names.
			outputFields.addAll(inputFields);
		}

		// collect reference fields
		refOutputFields = outputFields.stream().filter(fld -> fld.getType() == FieldType.reference)
			.collect(Collectors.toMap(
					fld -> fld.getName().toLowerCase(), 
					fld -> fld));

		// The old grid is disposed before the new one is built so compGrid never holds two grids.
		Utils.disposeChildren(compGrid);
		datatable = createGrid(compGrid); 

		datatable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true,1,1));
		setMapping(mapping);
		compGrid.layout(true, true);
	}

	/**
	 * A null mapping always fails; an empty one fails unless emptyMappingOk is true, as it is for
	 * the Validate button. Every problem is reported, not just the first, and false is returned if
	 * any entry was flagged.
	 */
	public boolean validate(boolean emptyMappingOk) {
		if(mapping == null || (mapping.getEntries().isEmpty() && !emptyMappingOk)) {
			msgConsumer.accept(Message.error("No mapping has been defined!"));
			return false;
		}

		Map<String, Integer> outputFieldsMap = new HashMap<>();
		List<DataloadMappingEntry> invalidEntries = new ArrayList<>();

		mapping.forEachEntry( (index, entry) -> {
			// make sure output field is non blank
			if(Dtils.isBlank(entry.getOutput_field())) {
				msgConsumer.accept(Message.error(	"Output field cannot be blank for Row# " + ( index+1) ));
				invalidEntries.add(entry);
			} 

			// Make sure output field is mapped only once
			else {
				// Duplicates are found case-insensitively and rows are numbered from 1, so "Name"
				// in row 1 and "name" in row 3 gives "mapped more than once in Row# 1 and Row# 3".
				if(outputFieldsMap.containsKey(entry.getOutput_field().toLowerCase())) {
					msgConsumer.accept(
							Message.error("Output Field [" + entry.getOutput_field() + 
									"] is mapped more than once in Row# " + outputFieldsMap.get(entry.getOutput_field().toLowerCase()) + 
									" and Row# " + (index+1)));
					invalidEntries.add(entry);
				} 

				// Overwrites the stored row each time, so a third occurrence is reported against
				// the second, not the first.
				outputFieldsMap.put(entry.getOutput_field().toLowerCase(), index+1);
			}
		});

		return invalidEntries.isEmpty();
	}

	protected void addRow() {
		this.mapping.addEntry(new DataloadMappingEntry());
		setDatatableInput();
	}

	protected void duplicateSelected() {
		if(!datatable.isSelected()) { return; }
		// Only the entry returned by getSelection is copied, and the copy is appended at the end
		// of the mapping.
		this.mapping.addEntry(JsonMapper.INSTANCE.deepClone(datatable.getSelection()));
		setDatatableInput();
	}

	protected void deleteSelected() {
		if(!datatable.isSelected()) {
			return;
		}

		datatable.getSelections().forEach(entry -> mapping.delete(entry));
		setDatatableInput();
	}

	/**
	 * Leaves the mapping with no entries; unlike setMapping, setDatatableInput does not add an
	 * empty row.
	 */
	protected void deleteAllMapping() {
		if(mapping.getEntries().isEmpty()) {
			return;
		}

		if(!Utils.openQuestion("Delete all mappings?", "Delete all mapping entries?")) {
			return;
		}

		this.mapping.deleteAll();
		setDatatableInput();
	}

	/**
	 * The passes run from strictest to loosest, so an exact match claims an output field before a
	 * looser rule can give it to another input. Each pass re-reads the mapping, so outputs claimed
	 * earlier are skipped.
	 */
	protected void autoMap() {
		if(inputFields.isEmpty() || outputFields.isEmpty()) {
			msgConsumer.accept(
					Message.error("Input or output fields list is empty! Please select input source/sobject and try again.")
			);
			return;
		}

		int autoMappedCount = 0;
		autoMappedCount += autoMap(AutoMapMode.exact);
		autoMappedCount += autoMap(AutoMapMode.ignore_c);
		autoMappedCount += autoMap(AutoMapMode.ingnore_underscore);
		autoMappedCount += autoMap(AutoMapMode.ignore_spaceunderscore);


		if(autoMappedCount > 0) {
			// Drops rows where both sides are blank, such as the placeholder row added by
			// setMapping, once at least one field was auto mapped.
			this.mapping.setEntries(this.mapping.getEntries().stream()
					.filter(e -> Dtils.isNotBlank(e.getInput_field()) || Dtils.isNotBlank(e.getOutput_field()))
					.collect(Collectors.toList()));
			setDatatableInput();
		}
		else {
			msgConsumer.accept(
					Message.error("Could not auto map any new input fields to output fields")
					);

		}
	}		

	/**
	 * Compares every input with every output not yet mapped and adds an entry for each match the
	 * callback allows. One input can map to several outputs that normalize alike, for example
	 * "Acct_Name__c" and "Acct Name" in the underscore pass, but each output is claimed at most
	 * once.
	 */
	protected int autoMap(AutoMapMode mode) {
		final AtomicInteger autoMappedFieldsCount = new AtomicInteger(0);

		// get current mapping to avoid duplicate
		Map<String, String> currentMapping = this.mapping.getEntries().stream()
				.filter(entry -> Dtils.isNotBlank(entry.getOutput_field()))
				.map(entry -> entry.getOutput_field().toLowerCase())
				.collect(Collectors.toMap(
						entry -> entry, 
						entry -> entry,
						(first, second) -> first)
						);

		for(Field inputField : inputFields) {
			String inputFieldName = inputField.getName();

			for(Field outputField : outputFields) {
				String outputFieldName = outputField.getName();

				// Keys are lower-cased output names; the values are never read, so 243 stores an
				// empty string only to mark the output as taken.
				if(currentMapping.containsKey(outputFieldName.toLowerCase())) {
					continue;
				}

				// Built before the match test and simply discarded when the pair does not match.
				DataloadMappingEntry setOutputField = 
						new DataloadMappingEntry().setInput_field(inputFieldName).setOutput_field(outputFieldName);
				boolean matches = normalizeField(inputFieldName, mode).equalsIgnoreCase(normalizeField(outputFieldName, mode));
				if(!callback.shouldMapOutputField(outputFieldName)) {
					matches = false;
				}

				if(matches) {
					autoMappedFieldsCount.incrementAndGet();
					this.mapping.addEntry(setOutputField);
					currentMapping.put(outputFieldName.toLowerCase(), "");
				} 
			}
		} 

		return autoMappedFieldsCount.get();
	}

	/**
	 * For "Account_Name__c": exact returns it unchanged, ignore_c gives "Account_Name",
	 * ingnore_underscore gives "Account Name" and ignore_spaceunderscore gives "AccountName". The
	 * "__c" removal is case-sensitive and removes every occurrence, not only a trailing one.
	 */
	private String normalizeField(String field, AutoMapMode mode) {
		switch(mode) {
		case exact : return field;
		case ingnore_underscore : 
			field = StringUtils.replace(field, "__c", "");
			field = field.replaceAll("_", " ");
			return field;

		case ignore_spaceunderscore :
			field = StringUtils.replace(field, "__c", "");
			field = field.replaceAll("_", " ");
			field = field.replaceAll(" ", "");
			return field;

		case ignore_c :
			return StringUtils.replace(field, "__c", "");
		}

		return field;
	}

	private void createToolBar(Composite parent) {
		RfeToolBar toolbar = new RfeToolBar(parent);

		toolbar.button("icons2/buildLoadChanges.png", "Refresh Fields", 
				"Removes the fields cache and retrieves the Sobject field details", () -> refreshFields(true));
		toolbar.separator();

		toolbar.addSearchRows((val) -> searchData(val));
		toolbar.addSearchCols((val) -> searchFields(val));
		toolbar.button(null,  "Auto Map", "Auto maps the fields from input to output based on various matching rules", this::autoMap);
		toolbar.separator();

		toolbar.buttonNew("Add", "Adds new empty mapping row", () -> addRow());
		toolbar.buttonClone("Duplicates selected mapping rows", () -> duplicateSelected());
		// Edit and the advanced-fields toggle appear only for enterprise licenses, matching the
		// enterprise check on advancedEditor.
		if(LicenseLimits.instance.isEnterprise()) {
			toolbar.buttonEdit("Edit", "Edits first selected mapping row", () -> editAdvancedMapping());
		}
		toolbar.buttonDelete(() -> deleteSelected());
		
		toolbar.buttonValidate(() -> {
			if(validate(true)) {
				msgConsumer.accept(Message.info("Validated successfully"));
			}
		});
		
		if(LicenseLimits.instance.isEnterprise()) {
			toolbar.separator();
			toolbar.button(null, "Toggle Advanced Fields", "Toggles the advnaced fields", () -> {
				advancedEditor = !advancedEditor;
				Preferences.setBoolean(PREF_ADV_FIELDS, advancedEditor);
				// Rebuilds the grid so the columns follow the new setting; the mapping itself is
				// kept.
				refreshFields(false);
			});
		}
		
		toolbar.separator();
	}

	private void searchFields(String val) {
		datatable.setSearchCols(val);
	}

	private void searchData(String val) {
		datatable.setSearchRows(val);
	}

	private DatatableGrid<DataloadMappingEntry> createGrid(Composite parent) {
		final DatatableOptions<DataloadMappingEntry> options = new DatatableOptions<>();
		// Gives the two column layouts distinct table ids.
		options.setTableId(this.getClass().getCanonicalName() + "-" + 
					(advancedEditor ? "simple" : "advanced") );

		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::handleDatatableOpenItems);
		options.setEditable(true);
		options.setEditOnSingleClick(true);
		// Columns are read-only unless they opt in with setEditable(true), as the input, output,
		// type and format columns do.
		options.setColumnsEditableByDefault(false);

		// The picklist offers input field names but is not restricted, so names not in the list
		// can also be typed.
		options.addColumn("Input Field", DatatableColType.text, 200, (value) -> value.getInput_field())
		.setEditorValueGetter(DataloadMappingEntry::getInput_field)
		.setEditorValueSetter((item, value) -> item.setInput_field(TypeUtils.toString(value)))
		.setPicklistValues(inputFields.stream()
				.map(fld -> fld.getName())
				.collect(Collectors.toList()))
		.setRestrictedPicklist(false)
		.setEditable(true)
		;

		if(advancedEditor) { 
			// A blank type value is stored as the "string" code rather than as null.
			options.addColumn("Input Type", DatatableColType.text, 100, v -> v.getInput_type() == null ? null: v.getInput_type().getCode())
				.setPicklistValues(getFieldTypeValues())
				.setEditorValueGetter((v) -> v.getInput_type() == null ? null:  v.getInput_type().getCode())
				.setEditorValueSetter( (e, v) -> e.setInput_type(SfdcFieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v), "string"))))
				.setEditable(true);
			;

			options.addColumn("Input Formats", DatatableColType.text, 100, value -> value.getInput_formats())
				.setEditorValueGetter((e) -> e.getInput_formats())
				.setEditorValueSetter((e, v) -> e.setInput_formats(TypeUtils.toString(v)))
				.setEditable(true);
			
			// Formula columns are shown read-only in the grid.
			options.addColumn("Default Formula", DatatableColType.text, 200, value -> value.getDefault_formula())
				.setEditable(false);	
			
			options.addColumn("Transform Formula", DatatableColType.text, 200, value -> value.getTransform_formula())
				.setEditable(false);	
		}

		// output and metadata of output
		options.addColumn("Output Field", DatatableColType.text, 200, value -> value.getOutput_field())
		.setEditorValueGetter( item -> item.getOutput_field())
		.setEditorValueSetter((item, value) -> item.setOutput_field(TypeUtils.toString(value)))
		.setPicklistValues(outputFields.stream()
				.map(fld -> fld.getName())
				.collect(Collectors.toList()))
		.setRestrictedPicklist(false)
		.setEditable(true)
		;

		if(advancedEditor) { 
			options.addColumn("Output Type", DatatableColType.text, 100, v -> v.getOutput_type() == null ? null: v.getOutput_type().getCode())
				.setPicklistValues(getFieldTypeValues())
				.setEditorValueGetter((v) -> v.getOutput_type() == null ? null:  v.getOutput_type().getCode())
				.setEditorValueSetter( (e, v) -> e.setOutput_type(SfdcFieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v), "string"))))
				.setEditable(true)
				;

			options.addColumn("Output Formats", DatatableColType.text, 100, value -> value.getOutput_formats())
				.setEditorValueGetter((e) -> e.getOutput_formats())
				.setEditorValueSetter((e, v) -> e.setOutput_formats(TypeUtils.toString(v)))
				.setEditable(true);
		}

		return new DatatableGrid<>(parent, options);  
	}

	/**
	 * Codes of every FieldType constant, sorted alphabetically, used as picklist values for both
	 * type columns.
	 */
	private List<String> getFieldTypeValues() {
		return Arrays.asList(FieldType.values()).stream()
			.map(v -> v.getCode())
			.sorted()
			.collect(Collectors.toList());
	}

	/**
	 * Selection-dependent items are added only when a row is selected; Add and Delete All are
	 * always present.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add(new Separator());		
		mgr.add(Utils.newAction("Add", () -> addRow()));
		if(datatable.isSelected()) {
			mgr.add(Utils.newAction("Clone", () -> duplicateSelected()));
			mgr.add(new Separator());
			
			if(LicenseLimits.instance.isEnterprise()) {
				mgr.add(Utils.newAction("Edit Advanced Mapping", this::editAdvancedMapping));
				
				// add lookup config
				String outField = datatable.getSelection().getOutput_field();
				// Lookup config is offered only when the selected entry's output field is,
				// ignoring case, one of the reference output fields.
				if(Dtils.isNotBlank(outField) && refOutputFields.containsKey(outField.toLowerCase())) {
					mgr.add(Utils.newAction("Edit Lookup Config", () -> editLookupConfig(datatable.getSelection()) ));
				}
				
				mgr.add(new Separator());
			}
			mgr.add(Utils.newAction("Delete", () -> deleteSelected()));
		}

		mgr.add(Utils.newAction("Delete All", () -> deleteAllMapping()));
	}


	/**
	 * The entry's value lookup is replaced only when the dialog closes with OK; cancelling leaves
	 * it unchanged.
	 */
	private void editLookupConfig(DataloadMappingEntry entry) {
		LicenseLimits.instance.ensureDataloadsLookupConfigEnabled();

		MappingLookupConfigDialog dialog = new MappingLookupConfigDialog(
				Utils.getMainShell(), entry.getOutput_field(), entry.getValue_lookup(), 
				callback.getOutputConnection(), getParentObject(entry));
		if(!Utils.isOk(dialog.open())) { return; }
		entry.setValue_lookup(dialog.getIdLookup());    			
	}

	/**
	 * Returns null when there is no output connection. Otherwise it looks up the output field on
	 * the current output sobject and uses only the first object in its reference list.
	 */
	private SobjectSummary getParentObject(DataloadMappingEntry entry) {

		Connection conn = callback.getOutputConnection();
		if(conn == null) { return null; }

		String currentObj = callback.getOutputSobject();

		SobjectDetails currentObjDetails = conn.getSobjectInProgress(currentObj);
		SobjectField field = currentObjDetails.getField(entry.getOutput_field());
		return conn.getSobjectSummary(field.getReferenceTo().get(0));
	}

	private void handleDatatableOpenItems(List<DataloadMappingEntry> entries) {
	}

	/**
	 * SWT normally rejects subclasses of its widgets in checkSubclass; the empty override allows
	 * this class to extend a composite.
	 */
	@Override
	protected void checkSubclass() {} 

	public DataloadMapping getMapping() {
		return mapping;
	}

	/**
	 * Guarantees at least one row, so a new or empty mapping still shows an editable line in the
	 * grid.
	 */
	public void setMapping(DataloadMapping mapping) {
		if(mapping == null) {
			mapping = new DataloadMapping();
		} 

		if(mapping.getEntries().isEmpty()) {
			mapping.addEntry(new DataloadMappingEntry());
		}

		this.mapping = mapping;
		setDatatableInput();
	}

	/**
	 * Hands the grid the mapping's entry list, so column setters write straight into the mapping's
	 * entries.
	 */
	private void setDatatableInput() {
		datatable.setInput(mapping.getEntries()); 
		datatable.refresh();
	}

}
