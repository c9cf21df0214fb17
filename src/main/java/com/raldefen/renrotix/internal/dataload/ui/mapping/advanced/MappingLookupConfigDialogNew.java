/*
 * Edits one lookup rule that turns a source field's value into a target field's value, offering
 * four choices: no lookup, a CSV file, records of a parent or the same object, or a free soql
 * query. createDialogArea builds every section and then calls syncModelToUi to load the held
 * LookupConfig into the widgets. handleTypeChange enables only the controls of the selected type.
 * The query text lives in the soql field rather than in a widget, and editSoql and
 * refreshSoqlFields keep the two field combos in step with it. On OK, validate must pass before
 * syncUIToModel writes the widgets back into the config, which getLookupConfig returns.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.LookupConfig;
import com.raldefen.dataloader.common.model.LookupMatchMode;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.widgets.ComboSobjectField;
import com.raldefen.renrotix.internal.editor.csveditor.CsvReader;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class MappingLookupConfigDialogNew extends RfeTitleAreaDialog {
	private LookupConfig lookupConfig;
	private Button rdoLookupNone;
	private Button rdoLookupFile;
	private Button rdoLookupParent;
	private Composite comLookupFile;
	private PathPicker pathPicker;
	private Combo cboFileField;
	private ComboSobjectField cboParentField;
	private Group grpOptions;
	private Composite comLookupParent;
	private Button rdoMoreMatchThrowError;
	private Button rdoMoreMatchPickFirst;
	private Button rdoNoneMatchSetNull;
	private Button rdoNoneMatchThrowError;
	private Group grpLookupDefinition;
	private Connection conn;
	/**
	 * Query text for the soql lookup type. It is set only by editSoql and syncModelToUi, and
	 * validate and syncUIToModel read it directly because no widget shows it.
	 */
	private String soql;
	private Button rdoLookupSoql;
	private Composite comLookupSoql;
	private Button btnEditSoql;
	private Combo cboSoqlLookupField;
	private Combo cboSoqlIdField;
	private Label lblLookupField;
	private Label lblIdField;
	private Label lblSoql;
	private String toField;
	/**
	 * getParentObjectPairs and the constructor of cboParentObject read this list without a null
	 * check, and its first entry supplies the initial object selection.
	 */
	private List<SobjectSummary> parentObjects;
	private KeyValueCombo2 cboParentObject;
	private String fromField;
	private CodeViewer soqlSuffix;
	private SobjectSummary selfObject;

	public MappingLookupConfigDialogNew(Shell parentShell, String fromField, String toField, LookupConfig lookupConfig,
			Connection conn, SobjectSummary selfObject, List<SobjectSummary> parentObjects) {
		super(parentShell, "MappingLookupConfigDialog", true);
		this.fromField = fromField;
		this.toField = toField;
		this.conn = conn;
		this.selfObject = selfObject;
		this.parentObjects = Utils.initList(parentObjects);
		// A new LookupConfig is passed as the fallback, so the rest of the dialog reads and writes
		// lookupConfig without checking for null.
		this.lookupConfig = Dtils.firstNotNull(lookupConfig, new LookupConfig());
		setHelpAvailable(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/find_wizban.png"));
		// For example, fromField "Acct_Name" and toField "AccountId" give the title "Lookup
		// Mapping - Acct_Name -> AccountId".
		setTitle("Lookup Mapping - " + fromField + " -> " + toField);

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		grpLookupDefinition = new Group(container, SWT.NONE);
		grpLookupDefinition.setText("Lookup Type");
		grpLookupDefinition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpLookupDefinition.setLayout(new GridLayout(2, false));

		rdoLookupNone = new Button(grpLookupDefinition, SWT.RADIO);
		rdoLookupNone.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		rdoLookupNone.addSelectionListener(Utils.newSelectionAdapter(event -> handleTypeChange()));
		// No Lookup is preselected, and syncModelToUi may replace this choice with the saved type.
		rdoLookupNone.setSelection(true);
		rdoLookupNone.setText("No Lookup");

		rdoLookupFile = new Button(grpLookupDefinition, SWT.RADIO);
		rdoLookupFile.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		rdoLookupFile.setText("Lookup from File");
		rdoLookupFile.addSelectionListener(Utils.newSelectionAdapter(event -> handleTypeChange()));

		comLookupFile = new Composite(grpLookupDefinition, SWT.NONE);
		comLookupFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		comLookupFile.setLayout(new GridLayout(4, false));

		Label lblFile = new Label(comLookupFile, SWT.NONE);
		lblFile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFile.setText("File");

		pathPicker = new PathPicker(comLookupFile,
				new PathPickerOptions().setType(PathType.file).setExtension(".csv").setMode(PathMode.open));
		// Each time a path is picked, the field combo is refilled with the header names of that
		// CSV.
		pathPicker.setPathSelectionListener(path -> refreshFileFields());
		pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblField = new Label(comLookupFile, SWT.NONE);
		lblField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblField.setText("Lookup Field");

		cboFileField = new Combo(comLookupFile, SWT.READ_ONLY);

		rdoLookupParent = new Button(grpLookupDefinition, SWT.RADIO);
		rdoLookupParent.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// The label comes from isIdField: a toField of "ID" or "id" gives "Lookup from Self", and
		// any other value gives "Lookup from Parent".
		rdoLookupParent.setText("Lookup from " + getParentLookupType());
		rdoLookupParent.addSelectionListener(Utils.newSelectionAdapter(event -> handleTypeChange()));

		comLookupParent = new Composite(grpLookupDefinition, SWT.NONE);
		comLookupParent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		comLookupParent.setLayout(new GridLayout(5, false));

		Label lblParentLookupType = new Label(comLookupParent, SWT.NONE);
		lblParentLookupType.setText(getParentLookupType());

		cboParentObject = new KeyValueCombo2(comLookupParent, getParentObjectPairs(),
				parentObjects.isEmpty() ? "" : parentObjects.get(0).getName());
		// Selecting an object rebinds the field combo to that object through handleObjectChange.
		cboParentObject.setSelectionConsumer(obj -> handleObjectChange());

		// Empty label that fills a cell of the five-column grid, so the Lookup Field label starts
		// in the next cell.
		new Label(comLookupParent, SWT.NONE);

		Label lblFieldToLookup = new Label(comLookupParent, SWT.NONE);
		lblFieldToLookup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFieldToLookup.setText("Lookup Field");

		// Created with no object. handleObjectChange supplies the object once one is chosen.
		cboParentField = new ComboSobjectField(comLookupParent, null, null, null, null);

		RfeLabel lblSuffix = new RfeLabel(comLookupParent, "Soql Suffix (anything after where clause)",
				"Any additional soql that should be suffixed to Lookup soqls as they are executed. This suffix can contain where clause predicates, order by and limits clauses.\n\nFor ex., Category__c = 'Business' order by Priority__c",
				true);
		lblSuffix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

		// The suffix editor is enabled only for the parent lookup type and is saved as
		// parent_lookup_soql_suffix.
		soqlSuffix = new CodeViewer(comLookupParent, false, true);
		GridData soqlPrefixGd = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		soqlPrefixGd.heightHint = 50;
		soqlSuffix.setLayoutData(soqlPrefixGd);

		rdoLookupSoql = new Button(grpLookupDefinition, SWT.RADIO);
		rdoLookupSoql.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		rdoLookupSoql.setText("Lookup from Soql");
		rdoLookupSoql.addSelectionListener(Utils.newSelectionAdapter(event -> handleTypeChange()));

		comLookupSoql = new Composite(grpLookupDefinition, SWT.NONE);
		comLookupSoql.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		comLookupSoql.setLayout(new GridLayout(6, false));

		lblSoql = new Label(comLookupSoql, SWT.NONE);
		lblSoql.setText("Soql");

		btnEditSoql = new Button(comLookupSoql, SWT.NONE);
		btnEditSoql.setText("Edit...");
		btnEditSoql.addSelectionListener(Utils.newSelectionAdapter(event -> editSoql()));

		// The field combos are editable, so refreshSoqlFields can keep a field the new soql no
		// longer selects.
		lblLookupField = new Label(comLookupSoql, SWT.NONE);
		lblLookupField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLookupField.setText("Lookup Field");
		cboSoqlLookupField = new Combo(comLookupSoql, SWT.NONE);
		cboSoqlLookupField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblIdField = new Label(comLookupSoql, SWT.NONE);
		lblIdField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIdField.setText("Value Field");
		cboSoqlIdField = new Combo(comLookupSoql, SWT.NONE);
		cboSoqlIdField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Sets how a lookup treats zero matches or several matches. Both choices default to Treat
		// as Error until syncModelToUi applies the saved modes.
		grpOptions = new Group(container, SWT.NONE);
		grpOptions.setText("Options");
		GridLayout gl_grpOptions = new GridLayout(2, false);
		gl_grpOptions.marginWidth = 0;
		gl_grpOptions.marginHeight = 0;
		grpOptions.setLayout(gl_grpOptions);
		grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblNoLookupFound = new Label(grpOptions, SWT.NONE);
		lblNoLookupFound.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNoLookupFound.setText("None Matched");

		Composite comNoneMatched = new Composite(grpOptions, SWT.NONE);
		comNoneMatched.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		comNoneMatched.setLayout(new GridLayout(2, false));

		rdoNoneMatchSetNull = new Button(comNoneMatched, SWT.RADIO);
		rdoNoneMatchSetNull.setText("Populate Null");

		rdoNoneMatchThrowError = new Button(comNoneMatched, SWT.RADIO);
		rdoNoneMatchThrowError.setText("Treat as Error");
		rdoNoneMatchThrowError.setSelection(true);

		Label lblMoreThanOne = new Label(grpOptions, SWT.NONE);
		lblMoreThanOne.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMoreThanOne.setText("More than one Matched");

		Composite comMoreMatched = new Composite(grpOptions, SWT.NONE);
		comMoreMatched.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		comMoreMatched.setLayout(new GridLayout(2, false));

		rdoMoreMatchPickFirst = new Button(comMoreMatched, SWT.RADIO);
		rdoMoreMatchPickFirst.setText("Pick First one");

		rdoMoreMatchThrowError = new Button(comMoreMatched, SWT.RADIO);
		rdoMoreMatchThrowError.setText("Treat as Error");
		rdoMoreMatchThrowError.setSelection(true);

		// This must run after every widget is created because it writes into them.
		// handleTypeChange then runs so that the enabled controls match the type it loaded.
		syncModelToUi();
		handleTypeChange();
		return area;
	}

	private String getParentLookupType() {
		return isIdField() ? "Self" : "Parent";
	}

	private boolean isIdField() {
		// The match ignores case, and a null toField gives false.
		return "id".equalsIgnoreCase(toField);
	}

	/**
	 * Reads the object name from the combo. A blank name leaves the field combo bound as it was.
	 * Otherwise the combo is bound to the object the connection returns for that name. Called when
	 * the object changes, from handleTypeChange in parent mode, and from syncModelToUi.
	 */
	private void handleObjectChange() {
		String sobjName = cboParentObject.getText();
		if (Dtils.isBlank(sobjName)) {
			return;
		}
		cboParentField.setSobject(conn.getSobjectInProgress(sobjName));
		comLookupParent.layout(true);
	}

	/**
	 * Maps object name to UI label for the combo. Duplicate names keep the last label, and HashMap
	 * gives no ordering.
	 */
	private Map<String, String> getParentObjectPairs() {
		Map<String, String> values = new HashMap<>();
		parentObjects.forEach(obj -> values.put(obj.getName(), obj.getUILabel()));
		return values;
	}

	/**
	 * Opens the current query for editing. Cancel leaves soql and both combos untouched. OK
	 * replaces soql and refills the combos from the new query's selected fields.
	 */
	private void editSoql() {
		LongTextDialog dialog = new LongTextDialog(Utils.getMainShell(), "Lookup Soql",
				"Enter the soql which selects records to be used in the lookup. Please make sure you specify valid soql.",
				soql, false);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		soql = dialog.getText();
		refreshSoqlFields();
	}

	/**
	 * Every type-specific control is disabled first and then only the selected type's controls are
	 * enabled again, so switching type never leaves another section editable. With No Lookup
	 * selected, the match-mode radios stay disabled as well.
	 */
	private void handleTypeChange() {
		Utils.disable(pathPicker, cboFileField, cboParentField, btnEditSoql, cboSoqlLookupField, cboSoqlIdField,
				rdoNoneMatchSetNull, rdoNoneMatchThrowError, rdoMoreMatchPickFirst, rdoMoreMatchThrowError,
				cboParentObject);
		soqlSuffix.setEnabled(false);

		if (rdoLookupNone.getSelection()) {
			return;
		}

		Utils.enable(rdoNoneMatchSetNull, rdoNoneMatchThrowError, rdoMoreMatchPickFirst, rdoMoreMatchThrowError);
		if (rdoLookupFile.getSelection()) {
			Utils.enable(pathPicker, cboFileField);
		} else if (rdoLookupParent.getSelection()) {
			Utils.enable(cboParentField, cboParentObject);
			soqlSuffix.setEnabled(true);
			// Binds the field combo to the chosen object when parent mode is entered.
			handleObjectChange();
		} else if (rdoLookupSoql.getSelection()) {
			Utils.enable(btnEditSoql, cboSoqlLookupField, cboSoqlIdField);
		}
	}

	// Create contents of the button bar.
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 560);
	}

	/**
	 * Replaces the combo items with the CSV header names from CsvReader. syncModelToUi therefore
	 * sets the saved field only after calling this.
	 */
	private void refreshFileFields() {
		List<String> fieldNames = CsvReader.getFieldNames(pathPicker.getPath());
		cboFileField.setItems(fieldNames.toArray(new String[fieldNames.size()]));
		comLookupFile.layout();
	}

	/**
	 * A blank query empties both combos. Otherwise the query is parsed and each selected field's
	 * response name becomes an item. The lookup combo keeps whatever text it had. The value combo
	 * keeps its text too, but when that text is blank it defaults to the field named Id in any
	 * case, or to empty when no such field exists. For example, with a blank value combo and a
	 * selected response name "ID", the value combo shows "ID".
	 */
	private void refreshSoqlFields() {
		if (Dtils.isBlank(soql)) {
			cboSoqlLookupField.setItems(new String[] {});
			cboSoqlLookupField.setText("");
			cboSoqlIdField.setItems(new String[] {});
			cboSoqlIdField.setText("");
		} else {
			SfSqlVisitor visitor = SfSqlUtils.parse(soql);
			String[] selectedFields = visitor.getSelectedFields().stream().map(fld -> fld.getSoqlResponseName())
					.toArray(i -> new String[i]);

			String prevValue = cboSoqlLookupField.getText();
			cboSoqlLookupField.setItems(selectedFields);
			cboSoqlLookupField.setText(prevValue);

			prevValue = cboSoqlIdField.getText();
			if (Dtils.isBlank(prevValue)) {
				prevValue = getIdField(selectedFields);
			}
			cboSoqlIdField.setItems(selectedFields);
			cboSoqlIdField.setText(Dtils.emptyIfNull(prevValue));
		}
		comLookupSoql.layout();
	}

	/**
	 * Returns the first name equal to "Id" ignoring case, or null if none. refreshSoqlFields turns
	 * null into empty text.
	 */
	private String getIdField(String[] fields) {
		return Arrays.asList(fields).stream().filter(fld -> fld.equalsIgnoreCase("Id")).findFirst().orElse(null);
	}

	/**
	 * A failed validate leaves the dialog open with its error message shown, and the model is not
	 * touched. The model is written only after validation passes, and then the superclass closes
	 * the dialog with OK.
	 */
	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}

		syncUIToModel();

		super.okPressed();
	}

	private void syncUIToModel() {
		// File and soql values are cleared first, so only the chosen type's values are set again
		// below.
		lookupConfig.setFile(null);
		lookupConfig.setFile_lookup_field(null);
		lookupConfig.setParent_lookup_field(null);
		lookupConfig.setSoql(null);
		lookupConfig.setSoql_lookup_field(null);
		lookupConfig.setSoql_value_field(null);
		// Each mode is taken from its Treat as Error radio: selected gives throw_error, and
		// unselected gives set_null or pick_first.
		lookupConfig.setNone_match_mode(
				rdoNoneMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.set_null);
		lookupConfig.setMore_match_mode(
				rdoMoreMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.pick_first);

		if (rdoLookupNone.getSelection()) {
			lookupConfig.setType(LookupType.none);
		} else if (rdoLookupFile.getSelection()) {
			lookupConfig.setType(LookupType.from_file);
			lookupConfig.setFile(pathPicker.getPath());
			lookupConfig.setFile_lookup_field(cboFileField.getText());
		} else if (rdoLookupParent.getSelection()) {
			lookupConfig.setType(LookupType.from_parent);
			lookupConfig.setParent_object(cboParentObject.getText());
			// Relies on validate having rejected a null field selection before this runs.
			lookupConfig.setParent_lookup_field(cboParentField.getSelection().getName());
			// An empty suffix is stored as null.
			lookupConfig.setParent_lookup_soql_suffix(Dtils.nullIfEmpty(soqlSuffix.getText()));
		} else if (rdoLookupSoql.getSelection()) {
			lookupConfig.setType(LookupType.from_soql);
			lookupConfig.setSoql(soql);
			lookupConfig.setSoql_lookup_field(cboSoqlLookupField.getText());
			lookupConfig.setSoql_value_field(cboSoqlIdField.getText());
		}
	}

	/**
	 * Each radio is selected only when the saved mode equals its own constant.
	 */
	private void syncModelToUi() {
		rdoNoneMatchThrowError.setSelection(lookupConfig.getNone_match_mode() == LookupMatchMode.throw_error);
		rdoNoneMatchSetNull.setSelection(lookupConfig.getNone_match_mode() == LookupMatchMode.set_null);
		rdoMoreMatchThrowError.setSelection(lookupConfig.getMore_match_mode() == LookupMatchMode.throw_error);
		rdoMoreMatchPickFirst.setSelection(lookupConfig.getMore_match_mode() == LookupMatchMode.pick_first);

		// The model is then rewritten from the radios. For example, a null none_match_mode selects
		// neither radio, so throw_error is unselected and the model becomes set_null.
		lookupConfig.setNone_match_mode(
				rdoNoneMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.set_null);
		lookupConfig.setMore_match_mode(
				rdoMoreMatchThrowError.getSelection() ? LookupMatchMode.throw_error : LookupMatchMode.pick_first);

		// A null type matches no branch, so the default No Lookup selection stays.
		if (lookupConfig.getType() == LookupType.none) {
			rdoLookupNone.setSelection(true);
			rdoLookupFile.setSelection(false);
			rdoLookupParent.setSelection(false);
		} else if (lookupConfig.getType() == LookupType.from_file) {
			rdoLookupNone.setSelection(false);
			rdoLookupFile.setSelection(true);
			rdoLookupParent.setSelection(false);
			pathPicker.setPath(lookupConfig.getFile());
			// The headers are loaded before the saved field is set, so the combo already holds its
			// items when the text is applied.
			refreshFileFields();
			cboFileField.setText(lookupConfig.getFile_lookup_field());
		} else if (lookupConfig.getType() == LookupType.from_parent) {
			rdoLookupNone.setSelection(false);
			rdoLookupFile.setSelection(false);
			rdoLookupParent.setSelection(true);
			soqlSuffix.setText(CodeLanguage.sfsql, Dtils.emptyIfNull(lookupConfig.getParent_lookup_soql_suffix()));

			if (Dtils.isNotBlank(lookupConfig.getParent_object())) {
				cboParentObject.setText(lookupConfig.getParent_object());
				// Binds the field combo to the saved object before the saved field is looked up on
				// that same object and selected.
				handleObjectChange();
				if (Dtils.isNotBlank(lookupConfig.getParent_lookup_field())) {
					cboParentField.setSobjectField(conn.getSobjectInProgress(lookupConfig.getParent_object())
							.getField(lookupConfig.getParent_lookup_field()));
				}
			}

		} else if (lookupConfig.getType() == LookupType.from_soql) {
			rdoLookupNone.setSelection(false);
			rdoLookupSoql.setSelection(true);
			soql = lookupConfig.getSoql();
			// Copies the saved query, refills the combos from it, and then overwrites their text
			// with the saved lookup and value fields.
			refreshSoqlFields();
			cboSoqlLookupField.setText(lookupConfig.getSoql_lookup_field());
			cboSoqlIdField.setText(lookupConfig.getSoql_value_field());
		}
	}

	/**
	 * No Lookup always passes. For each other type, the required inputs are checked in order, and
	 * the first missing one sets an error message, takes focus, and returns false. Because
	 * checking stops there, only one error shows at a time. When no radio is selected it returns
	 * true.
	 */
	public boolean validate() {
		if (rdoLookupNone.getSelection()) {
			return true;
		}

		if (rdoLookupFile.getSelection()) {
			if (Dtils.isBlank(pathPicker.getPath())) {
				setErrorMessage("Please select file to lookup Id");
				pathPicker.setFocus();
				return false;
			}
			if (Dtils.isBlank(cboFileField.getText())) {
				setErrorMessage("Please select Field to look up against selected file");
				cboFileField.setFocus();
				return false;
			}
			return true;
		}

		if (rdoLookupParent.getSelection()) {
			// The parent type needs both a selected object and a selected field. Text alone does
			// not count.
			if (cboParentObject.getSelection() == null) {
				setErrorMessage("Please select Parent Lookup Object");
				cboParentObject.setFocus();
				return false;
			}
			if (cboParentField.getSelection() == null) {
				setErrorMessage("Please select Parent Lookup Field");
				cboParentField.setFocus();
				return false;
			}

			return true;
		}

		if (rdoLookupSoql.getSelection()) {
			// The soql type needs a non-blank query and non-blank lookup and value fields. The
			// combos are editable, so typed text counts.
			if (Dtils.isBlank(soql)) {
				setErrorMessage("Please enter soql to returns the records to be used as Lookup dataset");
				btnEditSoql.setFocus();
				return false;
			}

			if (Dtils.isBlank(cboSoqlLookupField.getText())) {
				setErrorMessage("Please specify the Soql Lookup Field");
				cboSoqlLookupField.setFocus();
				return false;
			}

			if (Dtils.isBlank(cboSoqlIdField.getText())) {
				setErrorMessage("Please specify the Soql Value Field");
				cboSoqlIdField.setFocus();
				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * After OK this holds the values from the widgets. When the dialog is cancelled, syncUIToModel
	 * is never called.
	 */
	public LookupConfig getLookupConfig() {
		return lookupConfig;
	}
}
