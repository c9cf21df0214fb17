/*
 * Wraps an ObjectPickerWidget2 in a titled OK/Cancel dialog configured by ObjectPickerOptions2.
 * Building the area installs a double click listener that calls okPressed, so double click and the
 * OK button share one path. That path validates the widget's current selection, stores it only on
 * success and then closes, and getSelections reads the stored list afterwards.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog containing {@link ObjectPickerWidget2}.
 */
public class ObjectPickerDialog2 extends RfeTitleAreaDialog {
	
	private Connection conn;
	private ObjectPickerWidget2 widget;
	private ObjectPickerOptions2 options;
	private List<SobjectSummary> selections;

	/**
	 * The options object is changed later: createDialogArea overwrites its double click listener
	 * with one that triggers OK.
	 */
	public ObjectPickerDialog2(Shell parentShell, Connection conn, ObjectPickerOptions2 options) {
		super(parentShell, ObjectPickerDialog2.class.getSimpleName(), true);
		
		this.conn=conn;
		this.options=options;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new RfeMarginComposite(area);
		// Installed before the widget is built, so the options handed to ObjectPickerWidget2
		// already carry it.
		options.setDoubleClickListener(() -> okPressed());
		widget = new ObjectPickerWidget2(container, conn, options);
		setTitle(options.getTitle());
		setMessage(options.getMessage());
				
		return area;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	//overriding this methods allows you to set the
	//desired size of the Dialog window.	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 800);
	}
	
	/**
	 * Stays null if the dialog was cancelled or never confirmed with a valid selection.
	 */
	public List<SobjectSummary> getSelections() {
		return selections;
	}
	
	@Override
	protected void okPressed() {
		// Returning here without calling super keeps the dialog open with the error visible.
		if(!validate())
			return;
		
		this.selections = widget.getSelections();
		super.okPressed();
	}

	private boolean validate() {
		List<SobjectSummary> sels = widget.getSelections();
		// Without emptyOk, no selection is an error, worded for single or multiple selection
		// according to multi.
		if(!options.isEmptyOk() && sels.isEmpty()) {
			if(options.isMulti())
				setErrorMessage("Please select one or more Objects and try again");
			else
				setErrorMessage("Please select an Object and try again");

			return false;
		}
		
		// Zero or a negative maxSelection disables the cap. Example: maxSelection 2 with 3 objects
		// selected fails with [3] and 2 in the message.
		if(options.getMaxSelection() > 0 && sels.size() > options.getMaxSelection()) {
			setErrorMessage("Current Objects selection count [" + sels.size() + "] exceeds maximum allowed Objects selection count of "
					+ options.getMaxSelection() + ". Please unselect some Objects and try again.");

			return false;
		}

		return true;
	}
	
}
