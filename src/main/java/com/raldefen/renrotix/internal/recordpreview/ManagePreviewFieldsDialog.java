/*
 * Dialog for editing which fields are previewed for each object. It works on a deep clone of the
 * given settings, so edits change only the copy that getSettings returns. The toolbar adds
 * placeholder rows, deletes selected rows or merges fields picked through a field picker, and the
 * grid edits the object name and a comma-separated field list in place. Each action changes the
 * settings first and then feeds its entries to the grid again through setInput.
 */
package com.raldefen.renrotix.internal.recordpreview;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.querybuilder.FieldPickerDialog;
import com.raldefen.renrotix.internal.querybuilder.FieldPickerOptions;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewSettings;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManagePreviewFieldsDialog extends RfeTitleAreaDialog {

	private Datatable<RecordPreviewFields> grid;
	private RfeToolBar tb;

	private RecordPreviewSettings settings;
	private String title;
	private String message;
	private List<RecordPreviewFields> entries;

	public ManagePreviewFieldsDialog(Shell parentShell, String title, String message, RecordPreviewSettings settings) {
		super(parentShell, ManagePreviewFieldsDialog.class.getSimpleName(), true);
		this.title = title;
		this.message = message;
		// Cloning means edits made here never touch the object the caller passed in.
		this.settings = JsonMapper.INSTANCE.deepClone(settings);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new RfeMarginComposite(area);

		createToolbar(container);

		createGrid(container);

		setTitle(title);
		setMessage(Dtils.firstNotBlank(message, 
				"Add preview fields for each of the object. You can just enter Field names directly or you can easily pick fields from Objects using Pick Fields toolbar action."));
		
		// The grid is filled only after createGrid has built it, since setInput reads the grid
		// field.
		setInput();
		
		return area;
	}

	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		
		tb.addSearchRows(v -> grid.setSearchRows(v));
		
		tb.buttonNew(() -> addRow());

		tb.buttonDeleteRows(() -> delete());

		tb.separator();
		tb.button(null, "Pick Fields", "Pick fields from Connection/Object", () -> pickFields());
		tb.separator();

		tb.addStatus();
	}

	private void pickFields() {
		FieldPickerOptions options = new FieldPickerOptions();
		options.setObjectType(ObjectFilterType.export);
		options.setShowConnectionPicker(true);
		options.setShowObjectPicker(true);
		options.setMulti(true);
		
		FieldPickerDialog dialog = new FieldPickerDialog(Utils.getMainShell(), null, null, options);

		if (!Utils.isOk(dialog.open())) return;

		SobjectDetails sobj = dialog.getSelectedObject();
		List<String> fields = dialog.getSelectedFields();

		// An entry whose object name matches the picked object, ignoring case, gets the new fields
		// added; otherwise a new entry is created for that object with the picked fields.
		RecordPreviewFields fieldsItem = settings.getEntries().stream()
			 .filter(v -> v.getSobject().equalsIgnoreCase(sobj.getName()))
			 .findAny().orElse(null);
		
		if (fieldsItem != null) {
			fieldsItem.addFields(fields);
		} else {
			settings.addEntry(new RecordPreviewFields().setSobject(sobj.getName()).setFields(fields));
		}

		setInput();
	}

	private void addRow() {
		// The row starts with a placeholder object name and no fields set; the Object column edits
		// it.
		settings.addEntry(new RecordPreviewFields().setSobject("<object name>"));
		
		setInput();
	}

	private void setInput() {
		// The grid is given the settings' entry list after every change, so it shows additions and
		// deletions.
		grid.setInput(settings.getEntries());
	}

	private void delete() {
		// Without a selection nothing is deleted and the grid is not refreshed.
		if (!grid.isSelected()) return;
		
		settings.delete(grid.getSelections());
		
		setInput();
	}

	private void createGrid(Composite comp) {
		DatatableOptions<RecordPreviewFields> options = new DatatableOptions<>();
		options.setEditable(true);
		options.setShowFilter(false);
		options.setStatusConsumer(stat -> tb.setStatus(stat));
		options.setTableId(getClass().getCanonicalName());
		options.setRecordsPlural("Entries");
		
		DatatableCol<RecordPreviewFields> colObj = options.addColumn("Object", DatatableColType.text, 200, v -> Dtils.emptyIfNull(v.getSobject()));
		colObj.setEditable(true);
		colObj.setEditorValueSetter((rec, val) -> rec.setSobject(TypeUtils.toString(val)));

		// Fields show as a spaced CSV, and an edit is parsed back from CSV, so editing the text
		// replaces the whole field list.
		DatatableCol<RecordPreviewFields> colFields = options.addColumn("Fields", DatatableColType.text, 600, v -> Dtils.toSpacedCsv(v.getFields()));
		colFields.setEditable(true);
		colFields.setEditorValueSetter((rec, val) -> rec.setFields(Dtils.fromCsv(TypeUtils.toString(val))));

		this.grid = new Datatable<RecordPreviewFields>(comp, options);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only one button is offered, labeled Close but carrying the OK id, so closing that way
		// reports OK to the caller.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	public RecordPreviewSettings getSettings() {
		return settings;
	}
}
