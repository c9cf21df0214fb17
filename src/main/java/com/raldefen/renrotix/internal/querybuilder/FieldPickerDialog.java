/*
 * A modal dialog that hosts a `FieldPickerWidget` showing the fields of one object. When OK is
 * pressed it copies the widget's selected full field names and its current object into fields that
 * outlive the widget. It refuses an empty selection unless the options allow it. If the caller
 * gave no double-click handler, it installs `okPressed` into the caller's own options object, so
 * double-clicking a row confirms the dialog.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FieldPickerDialog extends RfeTitleAreaDialog {
	private Connection conn;
	private SobjectDetails sobject;
	private FieldPickerOptions options;
	private List<String> selectedFields;
	private FieldPickerWidget fieldPicker;
	
	public FieldPickerDialog(Shell parentShell, Connection conn, SobjectDetails sobject, FieldPickerOptions options) {
		super(parentShell, "FieldPickerDialog", true);
		
		this.conn = conn;
		this.sobject = sobject;
		this.options = options;
		
		// This must run before `createDialogArea`, because the widget registers its double-click
		// listener only if a handler is already present when it builds the viewer.
		if(options.getDoubleClickHandler() == null) {
			options.setDoubleClickHandler(this::okPressed);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		
		fieldPicker = new FieldPickerWidget(container, conn, options);
		fieldPicker.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		// Set the object
		fieldPicker.setSobject(sobject);
		
		if(options.isMulti()) {
			setTitle("Select Fields");
			setMessage("Select one or more Fields and click Ok");
		}
		else {
			setTitle("Select Field");
			setMessage("Select a Field and click Ok");
		}
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected void okPressed() {
		// Lets a user who only highlighted rows, without ticking checkboxes, still confirm.
		// Reference rows are skipped by `selectHighlighted`.
		if(fieldPicker.getSelectedFields().isEmpty()) {
			// Try to get the selected highlighted field
			fieldPicker.selectHighlighted();
		}
		
		// Returning before `super.okPressed` keeps the dialog open with the error shown.
		if(!options.isEmptyOk() && fieldPicker.getSelectedFields().isEmpty()) {
			setErrorMessage("Please select " + (options.isMulti() ? "one or more Fields" : "a Field") + 
					" and try again.");
			return;
		}
		
		// Copied here so callers can read the results through the getters after the dialog closes.
		selectedFields = fieldPicker.getSelectedFields();
		sobject = fieldPicker.getSelectedObject();
		
		super.okPressed();
	}
	
	public List<String> getSelectedFields() {
		return selectedFields;
	}

	public SobjectDetails getSelectedObject() {
		return sobject;
	}
}
