/*
 * Edits a list of input-to-output field mapping rows in an editable two-column grid, with a
 * toolbar and a context menu for adding, cloning, deleting, searching, validating and auto-mapping
 * rows. Field names come from the callback and become the grid's picklists, so refreshing the
 * fields rebuilds the grid. Every change to the mapping list is followed by setInput, which pushes
 * the list into the grid and redraws it. Problems are reported through the message consumer rather
 * than thrown.
 */
package com.raldefen.renrotix.internal.asyncsoql;

import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.renrotix.internal.utils.Utils.initList;
import static com.raldefen.renrotix.internal.utils.Utils.newAction;
import static com.raldefen.renrotix.internal.utils.Utils.openQuestion;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlMappingEntry;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.dataload.ui.mapping.AutoMapMode;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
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

public class AsyncSoqlMappingEditorWidget extends RfeMarginComposite {	
	
	/**
	 * Sorted by refreshFields and read by createGrid for the picklists and by autoMap for
	 * matching.
	 */
	private List<Field> outputFields;
	private List<Field> inputFields;
	private Composite compGrid;
	private DatatableGrid<AsyncSoqlMappingEntry> datatable;	
	private Consumer<Message> msgConsumer;
	/**
	 * Backing list shown in the grid; setInput keeps at least one row in it, so it can hold a
	 * single blank entry.
	 */
	private List<AsyncSoqlMappingEntry> mapping;
	private AsyncSoqlMappingCallback callback;

	/**
	 * mapping can be empty or null. Fields are always loaded
	 */
	public AsyncSoqlMappingEditorWidget(Composite parent, List<AsyncSoqlMappingEntry> mapping, AsyncSoqlMappingCallback callback, Consumer<Message> msgConsumer) {
		super(parent, SWT.NONE);
		this.mapping = initList(mapping).stream().map(entry -> JsonMapper.INSTANCE.deepClone(entry)).collect(Collectors.toList());
		this.msgConsumer = msgConsumer;
		this.callback = callback;
		
		// The toolbar and the grid container must exist before refreshFields, which clears
		// compGrid and builds the grid inside it; setInput needs datatable to exist.
		createToolBar(this);
		compGrid = new RfeMarginComposite(this, SWT.NONE);
		
		refreshFields(false);
		
		setInput();
		
	}

	/**
	 * The grid is recreated rather than refreshed because createGrid reads the field lists into
	 * picklist values only when it builds the columns. The toolbar passes force as true and the
	 * constructor passes false; both callback getters receive it.
	 */
	private void refreshFields(boolean force) {
		inputFields = callback.getInputFields(force);
		// Sorts the lists returned by the callback in place, so the picklists and the auto-map
		// scan follow the fields' natural order.
		Collections.sort(inputFields);
		           
		outputFields = callback.getOutputFields(force);
		Collections.sort(outputFields);
		
		Utils.disposeChildren(compGrid);
		datatable = createGrid(compGrid);
		datatable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		setInput();
		compGrid.layout(true, true);
	}

	/**
	 * A null mapping always fails; an empty one fails unless emptyMappingOk is true. Every row is
	 * checked, so all problems are reported in one pass, and the result is true only if no row was
	 * flagged.
	 */
	public boolean validate(boolean emptyMappingOk) {
		if(mapping == null || (mapping.isEmpty() && !emptyMappingOk)) {
			msgConsumer.accept(Message.error("No mapping has been defined!"));
			return false;
		}
		
		// Keys are lower-cased names and values the 1-based row where each name was last seen. For
		// example, Name in row 1 and NAME in row 3 produce "Output Field [NAME] is mapped more
		// than once in Row# 1 and Row# 3".
		Map<String,Integer> outputFieldsMap = new HashMap<>();
		Map<String,Integer> inputFieldsMap = new HashMap<>();
		List<AsyncSoqlMappingEntry> invalidEntries = new ArrayList<>();
		for (int i = 0; i < mapping.size(); i++) {
			AsyncSoqlMappingEntry entry = mapping.get(i);
			
			// Fully blank rows, such as the placeholder added by setInput, are ignored.
			if(isBlank(entry.getInputField()) && isBlank(entry.getOutputField()))
				continue;
			
			if(isBlank(entry.getOutputField())) {
				msgConsumer.accept(Message.error("Output field cannot be blank for Row# " + (i+1)));
				invalidEntries.add(entry);
				continue;
			}
			
			if(isBlank(entry.getInputField())) {
				msgConsumer.accept(Message.error("Input field cannot be blank for Row# " + (i+1)));
				invalidEntries.add(entry);
				continue;
			}
			
			if(outputFieldsMap.containsKey(entry.getOutputField().toLowerCase())) {
				msgConsumer.accept(Message.error(new StringBuilder()
					.append("Output Field [").append(entry.getOutputField()).append("] is mapped more than once in Row# ")
					.append(outputFieldsMap.get(entry.getOutputField().toLowerCase()))
					.append(" and Row# ")
					.append((i+1))
					.toString()));
				invalidEntries.add(entry);
			} 
			
			// Overwritten even on a duplicate, so a third occurrence is reported against the
			// second row rather than the first.
			outputFieldsMap.put(entry.getOutputField().toLowerCase(), i+1);	
			
			if(inputFieldsMap.containsKey(entry.getInputField().toLowerCase())) {
				msgConsumer.accept(Message.error(new StringBuilder()
					.append("Input Field [").append(entry.getInputField()).append("] is mapped more than once in Row# ")
					.append(inputFieldsMap.get(entry.getInputField().toLowerCase()))
					.append(" and Row# ")
					.append((i+1))
					.toString()));
				invalidEntries.add(entry);
			} 
			
			inputFieldsMap.put(entry.getInputField().toLowerCase(), i+1);	
		}
			
		return invalidEntries.isEmpty();
	}

