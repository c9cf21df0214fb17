/*
 * Collects where to insert a new or duplicated CSV column, its name and, for a new column only, a
 * default value. The constructor copies the existing column names and puts the pseudo-positions
 * <start> and <end> in front, and createDialogArea offers that list in a read-only combo.
 * okPressed rejects a blank name and asks for confirmation when the name matches an existing one.
 * It then copies the widget values into fields, which the getters return after the dialog closes
 * with OK. In duplicate mode no default box is built, so getDefault stays null.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvNewColumnDialog extends RfeTitleAreaDialog {

	private Text txtDefault;
	private Combo cboPosition;
	private List<String> fields;
	private String initialField;
	private String position;
	private String name;
	private String defaultValue;
	private Text txtName;
	private boolean duplicate;

	public CsvNewColumnDialog(Shell parentShell, List<String> fields, String initialField, boolean duplicate) {
		super(parentShell, "CsvNewColumnDialog", false);
		
		this.initialField = initialField;
		this.duplicate = duplicate;
		// The copy leaves the caller's list untouched while the markers are inserted; for example
		// [id, name] becomes [<start>, <end>, id, name].
		this.fields = new ArrayList<>(fields);
		this.fields.add(0, "<start>");
		this.fields.add(1, "<end>");
		
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		setTitle(duplicate ? "Duplicate Column of " + initialField : "New Column");
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblPosition = new Label(container, SWT.NONE);
		lblPosition.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPosition.setText("Position");

		cboPosition = new Combo(container, SWT.READ_ONLY);
		cboPosition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cboPosition.setItems(fields.toArray(new String[fields.size()]));
		// Preselects initialField when it is in the list, which includes the two markers; any
		// other value falls back to <end>.
		if (fields.contains(initialField)) {
			cboPosition.setText(initialField);
		} else {
			cboPosition.setText("<end>");
		}
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name *");

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// txtDefault is only created in this branch, so it is null in duplicate mode, and
		// okPressed checks duplicate before reading it.
		if (! duplicate) {
			Label lblDefaultValue = new Label(container, SWT.NONE);
			lblDefaultValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblDefaultValue.setText("Default Value");
	
			txtDefault = new Text(container, SWT.BORDER);
			txtDefault.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(472, 259);
	}

	@Override
	protected void okPressed() {
		
		// A blank name keeps the dialog open with an error message instead of closing.
		if (Dtils.isBlank(txtName.getText())) {
			setErrorMessage("Name is required");
			return;
		}
		
		// Answering No keeps the dialog open; Yes continues, so a duplicate name can still be
		// added.
		if (isColumnExists(txtName.getText()) && ! Utils.openQuestion("Column Exists", "Specified column " + txtName.getText() + " already exists in the file. " +
				"Do you still want to add it?")) {
			return;
		}
		
		// super.okPressed closes the dialog and disposes its widgets, so the values must be copied
		// out before it is called.
		this.position = cboPosition.getText();
		if (! duplicate) {
			this.defaultValue = txtDefault.getText();
		}
		this.name = txtName.getText();
		
		super.okPressed();
	}

	/**
	 * First checks for an exact match of the trimmed text, then for a case-insensitive match of
	 * the untrimmed text. For example, "ID" matches an existing "id", but " ID " matches neither.
	 * The markers are in the list too, so a name of <start> or <end> also counts as existing.
	 */
	private boolean isColumnExists(String text) {
		if (this.fields.contains(text.trim())) {
			return true;
		}
		// find case-insensitive fields
		boolean present = fields.stream()
		  .filter(field -> field.equalsIgnoreCase(text))
		  .findAny()
		  .isPresent();
		
		return present;
	}

	public String getName() {
		return name;
	}

	public String getDefault() {
		return defaultValue;
	}

	public String getPosition() {
		return position;
	}
}
