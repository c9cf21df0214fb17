/*
 * Collects new custom field definitions for one sobject in an editable grid and deploys them
 * through the metadata API of the connection picked in the dialog. createDialogArea builds the
 * connection combo, the access controls (add mode only), a toolbar and the grid, and init seeds
 * the first row. Every toolbar, import and cell edit action changes the shared fields list and
 * then hands it to the grid again. On OK, rows are normalised, validated, packed into
 * CustomObject, CustomField and optional Profile/PermissionSet members, and deployed in a progress
 * dialog. A failed deploy leaves the dialog open with per-row errors and an enabled View Errors
 * button.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.ProsetPickerText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvContent2;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvRecord2;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.PermissionSet;
import com.sforce.soap.metadata.PermissionSetFieldPermissions;
import com.sforce.soap.metadata.Profile;
import com.sforce.soap.metadata.ProfileFieldLevelSecurity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FieldsEditDialog extends RfeTitleAreaDialog{

	/**
	 * The connection the dialog was opened with, replaced by handleConnChange. createPackage reads
	 * the API version from it, while columns, validation and deployment use the combo's connected
	 * connection.
	 */
	private Connection conn;
	private String sobject;
	private DatatableGrid<MetadataEditField> datatable;
	private ComboConns comboConnections;
	private ConnectionColorComposite connCom;
	/**
	 * Rows backing the grid. deleteRows and validate replace this list with a new one, so any
	 * reference to it must be read again after those calls.
	 */
	private List<MetadataEditField> fields = new ArrayList<>();
	private DialogMode mode;
	/**
	 * Created only in add mode. It stays null otherwise, and createPackage then treats the access
	 * as "no_access".
	 */
	private KeyValueCombo cboAccessType;
	/**
	 * Created only in add mode. When null, createPackage uses an empty proset list, so no access
	 * members are added.
	 */
	private ProsetPickerText prosetPicker;
	/**
	 * Error details from the last failed deployment, shown by the View Errors button.
	 */
	private String errors;
	private Button btnViewErrors;
	private Composite compFields;
	
	private Refresher refresher = new Refresher();

	public FieldsEditDialog(Shell parentShell, Connection conn, String sobject, DialogMode mode) {
		super(parentShell, "FieldsEditDialog",true,true);
		this.conn = conn;
		this.sobject = sobject;
		this.mode = mode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		setTitle(mode.isAdd() ? "Add Fields" : "Edit Fields");
		Composite area = (Composite) super.createDialogArea(parent);

		connCom = new ConnectionColorComposite(area, conn);
		
		// The container sits inside connCom, so the connection colour frame surrounds the whole
		// form.
		Composite container = new RfeFillingComposite(connCom, SWT.NONE, 1);

		Composite compConn = new RfeFillingComposite(container, SWT.NONE,2);
		compConn.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
		Label lblConnection = new Label(compConn, SWT.NONE);
		lblConnection.setText("Connection");
		
		comboConnections = new ComboConns(compConn);
		comboConnections.setConnection(conn);
		comboConnections.setConnectionChangeCallback(this::handleConnChange);

		//Access board
		if (mode.isAdd()) {
			
			Composite compAccess = new RfeFillingComposite(container, SWT.NONE,4);
			compAccess.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
			
			Label lblAccess = new Label(compAccess, SWT.NONE);
			lblAccess.setText("Access");

			// Keys are no_access, read and edit, with edit preselected. createPackage and
			// addAccessMembers compare the combo text against these keys.
			cboAccessType = new KeyValueCombo(compAccess, Dtils.mapOf("no_access", "No Access", "read", "Read", "edit",
					"Edit"), "edit");

			Label lblProfilePermSets = new Label(compAccess, SWT.NONE);
			lblProfilePermSets.setText("Profiles/Permsets");

			prosetPicker = new ProsetPickerText(compAccess);
			GridData gdProsetPicker = new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1);
			gdProsetPicker.widthHint = 300;
			prosetPicker.setLayoutData(gdProsetPicker);
		}

		// Holds only the toolbar and grid, so a connection change can dispose and rebuild them
		// without touching the connection and access rows.
		compFields = new RfeFillingComposite(container, SWT.NONE);
		compFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createToolBar(compFields);
		createGrid(compFields);
		
		// Runs after createGrid because init sets the input of the datatable that createGrid
		// creates.
		init();

		return area;
	}
	
	/**
	 * Grid columns depend on the connection, so a different connection rebuilds the toolbar and
	 * grid. The fields list is kept, so rows entered so far survive the switch. Choosing the same
	 * connection id again does nothing.
	 */
	private void handleConnChange(Connection conn) {

		if (this.conn.getId().equals(conn.getId())) {
			return;
		}
		this.conn = conn;
		
		Utils.disposeChildren(compFields);
		createToolBar(compFields);
		createGrid(compFields);
		init();
		compFields.layout();
		connCom.setConnection(conn);
		setProsetInput(conn);
	}

	private void setProsetInput(Connection conn) {
		if (prosetPicker != null) {
			// All prosets of the connection are offered, and only the system admin ones start out
			// selected.
			prosetPicker.setAvailableItems(conn.getProsetHandler().getProsets());
			prosetPicker.setSelectedItems(conn.getProsetHandler().getProsets().stream().filter(p -> p.isSystemAdmin())
					.collect(Collectors.toList()));
		}
	}
	
	private void init() {

		// Seeds a single row bound to the dialog's sobject when there are no rows. After a rebuild
		// the existing rows are shown unchanged.
		if (fields.isEmpty()) {
			fields.add(new MetadataEditField().set("Object", sobject));
		}
		datatable.setInput(fields);
		
		Connection conn = comboConnections.getConnectedConnection();
		// Prosets are loaded only when the combo has a connected connection.
		if (conn != null) {
			setProsetInput(conn);
		}
	}

	/**
	 * Builds one column per field descriptor of the connected connection. The descriptor label is
	 * both the column header and the key used to read and write row values.
	 */
	private void createGrid(Composite compFields) {
		
		DatatableOptions<MetadataEditField> options = new DatatableOptions<>();
		options.setEditable(true);
		options.setEditOnSingleClick(true);
		options.setMenuHandler(this::addMenuItems);
		
		for (MetadataFieldInfo field: MetadataEditUtils.getFieldFields(comboConnections.getConnectedConnection())) {
			
			String label = field.getLabel();
			DatatableCol<MetadataEditField> col = options.addColumn(label, field.getType(),field.getColSize(), v -> v.get(label));
			

			// After each edit a blank row is appended if no row has an empty Label, so there is
			// always a free row to type into. For example, editing row B in rows with labels A and
			// B appends a third, empty row.
			col.setEditorValueSetter((item,val) -> {
				item.set(label, val);
				addNewRowIfRequired();
			});
			
			if (field.getApiUIValueMap() != null) {
				// The picklist offers the display values of the API-to-UI map in sorted order.
				col.setPicklistValues((List) field.getApiUIValueMap().values().stream().sorted().collect(Collectors.toList()));
			}
			
			if (label.equals("Label")) {
				col.setErrorsProvider(v -> v.getErrors());
			}
			
			if (label.equals("Picklist Values")) {
				col.setDialogEditor(new PickistValuesCellEditor());
			}
			
			col.setTextArea(field.isTextArea());
		}
		
		datatable = new DatatableGrid<>(compFields, options);
		// Keeps the first three columns fixed while scrolling horizontally. create() applies the
		// freeze again after the dialog is built.
		datatable.getGrid().freezeColumns(3);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		
		MetadataEditField fld = Dtils.firstOrNull(datatable.getSelections());
	}
	
	private void addNewRowIfRequired() {
		// Only the Label column decides whether a row counts as empty here.
		boolean anyEmpty = fields.stream().filter(fld -> Dtils.isBlank(fld.getLabel())).findAny().isPresent();
		if (!anyEmpty) {
			addNewRow();
		}
	}
	
	private void createToolBar(Composite compFields) {
		
		RfeToolBar tb = new RfeToolBar(compFields);
		tb.addSearchRows(v -> datatable.setSearchRows(v));
		tb.addSearchCols(v -> datatable.setSearchCols(v));
		tb.buttonAddRow(this::addNewRow);
		tb.buttonDeleteRows(this::deleteRows);
		tb.buttonClone("Clones selected rows", this::duplicateRows);

		
		tb.separator().addMenu("Import/Export", null, mgr -> {
			mgr.add("Import Fields", () -> importFields());
			mgr.add("Export Fields", () -> downloadTemplate(true));
			mgr.separator();
			mgr.add("Download Sample Template", () -> downloadTemplate( false));	
		});
		
	}
	
	
	/**
	 * Writes a CSV whose header is the label of every field descriptor. With includeFields each
	 * grid row becomes one record keyed by those labels; without it only the header is written.
	 * The file is then opened in the application, and a cancelled save dialog does nothing.
	 */
	private void downloadTemplate(boolean includeFields) {
		
		String file  = Utils.openFileSaveDialog("new-fields-template.csv", Dtils.listOf("csv"));
		if (Dtils.isBlank(file)) {
			return;
		}
		
		CsvContent2 content = new CsvContent2(MetadataEditUtils.getFieldFields(conn).stream().map(f -> f.getLabel()).collect(Collectors.toList()));
		
		if (includeFields) {
			for(MetadataEditField fld: fields) {
				CsvRecord2 rec = new CsvRecord2();
				for (MetadataFieldInfo fldfld: MetadataEditUtils.getFieldFields(comboConnections.getConnectedConnection())) {	
					rec.setValue(fldfld.getLabel(),fld.get(fldfld.getLabel()));
				}
				content.add(rec);
			}
		}
		
        content.write(new File(file));
        Utils.openFileInternally(file); 
	}
	
	
	/**
	 * Each CSV record becomes a new row for the dialog's sobject, with every descriptor label read
	 * as a column name. Records whose value map ends up empty are skipped. Imported rows are
	 * appended after the existing ones.
	 */
	private void importFields() {
		
		String file = Utils.openFileOpenDialog("*", Dtils.listOf("csv"));
		if (Dtils.isBlank(file)) {
			return;
		}
		
		CsvContent2 content = new CsvContent2().read(new File(file));
		
		for (CsvRecord2 rec: content.getAllRecords()) {
			MetadataEditField newField = new MetadataEditField().setObject(sobject);
			for (MetadataFieldInfo fld: MetadataEditUtils.getFieldFields(comboConnections.getConnectedConnection())) {
				newField.set(fld.getLabel(), rec.getValue(fld.getLabel()));
			}
			
			if (!newField.getValues().isEmpty()) {
				fields.add(newField);
			}
		}
		
		datatable.setInput(fields);
	}
	
	
	/**
	 * setInput would reset the grid selection, so the selection is saved before the row is
	 * appended and restored afterwards.
	 */
	private void addNewRow() {
		DatagridSelection sel = datatable.getGrid().getSelection();
		fields.add(new MetadataEditField().setObject(sobject));
		datatable.setInput(fields);
		datatable.getGrid().setSelection(sel);
	}
	
	
	/**
	 * Rows are matched by internal id rather than by position, so deleting several scattered
	 * selections removes exactly those rows.
	 */
	private void deleteRows() {
		List<String> ids = datatable.getSelections().stream().map(fld -> fld.getInternalId()).collect(Collectors.toList());
		fields = fields.stream().filter(fld -> !ids.contains(fld.getInternalId())).collect(Collectors.toList());
		datatable.setInput(fields);
	}
	
	/**
	 * Deep clones of the selected rows are inserted at the index of the first selected row, and
	 * the selection moves to the first clone. For example, selecting B and C in [A,B,C] gives
	 * [A,B',C',B,C] with row index 1 selected.
	 */
	private void duplicateRows() {
		
		if (datatable.getSelections().isEmpty()) {
			return;
		}
		
		List<MetadataEditField> newFields = datatable.getSelections().stream().map(fld -> fld.deepClone()).collect(Collectors.toList());
		int indexOf = fields.indexOf(datatable.getSelections().get(0));
		fields.addAll(indexOf,newFields);
		datatable.setInput(fields);
		datatable.setSelection(indexOf);
		
	}
	
	/**
	 * The dialog closes only when the guarded deploy returns true. Validation failures and deploy
	 * failures keep it open.
	 */
	@Override
	protected void okPressed() {
		if (!Utils.callInErrorGuard(this::rfeOkPressed, false)) {
			return;
		}
		super.okPressed();
	}
	
	
	/**
	 * The order matters: preprocessFields derives missing API names before validate checks them
	 * for clashes and existing fields. Errors from an earlier attempt are cleared before deploying
	 * again. After a successful deploy, each distinct sobject of the rows is fetched again in the
	 * same progress task. After a failure, each row gets the errors reported for its API name.
	 */
	private boolean rfeOkPressed() {
	
		preprocessFields();
		if (!validate()) {
			return false;
		}
		
		fields.forEach(MetadataEditItem::clearErrors);
		datatable.rerender();
		btnViewErrors.setEnabled(false);
		
		Connection conn = comboConnections.getConnectedConnection();
		
		MetadataPackage pkg = createPackage();
		
		DeployResult result = Utils.callInProgressDialog("Deploying fields...", IProgressMonitor.UNKNOWN,(monitor) -> {
			 
			DeployResult result2 = conn.getMetadataHandler().createMetadata(pkg, monitor);
			
			if (result2.isSuccess()) {
				fields.stream().map(fld -> fld.getSobject()).distinct().collect(Collectors.toList())
					.forEach(sobjName -> conn.getSobject(sobjName, true, monitor));
			}
			return result2;
		});
		
		if (!result.isSuccess()) {
			
			Utils.showError("Error Deploying fields", result.getErrorDetails());
			
			errors = result.getErrorDetails();
			for(MetadataEditField item: fields) {
				item.setErrors(result.getErrors(item.getApi()));
			}
			
			datatable.rerender();
			btnViewErrors.setEnabled(true);
			
			return false;
		}
		
		// The count comes from the rows that are left after validate drops blank rows.
		if (fields.size() == 1) {
			Utils.showInfo("Field Created", "Field has been created successfully");
		} else {
			Utils.showInfo("Fields Created", new StringBuilder().append(fields.size()).append(" fields have been created successfully").toString());
		}
		
		return true;
	}

	/**
	 * Groups the rows by sobject. For each object it writes one CustomObject file holding that
	 * object's fields into the package directory and adds CustomField members named Object.Api,
	 * for example a Foo__c row on Account becomes Account.Foo__c. Access members are added only
	 * when prosets are selected and the access is not no_access.
	 */
	private MetadataPackage createPackage() {
		
		MetadataPackage pkg = new MetadataPackage(conn.getSfdcSession().getVersion());
		
		MultiMap<String, CustomField> objToFieldsMap = new MultiMap<>();
		for (MetadataEditField fld: fields) {
			objToFieldsMap.put(fld.getSobject(), (CustomField)fld.toMetadata(MetadataEditUtils.getFieldFields(comboConnections.getConnectedConnection())));
		}
		
		List<CustomObject> objs = new ArrayList<>();
		for (String objName: objToFieldsMap.keySet()) {
			CustomObject obj = new CustomObject();
			obj.setFields(objToFieldsMap.get(objName).stream().toArray(i -> new CustomField[i]));
			objs.add(obj);
			
			MetadataUtils.writeFile(new File(pkg.getDir(),MetadataType.CustomObject.getFileName(objName)), obj);
			
			pkg.add(MetadataType.CustomField, Dtils.mapValues(objToFieldsMap.get(objName), 
					f -> new StringBuilder().append(objName).append(".").append(f.getFullName()).toString()));
		}

		List<Proset> prosets = prosetPicker != null ? prosetPicker.getSelection() : new ArrayList<>();
		String access = cboAccessType != null ? cboAccessType.getText() : "no_access"; 
		
		if (!prosets.isEmpty() && !access.equalsIgnoreCase("no_access")) {
			addAccessMembers(pkg, fields, prosets, access);
		}
		
		return pkg;
	}

	/**
	 * Builds one Profile per profile proset and one PermissionSet per permission set proset. Each
	 * gets one entry per field that passes isFieldAccessEnabled. "read" sets readable only, "edit"
	 * sets both readable and editable, and any other value leaves both flags unset.
	 */
	private void addAccessMembers(MetadataPackage pkg, List<MetadataEditField> fields, List<Proset> prosets,
			String access) {
		List<Profile> prs  = 
				prosets.stream().filter(p -> p.isProfile())
						.map(p -> {
							
							ProfileFieldLevelSecurity[] secs = fields.stream()
									.filter(this::isFieldAccessEnabled)
									.map(f -> {
										ProfileFieldLevelSecurity sec = new ProfileFieldLevelSecurity();
										
										sec.setField(new StringBuilder().append(f.getObject()).append(".").append(f.getApi()).toString());
										if ("read".equalsIgnoreCase(access)) {
											sec.setReadable(true);
										} else if ("edit".equalsIgnoreCase(access)) {
											sec.setEditable(true);
											sec.setReadable(true);
										}
										return sec;
									}).toArray(i -> new ProfileFieldLevelSecurity[i]);
							
							Profile pr = new Profile();
							// Colons in profile names are percent-encoded as %3A; permission set
							// names are used as they are and also get their label.
							pr.setFullName(p.getName().replace(":", "%3A"));
							pr.setFieldPermissions(secs);
							return pr;
							
						}).collect(Collectors.toList());
		
		pkg.add(MetadataType.Profile, prs);
		
		List<PermissionSet> perms  = 
				prosets.stream().filter(p -> p.isPermset())
						.map(p -> {
							
							PermissionSetFieldPermissions[] secs = fields.stream()
									.filter(this::isFieldAccessEnabled)
									.map(f -> {
										PermissionSetFieldPermissions sec = new PermissionSetFieldPermissions();
										
										sec.setField(new StringBuilder().append(f.getObject()).append(".").append(f.getApi()).toString());
										if ("read".equalsIgnoreCase(access)) {
											sec.setReadable(true);
										} else if ("edit".equalsIgnoreCase(access)) {
											sec.setEditable(true);
											sec.setReadable(true);
										}
										return sec;
									}).toArray(i -> new PermissionSetFieldPermissions[i]);
							
							PermissionSet pr = new PermissionSet();
							pr.setFullName(p.getName());
							pr.setLabel(p.getLabel());
							pr.setFieldPermissions(secs);
							return pr;
							
						}).collect(Collectors.toList());
		
		pkg.add(MetadataType.PermissionSet, perms);
	}
	
	
	/**
	 * Required fields and master-detail fields get no profile or permission set entries.
	 */
	private boolean isFieldAccessEnabled(MetadataEditField f) {
		if ((!f.isRequired()) && !f.isMasterDetail()) {
			return true;
		}
		return false;
	}

	//clear values not applicable to the field type and fill in defaults
	private void preprocessFields() {	
		for (MetadataEditField field:fields) {
			List<String> nullFields = Utils.initList((List) MetadataEditUtils.getNullFieldsByType().get(field.getType()));
			for (String nullField: nullFields) {
				field.set(nullField, null);
			}
			
			if (Dtils.isNotBlank(field.getLabel()) && Dtils.isBlank(field.getApi())) {
				field.setApi(field.convertToApi(TypeUtils.toString(field.getLabel()),true));
			}
			
			if (field.isCheckbox() && Dtils.isBlank(field.getDefaultValue())) {
				field.setDefaultValue("false");
			}
			
			if (field.isTextEncrypted() && Dtils.isBlank(field.getMaskChar())) {
				field.setMaskChar("*");
			}
			
			if (field.isTextEncrypted() && Dtils.isBlank(field.getMaskType())) {
				field.setMaskType("All");
			}
			
			if (field.isFormula() && Dtils.isBlank(field.getFormulaTreatBlankAs())) {
				field.setFormulaTreatBlankAs("Blank as Blank");
			}
			
			if (Dtils.isBlank(field.getVisibleLines())) {
				if (field.isPicklistMulti()) {
					field.setVisibleLines(5);
				}
				
				if (field.isTextAreaLong() || field.isTextAreaRich()) {
					field.setVisibleLines(10);
				}
			}
		}
	}
	
	/**
	 * Stops at the first problem and shows it in the title area. It checks, in order: the shared
	 * rules, a Picklist Value Set for picklists, the required columns for each type, the
	 * connection, fields that already exist, and duplicate Object.Api pairs. Row numbers in
	 * messages start at 1.
	 */
	private boolean validate() {
		
		//Remove unused fields in between of used rows
		if (fields.size() > 1) {
			List<MetadataEditField> newFields = new ArrayList<>();
			// The first row is always kept, and other rows stay only if they have an API name or a
			// Label. For example, rows [A, blank, B, blank] become [A, B].
			for (int i = 0; i < fields.size(); i++) {
				MetadataEditField fld = fields.get(i);
				if (i == 0 || Dtils.isNotBlank(fld.getApi()) || Dtils.isNotBlank(fld.getLabel())) {
					newFields.add(fld);
				}
			}
			fields = newFields;
			datatable.setInput(newFields);
		}
		
		if (fields.isEmpty()) {
			this.setErrorMessage("Please enter one or more fields!");
			return false;
		}

		fields.forEach(v -> v.clearErrors());
		
		String error =  MetadataEditUtils.validate(MetadataEditUtils.getFieldFields(comboConnections.getConnectedConnection()), fields);
		if(Dtils.isNotBlank(error)) {
			this.setErrorMessage(error);
			return false;
		}
		
		Map<String, List<String>> requiredFieldsByType = MetadataEditUtils.getRequiredFieldsByType();
		for (int i=0; i < fields.size(); i++) {
			MetadataEditField field = fields.get(i);
			
			if ((field.isPicklist() || field.isPicklistMulti()) && Dtils.isBlank(field.getGlobalPicklist())) {
				this.setErrorMessage(
						new StringBuilder().append("Field [").append(field.getLabel()).append("] at Row# ")
						.append(i + 1).append(" needs value for [Picklist Value Set] column").toString());
				return false;
			}

			List<String> requiredFields = Utils.initList(requiredFieldsByType.get(field.getType()));
			for (String reqField: requiredFields) {
				if (Dtils.isBlank(field.get(reqField))) {
					this.setErrorMessage(
							new StringBuilder().append("Field [").append(field.getLabel()).append("] at Row# ")
							.append(i + 1).append(" needs value for [").append(reqField).append("] column").toString());
					return false;
				}
			}
		}
		
		Connection conn = comboConnections.getConnectedConnection();
		if (conn == null || !conn.isConnected()) {
			// When the combo has no connection, the message names the connection the dialog
			// currently holds.
			setErrorMessage(new StringBuilder().append("Could not connect selected connection ").append((conn == null ? this.conn : conn).getName()).toString());
			return false;
		}
		
		// Keys ignore case, so Account.foo__c on row 1 and Account.Foo__c on row 3 are reported as
		// "Fields at Row# 1 and 3".
		Map<String,Integer> uniqueApis = Dtils.newMapIgnoreCase();
		for (int i=0; i < fields.size(); i++) {
			MetadataEditField field = fields.get(i);
			SobjectDetails sobj = conn.getSobjectInProgress(field.getObject());
			
			String key = new StringBuilder().append(field.getObject()).append(".").append(field.getApi()).toString();
			
			if (sobj.isValidField(field.getApi())) {
				setErrorMessage(new StringBuilder().append("Field [").append(field.getApi())
					.append("] at Row# ").append(i + 1).append(" already exists in Object ").append(field.getObject()).toString());
				return false;
			}

			if (uniqueApis.containsKey(key)) {
				setErrorMessage(new StringBuilder().append("Fields at Row# ").append(uniqueApis.get(key)).append(" and ")
						.append(i + 1).append(" have same Api names in same Object").toString());
				return false;
			} 
			
			uniqueApis.put(key, i + 1);
		}
		return true;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, mode.isAdd() ? "Add Fields": "Update Fields", true);
		createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
		// A custom button id, disabled until a deployment fails and records errors.
		btnViewErrors = createButton(parent, 999, "View Errors", false);
		btnViewErrors.addSelectionListener(Utils.newSelectionAdapter(e -> showErrors()));
		btnViewErrors.setEnabled(false);
	}


	private void showErrors() {
		if (Dtils.isNotBlank(errors)) {
			Utils.showError("Deployment Errors", errors);
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 800);
	}
	
	@Override
	public void create() {
		super.create();
		datatable.getGrid().freezeColumns(3);
	}

}
