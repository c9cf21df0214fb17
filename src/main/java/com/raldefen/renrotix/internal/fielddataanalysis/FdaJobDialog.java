/*
 * Dialog that creates or edits a field data analysis job. The user picks a connection, a name,
 * objects and fields through picker dialogs, deep-analysis options and a SOQL suffix.
 * createDialogArea builds the widgets and then calls syncModelToUI to load the job into them.
 * okPressed validates the input and writes the widget values back into the same job object, which
 * getJob returns. conn follows the connection combo, and both pickers read object metadata through
 * it. selectedObjects carries the chosen object names from the picker to the save.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerDialog2;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FdaJobDialog extends RfeTitleAreaDialog {
	/**
	 * With no job given, a new FdaJob is used, so getJob has an object to return in add mode too.
	 */
	private FdaJob job;
	/**
	 * True when the constructor got a null job; it only picks the title here.
	 */
	private boolean addMode;
	private Text txtName;
	private Text txtFields;
	private CodeViewerWidget txtWhereClause;
	/**
	 * Set from the job's connection id in the constructor, then replaced by the combo's connection
	 * once widgets exist, and kept in step through handleConnChange.
	 */
	private Connection conn;
	private Text txtObjects;
	/**
	 * The real list of chosen object names; txtObjects only shows a shortened summary of it.
	 */
	private List<String> selectedObjects = new ArrayList<>();
	private RfeText txtDeepFields;
	private ComboConns conns;
	private Button chkDeepAnalyzePicklistFields;

	public FdaJobDialog(Shell parentShell, FdaJob job) {
		super(parentShell, FdaJobDialog.class.getCanonicalName(), true);
		this.conn = job == null ? null : ConnectionService.INSTANCE.getConnectionById(job.getConnId());
		this.addMode = job == null;
		this.job = Dtils.firstNotNull(
				job,
				new FdaJob()
				);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Three columns per row: label, input, then a button or an empty filler Label.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "Connection", null);
		this.conns = new ComboConns(container);

		// Switching connection updates only conn; selectedObjects keeps its names, and
		// getSelectedObjects later drops those the new connection cannot resolve.
		this.conns.setConnectionChangeCallback(conn -> handleConnChange(conn));
		// Takes the combo's current connection so conn agrees with what the combo shows.
		this.conn = this.conns.getConnection();

		// Empty label fills the third column so the next label starts a new row.
		new Label(container, SWT.NONE);

		new RfeLabel(container, "Name", null);
		this.txtName = new Text(container, SWT.BORDER);
		this.txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(container, SWT.NONE);

		Label lblObjects = new Label(container, SWT.NONE);
		lblObjects.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblObjects.setText("Objects");

		// Read-only, so objects change only through the Select button.
		txtObjects = new Text(container, SWT.BORDER | SWT.READ_ONLY);
		txtObjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnObjSelect = new Button(container, SWT.NONE);
		btnObjSelect.setText("Select");
		btnObjSelect.addSelectionListener(Utils.newSelectionAdapter(e -> selectObjects()));

		Label lblFields = new Label(container, SWT.NONE);
		lblFields.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFields.setText("Fields");

		txtFields = new Text(container, SWT.BORDER);
		txtFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnSelect = new Button(container, SWT.NONE);
		btnSelect.setText("Select");
		btnSelect.addSelectionListener(Utils.newSelectionAdapter(e -> selectFields()));

		Label lblDeepAnalysis = new Label(container, SWT.NONE);
		lblDeepAnalysis.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblDeepAnalysis.setText("Deep Analysis");

		Composite compDeepAnalysis = new Composite(container, SWT.NONE);
		compDeepAnalysis.setLayout(new GridLayout(2, false));
		compDeepAnalysis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new RfeLabel(compDeepAnalysis, "Include Picklist Fields", "If checked, all picklist fields will be deep analyzed along with fields specified below");
		this.chkDeepAnalyzePicklistFields = new Button(compDeepAnalysis, SWT.CHECK);
		chkDeepAnalyzePicklistFields.setText("");

		new RfeLabel(compDeepAnalysis, "Include Fields", "If you have opted to deep analyze, you can specify fields to be analyzed. Specify comma separated list of field names. You can use wildcard (*) to match multiple");
		this.txtDeepFields = new RfeText(compDeepAnalysis);

		// Filler for the third column after the deep-analysis group.
		new Label(container, SWT.NONE);

		new RfeLabel(container, "Soql Suffix", "If you want to limit to subset of records, "
				+ "enter the Soql suffix which will be appended to generated Soq. "
				+ "If you enter where condition, it must start with 'where' keyword. "
				+ "You can also include any other clauses that comes after 'where' clause like 'order by' or 'limit'. "
				+ "Group by and Having clauses are not supported.");

		this.txtWhereClause = new CodeViewerWidget(container, true, false, true, CodeLanguage.sfsql);
		this.txtWhereClause.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		new Label(container, SWT.NONE);

		// addMode only changes the title; the same widgets serve both modes.
		if (addMode) {
			setTitle("New Field Data Analysis Job");
		} else {
			setTitle("Edit Field Data Analysis - " + job.getName());
		}

		// Must come after every widget is created, since it writes into each one.
		syncModelToUI();
		return area;
	}

	private void handleConnChange(Connection conn) {
		this.conn = conn;
	}

	private void selectObjects() {
		ObjectPickerOptions2 options = new ObjectPickerOptions2();
		options.setMulti(true);
		options.setEmptyOk(false);
		options.setMessage("Select the Objects whose fields you would like to analyze.");
		// Only queryable objects are offered, and the current choices are preselected.
		options.setObjectsFilterer(obj -> obj.isQueryable());
		options.setSelectedObjects(getSelectedObjects());


		ObjectPickerDialog2 dialog = new ObjectPickerDialog2(Utils.getMainShell(), conn, options);
		// Cancelling leaves selectedObjects and the summary text unchanged.
		if (!Utils.isOk(dialog.open())) return;

		selectedObjects = dialog.getSelections().stream().map(sobj -> sobj.getName()).collect(Collectors.toList());

		updateSelectedObjFieldTexts();
	}

	private void updateSelectedObjFieldTexts() {
		// Example: three objects whose spaced CSV is longer than 50 characters show as "3 Objects
		// [" plus that CSV cut to 50 characters ending in "...", then "]".
		txtObjects.setText(selectedObjects.size() + " Objects [" + StringUtils.abbreviate(Dtils.toSpacedCsv(selectedObjects), 50) + "]");
	}

	private List<SobjectSummary> getSelectedObjects() {
		// Names that the current connection cannot resolve to a summary are dropped, not reported.
		return selectedObjects.stream().map(obj -> this.conn.getSobjectSummary(obj)).filter(Objects::nonNull).collect(Collectors.toList());
	}


	private void selectFields() {
		if (Dtils.isBlank(txtObjects.getText())) {
			setErrorMessage("Please select one or more objects before attempting to select fields.");
			return;
		}

		List<SobjectSummary> selectedObjects = getSelectedObjects();

		// This list can be empty even when names are stored, if none resolve on the current
		// connection.
		if (selectedObjects.isEmpty()) {
			setErrorMessage("Please select one more objects to be able to select fields");
			return;
		}

		// Keyed by field name, so a field name found on several objects keeps only the last one
		// put.
		Map<String, SobjectField> fieldsMap = new StringMap();

		for (SobjectSummary obj : selectedObjects) {
			for (SobjectField field : this.conn.getSobjectInProgress(obj.getName()).getFields()) {
				// Address, base64, long text and audit fields are never offered.
				if (field.isTypeAddress() || field.isTypeBase64() || field.isTypeLongText() || field.isAuditField())
					continue;
				fieldsMap.put(field.getName(), field);
			}			
		}

		List<SobjectField> fields = Dtils.listOf(fieldsMap.values());
		fields.sort(TypeUtils.compare(v -> v.getUILabel()));

		// Preselects fields already typed in the text; names not found in the map are left out of
		// the preselection.
		List<SobjectField> selectedItems = Dtils.fromCsv(txtFields.getText()).stream().map(fld -> fieldsMap.get(fld)).filter(Objects::nonNull).collect(Collectors.toList());

		ListSelectionOptions<SobjectField> options = new ListSelectionOptions<>();

		options.setAvailableItems(fields);
		options.setSelectedItems(selectedItems);
		options.setMulti(true);
		options.setEmptyIsOk(true);

		DatatableCol<SobjectField> col = options.addColumn("Label", DatatableColType.text, 250, it -> it.getLabel());
		col. setImageProvider((t) -> ImageProvider.getImage(t));

		options.addColumn("Name", DatatableColType.text, 250, it -> it.getName());
		options.addColumn("Type", DatatableColType.text, 150, it -> it.getTypeExtended());
		options.addColumn("Object", DatatableColType.text, 150, it -> it.getSobject());

		ListSelectionDialog2<SobjectField> dialog = new ListSelectionDialog2<>(Utils.getMainShell(), "Select fields to be Analyzed", "", options);

		// Cancelling keeps the current field text.
		if (!Utils.isOk(dialog.open())) return;

		List<String> selectedFields = dialog.getSelection().stream().map(fld -> fld.getName()).collect(Collectors.toList());

		// Replaces the whole text with the chosen names, including any names typed by hand.
		txtFields.setText(Dtils.toCsv(selectedFields));

		updateSelectedObjFieldTexts();
	}


	/**
	 * sync model to ui
	 */
	private void syncModelToUI() {
		// Copies each job value into its widget, with empty text where a value is null.
		this.conns.setConnection(ConnectionService.INSTANCE.getConnectionById(this.job.getConnId()));
		this.txtName.setText(Dtils.emptyIfNull(this.job.getName()));
		this.txtWhereClause.setText(CodeLanguage.sfsql, Dtils.emptyIfNull(this.job.getSoqlSuffix()));
		this.chkDeepAnalyzePicklistFields.setSelection(this.job.isDeepAnalyzePicklists());
		this.txtDeepFields.setText(Dtils.emptyIfNull(this.job.getDeepAnalyzeFields()));
		this.txtFields.setText(Dtils.emptyIfNull(this.job.getFields()));

		// selectedObjects must be set before the summary is refreshed, or the summary shows the
		// old list.
		this.selectedObjects = Dtils.listOf(this.job.getSobjects());
		updateSelectedObjFieldTexts();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Opening size of the dialog, 800 by 600.
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// Checks run in order (connection, name, objects); the first failure shows a message and
		// keeps the dialog open.
		if (conn == null) {
			setErrorMessage("Please select connection");
			return;
		}

		if (!Utils.validateNotBlank(this, txtName, "Please enter name")) return;

		if (selectedObjects.isEmpty()) {
			setErrorMessage("Please select one or more Objects whose fields needs to be analyzed");
			return;
		}

		// The job is changed only after every check passes.
		this.job.setConnId(conn.getId());
		this.job.setName(this.txtName.getText());
		this.job.setSoqlSuffix(this.txtWhereClause.getText());

		// Empty deep-field text is stored as null.
		this.job.setDeepAnalyzeFields(Dtils.nullIfEmpty(this.txtDeepFields.getText()));
		this.job.setDeepAnalyzePicklists(this.chkDeepAnalyzePicklistFields.getSelection());

		this.job.setSobjects(this.selectedObjects);
		// Fields are saved from the editable text, so hand-typed names are kept as typed.
		this.job.setFields(this.txtFields.getText());

		// Closes with OK only after the job is updated, so a caller that reads getJob afterwards
		// sees the new values.
		super.okPressed();
	}

	public FdaJob getJob() {
		return this.job;
	}

}
