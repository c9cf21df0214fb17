/*
 * Dialog for entering several new custom objects in an editable grid and deploying them to a
 * chosen connection. Each row is a MetadataEditObject whose values are read and written by field
 * label, one column per entry of MetadataEditUtils.getObjectFields. Editing keeps an empty row at
 * the end, and the toolbar adds, deletes, clones, imports from CSV and exports templates. On OK,
 * validate drops blank rows and checks the rest. rfeOkPressed then converts the rows to Metadata,
 * deploys them, and either reports success or copies the per-object errors back onto the rows.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvContent2;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvRecord2;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.sforce.soap.metadata.Metadata;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog is used to create objects and edit objects
 *
 */

public class ObjectsEditDialog extends RfeTitleAreaDialog {
	private Connection conn;
	/**
	 * The rows shown in the grid. deleteRows and validate replace this list with a filtered copy
	 * and hand the new list to the grid.
	 */
	private List<MetadataEditObject> objects;
	private DatatableGrid<MetadataEditObject> datatable;
	private ComboConns comboConnections;
	private ConnectionColorComposite connCom;
	private boolean modeAdd = true;
	private DialogMode mode;
	/**
	 * Field descriptions taken once in the constructor. They define the grid columns and are
	 * passed to toMetadata and to validation.
	 */
	private List<MetadataFieldInfo> objectFields;

	public ObjectsEditDialog(Shell parentShell, Connection conn, List<MetadataEditObject> objects, DialogMode mode) {
		super(parentShell, "ObjectsEditDialog", true, true);
		this.conn = conn;
		// A null mode falls back to DialogMode.add.
		this.mode = Dtils.firstNotNull(mode, DialogMode.add);
		this.objects = Utils.initList(objects);
		objectFields = MetadataEditUtils.getObjectFields();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Add new Objects");

		Composite area = (Composite) super.createDialogArea(parent);
		connCom = new ConnectionColorComposite(area, conn);

		Composite container = new RfeFillingComposite(connCom, SWT.NONE, 2);

		Label lblConnection = new Label(container, SWT.NONE);
		lblConnection.setText("Connection");

		comboConnections = new ComboConns(container);
		comboConnections.setConnection(conn);
		// Picking another connection recolors the frame through connCom. The deploy later reads
		// the connection from this combo, not the conn field.
		comboConnections.setConnectionChangeCallback(connCom::setConnection);

		Composite compFields = new RfeFillingComposite(container, SWT.NONE);
		compFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		createToolBar(compFields);

		createGrid(compFields);

		init();

		return area;
	}

	/**
	 * Must run after createGrid, since it sets the grid input. An empty list gets one blank row so
	 * there is a line to type into.
	 */
	private void init() {
		// adding empty object to widget
		if (objects.isEmpty())
			objects.add(new MetadataEditObject());
		datatable.setInput(objects);
	}

	// Creating table or grid for Metadata
	private void createGrid(Composite compFields) {

		DatatableOptions<MetadataEditObject> options = new DatatableOptions<>();
		options.setEditable(true);
		options.setEditOnSingleClick(true);

		// 1. First column status and errors
		options.addColumn("Status/Errors", DatatableColType.text, 200, v -> Dtils.toCsv(v.getErrors())) //
				.setEditable(false).setErrorsProvider(MetadataEditItem::getErrors);

		// The label is both the column title and the key for v.get and item.set, so two fields
		// with the same label would share a value.
		for (MetadataFieldInfo field : objectFields) {
			String label = field.getLabel();

			DatatableCol<MetadataEditObject> col = options.addColumn(//
					label, field.getType(), field.getColSize(), v -> v.get(label));

			// edit metadata field
			col.setEditorValueSetter((item, val) -> {
				item.set(label, val);
				addNewRowIfRequired();
			});
			// picklist values
			if (field.getApiUIValueMap() != null) {
				// The picklist offers the map's values (display side), sorted, not its keys.
				col.setPicklistValues(field.getApiUIValueMap().values().stream().sorted().collect(Collectors.toList()));
			}

			col.setTextArea(field.isTextArea());
		}
		datatable = new DatatableGrid<>(compFields, options);

	}

	/**
	 * Appends a row only when no row has a blank label. With rows labelled Invoice and Order,
	 * finishing a label edit adds a third, empty row; while any row's label is still blank,
	 * nothing is added.
	 */
	private void addNewRowIfRequired() {
		boolean anyEmpty = objects.stream().filter(fld -> Dtils.isBlank(fld.getLabel())).findAny().isPresent();
		if (!anyEmpty)
			addNewRow();
	}
	// Tool bar added for the metadata edit;
	private void createToolBar(Composite compFields) {
		RfeToolBar toolBar = new RfeToolBar(compFields);
		toolBar.addSearchRows(v -> datatable.setSearchRows(v));
		toolBar.addSearchCols(v -> datatable.setSearchCols(v));
		toolBar.buttonAddRow(this::addNewRow);
		toolBar.buttonDeleteRows(this::deleteRows);
		toolBar.buttonClone(this::duplicateRows);

		toolBar.separator().//
				addMenu("Import", null, mgr -> {
					mgr.add("Objects from Csv", () -> importFields());
					mgr.separator();
					mgr.add("Download Empty Template", () -> downloadTemplate(false));
					mgr.add("Download Template with Objects", () -> downloadTemplate(true));
				});
	}

	// To add new row or duplicate row we use below -
	private void addNewRow() {
		// The selection is saved and restored because setInput would otherwise lose it.
		DatagridSelection sel = datatable.getGrid().getSelection();
		objects.add(new MetadataEditObject());
		datatable.setInput(objects);
		datatable.getGrid().setSelection(sel);
	}

