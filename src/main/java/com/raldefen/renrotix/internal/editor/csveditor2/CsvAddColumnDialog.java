/*
 * Dialog that collects one or more new column names, one per line, plus an insert position and,
 * unless duplicating, a default value. The position combo lists "$start" and "$end" ahead of the
 * existing field names and preselects the caller's position, or "$end" when none is given. A
 * toolbar button appends column names taken from the clipboard to the text area. On OK the names
 * are checked against the existing fields, exactly and then case-insensitively. The raw text,
 * position and default are then stored, and callers read them through getName, getPosition and
 * getDefault after the dialog closes.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

public class CsvAddColumnDialog extends RfeTitleAreaDialog {
	private Text txtDefault;
	private Combo cboPosition;
	private List<String> existingFields;
	private String position;
	private String name;
	private String defaultValue;
	private LongText txtName;
	/**
	 * When true, no default-value field is created and defaultValue stays null.
	 */
	private boolean duplicate;
	private List<String> newFields;

	/**
	 * existingFields is copied before the two pseudo-positions are prepended, so the caller's list
	 * is left unchanged.
	 */
	public CsvAddColumnDialog(Shell parentShell, List<String> existingFields, String position, List<String> newFields, boolean duplicate) {
		super(parentShell, "CsvAddColumnDialog", false);
		this.newFields = newFields;
		this.position = position;
		this.duplicate = duplicate;
		this.existingFields = new ArrayList<>(existingFields);
		this.existingFields.add(0,"$start");
		this.existingFields.add(1,"$end");
		
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Enter one or more column names in separate lines.");
		setTitle("Add Columns");
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblPosition = new Label(container, SWT.NONE);
		lblPosition.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPosition.setText("Position");
		cboPosition = new Combo(container, SWT.READ_ONLY);
		cboPosition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cboPosition.setItems(existingFields.toArray(new String[existingFields.size()]));
		if (Dtils.isNotBlank(position)) {
			cboPosition.setText(position);
		} else {
			cboPosition.setText("$end");
		}

		Label lblName = new Label(container, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblName.setText("Columns");
		
		txtName = new LongText(container);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));	
		txtName.setText(Dtils.join(Utils.initList(newFields),"\n"));
		
		// The empty label fills the first grid column, so the toolbar lines up under the text
		// area.
		new Label(container, SWT.NONE);
		new RfeToolBar(container)
			.button("table_column_add_clipboard.png", "Pastes the clipboard data as columns", () -> addFieldsFromClipboard());
		
		if (!duplicate) {
			Label lblDefaultValue = new Label(container, SWT.NONE);
			lblDefaultValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblDefaultValue.setText("Default Value");
			txtDefault = new Text(container, SWT.BORDER);
			txtDefault.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		
		return area;
	}
	
	private void addFieldsFromClipboard() {
		String clipboardText = Utils.getClipboardText();
		if (Dtils.isBlank(clipboardText)) {
			Utils.setStatusError("Clipboard either empty or doesn't contain text!");
			return;
		}
		
		List<String> columns = new ArrayList<>(); 
		// Each line of the trimmed clipboard text is split by Dtils.fromCsv, and all the resulting
		// values are collected in order.
		Arrays.asList(clipboardText.trim().split("\n")).forEach(line -> columns.addAll(Dtils.fromCsv(line)));
		if (columns.isEmpty()) {
			Utils.setStatusError("There are no columns in clipboard to add!");
			return;
		}
		
		// The new names go on a new line after the existing text; the outer trim drops the leading
		// newline when the text area was empty.
		txtName.setText((Dtils.emptyIfNull(txtName.getText()).trim() + "\n" + Dtils.join(columns,"\n")).trim());
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 400);
	}
	
	@Override
	protected void okPressed() {
		if (Dtils.isBlank(txtName.getText())) {
			setErrorMessage("Columns cannot be blank");
			return;
		}
		
		// Blank lines are dropped and repeated names are kept once, so the lines "a", "", "a"
		// check only "a".
		List<String> columns = Arrays.asList(txtName.getText().split("\n"))
						.stream()
						.filter(val -> Dtils.isNotBlank(val))
						.distinct()
						.collect(Collectors.toList());
		
		if (columns.isEmpty()) {
			setErrorMessage("There are no fields to add!");
		}

		for (String col : columns) {
			// Because existingFields also holds "$start" and "$end", those two names are rejected
			// as well, and the dialog stays open on the first clash.
			if (isColumnExists(col)) {
				setErrorMessage("Column " + col + " already exists in the file");
				return;
			}
		}

		// The values are read here because JFace disposes the widgets once the dialog closes.
		position = cboPosition.getText();
		if (!duplicate) {
			this.defaultValue = txtDefault.getText();
		}
		// name keeps the raw multi-line text rather than the filtered list, so blank lines and
		// duplicates are still present in getName().
		this.name = txtName.getText();
		super.okPressed();
	}
	
	/**
	 * Exact match on the trimmed text first, then a case-insensitive match on the trimmed text,
	 * so "ID" matches an existing "id".
	 */
	private boolean isColumnExists(String text) {
		if (existingFields.contains(text.trim())) {
			return true;
		}
		
		return existingFields.stream()
							.filter(field -> field.equalsIgnoreCase(text.trim()))
							.findAny()
							.isPresent();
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
