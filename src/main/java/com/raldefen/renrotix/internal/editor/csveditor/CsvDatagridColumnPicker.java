/*
 * Modal dialog for picking one column name from a read-only combo, with a checkbox that toggles
 * alphabetical order. It works on a copy of the caller's list, so sorting never reorders that
 * list, and it keeps the original list to restore file order when the box is cleared. updateFields
 * rebuilds the combo on each toggle and keeps the current choice. On OK the combo text is stored,
 * and the caller reads it through getSelectedField, which stays null if the dialog is cancelled.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CsvDatagridColumnPicker extends Dialog {

	private List<String> fields;
	private Combo combo;
	private String selectedField;
	private Button btnSort;
	/**
	 * The caller's list is kept by reference; it is the source of the unsorted order when sorting
	 * is turned off.
	 */
	private List<String> originalFields;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public CsvDatagridColumnPicker(Shell parentShell, List<String> fields) {
		super(parentShell);
		setShellStyle(SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		this.fields = new ArrayList<>(fields);
		originalFields = fields;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(3, false));

		Label lblField = new Label(container, SWT.NONE);
		lblField.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblField.setText("Column");

		combo = new Combo(container, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnSort = new Button(container, SWT.CHECK);
		btnSort.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				updateFields();
			}
		});
		// Checked by default, so the list first appears in sorted order.
		btnSort.setSelection(true);
		btnSort.setText("Sort Fields");

		updateFields();
		return container;
	}

	/**
	 * Sorting ignores case. The existing combo text is kept across toggles; on the first call the
	 * combo is empty, so the first field in the current order, which after sorting is the
	 * alphabetically first, becomes the selection.
	 */
	protected void updateFields() {
		if (btnSort.getSelection()) {
			fields.sort((o1, o2) -> {
				return Dtils.compareStringsIgnoreCase(o1, o2);
			});

		} else {
			fields = new ArrayList<>(originalFields);
		}

		String currentSelection =  Dtils.firstNotBlank(combo.getText(), fields.get(0));

		combo.setItems(fields.toArray(new String[fields.size()]));
		combo.setText(currentSelection);
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(466, 216);
	}

	@Override
	protected void okPressed() {
		// The text is read before super.okPressed closes the dialog and disposes the combo.
		selectedField = combo.getText();
		super.okPressed();
	}

	public String getSelectedField() {
		return selectedField;
	}
}