	protected void addRow() {
		mapping.add(new AsyncSoqlMappingEntry());
		setInput();
	}

	/**
	 * Appends a clone of the selected entry to the end of the list.
	 */
	protected void duplicateSelected() {
		if(!datatable.isSelected())
			return;
		
		mapping.add(JsonMapper.INSTANCE.deepClone(datatable.getSelection()));
		setInput();
	}

	/**
	 * Removes each selected entry from the list, then redraws the grid.
	 */
	protected void deleteSelected() {
		if(!datatable.isSelected())
			return;
		
		datatable.getSelections().forEach(entry -> mapping.remove(entry));
	
		setInput();
	}

	/**
	 * Does nothing on an empty list or when the user declines the confirmation question.
	 */
	protected void deleteAllMapping() {
		if(mapping.isEmpty())
			return;
		
		if(!openQuestion("Delete all mappings?", "Delete all mapping entries?"))
			return;
		
		mapping.clear();
		setInput();
	}

	/**
	 * Runs the modes from strictest to loosest. A mode only fills rows whose output is still
	 * blank, so the first mode that matches decides a row's output.
	 */
	protected void autoMap() {
		if(inputFields.isEmpty() || outputFields.isEmpty()) {
			msgConsumer.accept(Message.error("Input or output fields list is empty hence it cannot be auto mapped!"));
			return;
		}
		
		int autoMappedCount = 0;

		// Adds an input-only row for each unmapped input field, so the mode passes below find an
		// existing row to fill; these added rows count toward the total.
		autoMappedCount += addNonMappedFields();
		
		autoMappedCount += autoMap(AutoMapMode.exact);
		autoMappedCount += autoMap(AutoMapMode.ignore_c);
		autoMappedCount += autoMap(AutoMapMode.ingnore_underscore);
		autoMappedCount += autoMap(AutoMapMode.ignore_spaceunderscore);
		
		// Blank rows, including the setInput placeholder, are dropped only when something changed;
		// if the list ends up empty, setInput adds one blank row back.
		if(autoMappedCount > 0) {
			// Remove blank entries
			mapping = mapping.stream().filter(e -> isNotBlank(e.getInputField()) || isNotBlank(e.getOutputField())).collect(Collectors.toList());
			setInput();
		}
		else 
			msgConsumer.accept(Message.error("All auto-mappable input fields are already mapped!"));
		
	}
	
	/**
	 * Input names already in the mapping are compared case-insensitively. Returns the number of
	 * rows added.
	 */
	private int addNonMappedFields() {
		Map<String, String> inputFieldsMap = mapping.stream().filter(entry -> isNotBlank(entry.getInputField())).map(entry -> entry.getInputField().toLowerCase()).collect(Collectors.toMap(entry -> entry, entry -> entry, (first, second) -> first));
		int mappedFields = 0;
		for (Field inputField : inputFields) {
			if(!inputFieldsMap.containsKey(inputField.getName().toLowerCase())) {
				mapping.add(new AsyncSoqlMappingEntry().setInputField(inputField.getName()));
				mappedFields++;
			}
		}
		setInput();
		return mappedFields;
	}
	
	/**
	 * Indexes rows by lower-cased input name, keeping the first row when names repeat. It then
	 * compares every input field with every output field after normalising both for the mode. A
	 * match creates a complete new row when the input has no row, or fills the blank output of the
	 * existing row; rows that already have an output are left alone.
	 */
	protected int autoMap(AutoMapMode mode) {
		AtomicInteger autoMappedFieldsCount = new AtomicInteger(0);
		Map<String, AsyncSoqlMappingEntry> currentMapping = mapping.stream().filter(entry -> isNotBlank(entry.getInputField())).collect(Collectors.toMap(entry -> entry.getInputField().toLowerCase(), entry -> entry, (first, second) -> first));
		for (Field inputField : inputFields) {
			String inputFieldName = inputField.getName();
			
			for (Field outputField : outputFields) {
				String outputFieldName = outputField.getName();
				
				boolean matches = normalizeField(inputFieldName, mode).equalsIgnoreCase(normalizeField(outputFieldName, mode));
				if(matches) {
					AsyncSoqlMappingEntry mappingEntry = currentMapping.get(inputFieldName.toLowerCase());
					if( mappingEntry == null ) {
						mappingEntry = new AsyncSoqlMappingEntry().setInputField(inputFieldName).setOutputField(outputFieldName);
						mapping.add(mappingEntry);
						autoMappedFieldsCount.incrementAndGet();
					}
					else if(isBlank(mappingEntry.getOutputField())) {
						mappingEntry.setOutputField(outputFieldName);
						autoMappedFieldsCount.incrementAndGet();
					}
				}
			}
		}
		return autoMappedFieldsCount.get();
	}
	