	private void deleteRows() {
		// Rows are matched by internal id rather than by object equality.
		List<String> ids = datatable.getSelections().stream().map(fld -> fld.getInternalId()).collect(Collectors.toList());
		objects = objects.stream().filter(fld -> !ids.contains(fld.getInternalId())).collect(Collectors.toList());
		datatable.setInput(objects);
	}

	private void duplicateRows() {
		System.out.println("Duplicating rows");
		if (datatable.getSelections().isEmpty())
			return;
		// Each selected row is deep-cloned through JSON. The clones are inserted as a block at the
		// index objects.indexOf reports for the first clone.
		List<MetadataEditObject> newItems = datatable.getSelections().stream() //
				.map(fld -> JsonMapper.INSTANCE.deepClone(fld)).collect(Collectors.toList());
		int indexOf = objects.indexOf(newItems.get(0));
		objects.addAll(indexOf, newItems);
		datatable.setInput(objects);
	}

	@Override
	protected void okPressed() {
		// The dialog closes only when rfeOkPressed returns true. The false passed to
		// callInErrorGuard is the fallback value used when no result is returned.
		if (!(boolean) Utils.callInErrorGuard(this::rfeOkPressed, false)) {
			return;
		}
		super.okPressed();
	}

	private boolean rfeOkPressed() {
		if (!validate())
			return false;

		// clearing former error messages
		objects.forEach(MetadataEditItem::clearErrors);
		// Repaints so cleared errors vanish before the deploy starts.
		datatable.rerender();

		// Task for generating metadata
		List<Metadata> list = objects.stream().map(v -> v.toMetadata(objectFields)).collect(Collectors.toList());

		// This local deliberately uses the connection chosen in the combo, not the one the dialog
		// opened with.
		Connection conn = comboConnections.getConnectedConnection();
		DeployResult result = Utils.callInProgressDialog("Deploying " + list.size() + " Objects...", IProgressMonitor.UNKNOWN, monitor -> {
			DeployResult result2 = conn.getMetadataHandler().createMetadata(MetadataType.CustomObject, list, monitor);
			// The object list is reloaded with getSobjects(true) inside the same progress task,
			// and only after a successful deploy.
			if (result2.isSuccess()) {
				conn.getSobjects(true);
			}
			return result2;
		});

		if (!result.isSuccess()) {
			Utils.showError("Error Deploying Objects", result.getErrorDetails());
			// Errors are looked up per row by API name, so each row shows only the messages for
			// its own object.
			for (MetadataEditObject obj : objects) {
				obj.setErrors(result.getErrors(obj.getApi()));
			}
			datatable.rerender();
			return false;
		}

		if (list.size() == 1) {
			Utils.showInfo("Object Created", "Object has been created successfully");
		} else {
			Utils.showInfo("Objects Created", //
					list.size() + " objects have been created successfully");
		}

		return true;
	}

	private boolean validate() {
		// The list can be empty after the user deletes every row.
		if (objects.isEmpty()) {
			setErrorMessage("Please enter one or more objects!");
			return false;
		}
		// With several rows, rows blank in both API name and label are dropped, such as the
		// trailing empty row. Three rows with one blank leave two. A single row is never dropped,
		// so a lone blank row still reaches MetadataEditUtils.validate.
		if (objects.size() > 1) {
			objects = objects.stream().filter(v -> Dtils.isNotBlank(v.getApi()) || Dtils.isNotBlank(v.getLabel())).collect(Collectors.toList());
			datatable.setInput(objects);
		}

		objects.forEach(v -> v.clearErrors());
		// A non-blank result is the message shown in the title area, and it stops the OK action.
		String error = MetadataEditUtils.validate(objectFields, objects);
		if (Dtils.isNotBlank(error)) {
			setErrorMessage(error);
			return false;
		}

		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, modeAdd ? "Add Objects" : "Update Objects", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1200, 800);
	}

	private void importFields() {
		// The user cancelling gives a blank path, and nothing is imported.
		String file = Utils.openFileOpenDialog("*", Dtils.listOf("csv"));
		if (Dtils.isBlank(file))
			return;

		CsvContent2 content = new CsvContent2().read(new File(file));
		// Each CSV record becomes a new row appended after the existing ones. Cells are read by
		// column headers equal to the field labels.
		for (CsvRecord2 rec : content.getAllRecords()) {
			MetadataEditObject newObject = new MetadataEditObject();
			objects.add(newObject);
			for (MetadataFieldInfo fld : MetadataEditUtils.getObjectFields()) {
				newObject.set(fld.getLabel(), rec.getValue(fld.getLabel()));
			}
		}

		datatable.setInput(objects);
	}

	/**
	 * The CSV headers are the field labels, so a downloaded template can be filled in and read
	 * back by importFields.
	 */
	private void downloadTemplate(boolean includeFields) {
		String file = Utils.openFileSaveDialog("new-objects-template.csv", //
				Dtils.listOf("csv"));
		if (Dtils.isBlank(file))
			return;

		CsvContent2 content = new CsvContent2( //
				MetadataEditUtils.getObjectFields().stream() //
						.map(f -> f.getLabel()) //
						.collect(Collectors.toList()));

		// With includeFields, one record is written per current row, including any blank trailing
		// row.
		if (includeFields) {
			for (MetadataEditObject fld : objects) {
				CsvRecord2 rec = new CsvRecord2();

				for (MetadataFieldInfo fldfld : MetadataEditUtils.getObjectFields())
					rec.setValue(fldfld.getLabel(), fld.get(fldfld.getLabel()));
				content.add(rec);
			}
		}

		content.write(new File(file));

		// Opens the written file so it can be checked right away.
		Utils.openFileInternally(file);
	}

}
