/*
 * Edits a FieldGroup's name, reverse-match flag and pattern lines in a dialog and saves it through
 * FieldGroupService. The constructor fixes add or edit mode, and createDialogArea builds the
 * widgets and then copies the model into them. okPressed validates, copies the widgets back into
 * the same FieldGroup object and calls the save method that matches the mode. The Add Fields
 * button opens a field picker whose choice is merged into the pattern text.
 */
package com.raldefen.renrotix.internal.fieldgroup.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ItemsList;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.fieldgroup.FieldGroupService;
import com.raldefen.renrotix.internal.querybuilder.FieldsPickerDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FieldGroupEditorDialog extends RfeTitleAreaDialog {

	private Text txtName;
	private Button chkNegate;
	private FieldGroup fg;
	private DialogMode mode = DialogMode.add;
	private LongText txtFields;
	private Connection conn;
	private String sobject;

	public FieldGroupEditorDialog(Shell parentShell, Connection conn, String sobject, FieldGroup fg) {
		// Edit mode is chosen only for a group with a non-blank name, so a null group or one named
		// "  " opens in add mode.
		this(parentShell, conn, sobject, fg, fg != null && !Dtils.isBlank(fg.getName()) ? DialogMode.edit : DialogMode.add);
	}

	public FieldGroupEditorDialog(Shell parentShell, Connection conn, String sobject, FieldGroup fg, DialogMode mode) {
		super(parentShell, "FieldGroupEditorDialog", true);
		this.conn = conn;
		this.sobject = sobject;
		this.mode = mode;
		// A null group becomes an empty one, so the later sync steps always have a model to read
		// and write.
		if (fg == null)
			fg = new FieldGroup();
		this.fg = fg;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle(mode.isAdd() ? ("Add Field Group to " + sobject) : ("Edit Field Group of " + sobject + " - " + fg.getName()));
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblReverseMatch = new Label(container, SWT.NONE);
		// Spans two rows so that the help label and the checkbox below it both sit in the right
		// column.
		lblReverseMatch.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
		lblReverseMatch.setText("Reverse Match");

		Label lblReverseMatchHelp = new Label(container, SWT.WRAP);
		lblReverseMatchHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblReverseMatchHelp.setText("If this is checked, the match status will be reversed. Field will be shown only if it does not match all of the given patterns");

		chkNegate = new Button(container, SWT.CHECK);

		Label lblPattern = new Label(container, SWT.NONE);
		// Same two-row span, pairing the help label with the text area under it.
		lblPattern.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
		lblPattern.setText("Fields");

		Label lblFieldsHelp = new Label(container, SWT.WRAP);
		lblFieldsHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblFieldsHelp.setText("Enter fields one per line. Each field can be name as it appears in Salesforce or can also be a wild card pattern (use * and ? patterns characters)");

		txtFields = new LongText(container);
		txtFields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Empty filler for the left column, which pushes the button into the right column under
		// the text area.
		new Label(container, SWT.NONE);

		Button btnSearchAndAdd = new Button(container, SWT.NONE);
		btnSearchAndAdd.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				addFields();
			}
		});
		btnSearchAndAdd.setText("Add Fields");

		// Runs last because it writes into widgets that must already exist.
		syncModel2Ui();
		return area;
	}

	protected void addFields() {
		// Passes the current lines as the preselected fields, and the picker hands its choice back
		// through acceptPickedFields.
		new FieldsPickerDialog(getShell(), conn, conn.getSobjectInProgress(sobject), true, false, getSelectedFields(), list -> acceptPickedFields(list)).open();
	}

	public void acceptPickedFields(ItemsList<String> list) {
		// Collects the current lines and the picked fields in a list built with a case-insensitive
		// comparator. The text is then rewritten one field per line, trimmed at both ends.
		ItemsList<String> newItems = new ItemsList<>(String.CASE_INSENSITIVE_ORDER, true);
		newItems.add(getSelectedFields());
		newItems.add(list.getItems());
		txtFields.setText(newItems.getItems().stream().collect(Collectors.joining("\n")).trim());
	}

	private void syncModel2Ui() {
		chkNegate.setSelection(fg.isReverseMatch());
		txtName.setText(Dtils.emptyIfNull(fg.getName()));
		txtFields.setText(Dtils.emptyIfNull(fg.getFields().stream().collect(Collectors.joining("\n"))));
	}

	private void syncUi2Model() {
		fg.setReverseMatch(chkNegate.getSelection());
		fg.setName(txtName.getText());
		// Splits on newline only, so blank lines reach the model. The matcher later skips them and
		// trims the rest.
		fg.setFields(Arrays.asList(txtFields.getText().split("\n")));
	}

	private boolean validate() {
		boolean valid = true;
		// Checks the name first and stops at the first failure, so only one error message shows at
		// a time.
		valid = Utils.validateNotBlank((TitleAreaDialog) this, txtName, "Name cannot be blank");
		if (!valid)
			return valid;
		valid = Utils.validateNotBlank((TitleAreaDialog) this, txtFields, "Fields cannot be blank");
		if (!valid)
			return valid;
		return valid;
	}

	@Override
	protected void okPressed() {
		// On invalid input the dialog stays open and the model is left untouched.
		if (!validate())
			return;
		syncUi2Model();
		if (mode.isAdd())
			FieldGroupService.instance.saveNewFieldGroup(conn, sobject, fg);
		else
			FieldGroupService.instance.saveEditedFieldGroup(conn, sobject, fg);
		// Closes the dialog only after the save call has returned.
		super.okPressed();
	}

	/**
	 * Create contents of the button bar
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	private List<String> getSelectedFields() {
		// Raw lines of the text area, blank ones included.
		return Arrays.asList(txtFields.getText().split("\n"));
	}
}