	/**
	 * For Account_Name__c, exact keeps the name, ignore_c gives Account_Name, ingnore_underscore
	 * gives Account Name and ignore_spaceunderscore gives AccountName; callers then compare
	 * case-insensitively. StringUtils.replace removes every occurrence of __c, not only a trailing
	 * one.
	 */
	private String normalizeField(String field, AutoMapMode mode) {
		switch(mode) {
			case exact: return field;
			case ingnore_underscore:
				field = StringUtils.replace(field, "__c", "");
				field = field.replaceAll("_", " ");
				return field;
			case ignore_spaceunderscore:
				field = StringUtils.replace(field, "__c", "");
				field = field.replaceAll("_", " ");
				field = field.replaceAll(" ", "");
				return field;
			case ignore_c: return StringUtils.replace(field, "__c", "");
			default: return field;
		}
	}
	
	private void createToolBar(Composite parent) {
		RfeToolBar toolbar = new RfeToolBar(parent);
		toolbar.button("icons2/buildLoadChanges.png", "Refresh Fields", "Removes the fields cache and retrieves the Sobject field details", () -> refreshFields(true));
		toolbar.separator();
		// The two search boxes filter the grid's rows and columns respectively.
		toolbar.addSearchRows(val -> searchData(val));
		toolbar.addSearchCols(val -> searchFields(val));
		
		toolbar.button(null, "Auto Map", "Auto maps the fields from input to output based on various matching rules", this::autoMap);
		toolbar.separator();
		toolbar.buttonNew("Add", "Adds new empty mapping row", () -> addRow());
		toolbar.buttonClone("Duplicates selected mapping rows", () -> duplicateSelected());
		toolbar.buttonDelete(() -> deleteSelected());
		// Validate accepts an empty mapping and reports success as an info message; failures are
		// already reported inside validate.
		toolbar.buttonValidate(() -> {
			if(validate(true))
				msgConsumer.accept(Message.info("Validated successfully"));
		});
		toolbar.separator();
	}

	private void searchFields(String val) {
		datatable.setSearchCols(val);
	}
	
	private void searchData(String val) {
		datatable.setSearchRows(val);
	}
	
	/**
	 * Both columns take free text with non-restricted picklists of the current field names, so
	 * names outside the lists can still be typed. The table id is taken from the class name.
	 */
	private DatatableGrid<AsyncSoqlMappingEntry> createGrid(Composite parent) {
		DatatableOptions<AsyncSoqlMappingEntry> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setMenuHandler(this::addMenuItems);
		options.setEditable(true);
		options.setEditOnSingleClick(true);
		// Columns are read-only by default; both columns below opt in explicitly.
		options.setColumnsEditableByDefault(false);
		options.addColumn("Input Field", DatatableColType.text, 200, value -> value.getInputField())
			.setEditorValueGetter(AsyncSoqlMappingEntry::getInputField)
			.setEditorValueSetter((item, value) -> item.setInputField(TypeUtils.toString(value)))
			.setPicklistValues(inputFields.stream().map(fld -> fld.getName()).collect(Collectors.toList()))
			.setRestrictedPicklist(false)
			.setEditable(true);
		options.addColumn("Output Field", DatatableColType.text, 200, value -> value.getOutputField())
			.setEditorValueGetter(item -> item.getOutputField())
			.setEditorValueSetter((item, value) -> item.setOutputField(TypeUtils.toString(value)))
			.setPicklistValues(outputFields.stream().map(fld -> fld.getName()).collect(Collectors.toList()))
			.setRestrictedPicklist(false)
			.setEditable(true);
		
		return new DatatableGrid<AsyncSoqlMappingEntry>(parent, options);
	}
	
	/**
	 * Clone and Delete appear only while a row is selected; Delete All asks for confirmation
	 * inside deleteAllMapping.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add(new Separator());
		
		mgr.add(newAction("Add",    () -> addRow()));
		if(datatable.isSelected()) {
			mgr.add(newAction("Clone",  () -> duplicateSelected()));
			mgr.add(newAction("Delete", () -> deleteSelected()));
		}
		
		mgr.add(newAction("Delete All",  () -> deleteAllMapping()));
	}
	
	
	/**
	 * Returns the live list, which may contain blank rows; call validate first to check it.
	 */
	public List<AsyncSoqlMappingEntry> getMapping() {
		return mapping;
	}

	/**
	 * Keeps at least one blank row so the grid always offers a row to edit. Called after every
	 * change to the list.
	 */
	public void setInput() {
		if(mapping.isEmpty())
			mapping.add(new AsyncSoqlMappingEntry());
		datatable.setInput(mapping);
		datatable.refresh();
	}
	
}
