/*
 * Builds a form for opening a CSV file with custom parsing and saving options. It holds a path
 * picker, a choice between character-separated and fixed-width mode, separator, escape,
 * quote-escape and padding fields, and an optional start-to-end row range. The layout is a
 * three-column grid, and each row fills its spare cells with empty labels so the next control
 * starts a new row. Help labels beside the inputs describe the default for each option. OK and
 * Cancel are the only buttons.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;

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

public class OpenCsvFileWithOptionsDialog extends RfeTitleAreaDialog {
	private Text txtSeparator;
	private Text txtEscape;
	private Text txtQuoteEscape;
	private Text txtPadding;
	private Text txtStart;
	private Text txtEnd;


	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public OpenCsvFileWithOptionsDialog(Shell parentShell) {
		super(parentShell, "OpenCsvFileWithOptionsDialog", true);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Customize the parsing and saving.");
		setTitle("Open CSV File with Options");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Columns hold the label, the input and the help text. Rows with fewer controls are padded
		// with empty labels, so adding or removing a control needs matching filler changes or
		// every later row shifts.
		container.setLayout(new GridLayout(3, false));
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.verticalAlignment = SWT.TOP;
		container.setLayoutData(gd_container);
		
		Label lblSelectFile = new Label(container, SWT.NONE);
		lblSelectFile.setText("Select File");
		// The two empty labels complete the row so the path picker starts on a new one.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		PathPicker pathPicker = new PathPicker(container, null);
		// Spans all three columns; the three empty labels that follow form a blank spacer row.
		pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Button btnCharSeparated = new Button(container, SWT.RADIO);
		// Character-separated mode starts selected. Both radio buttons share this container, so
		// SWT keeps only one of them selected.
		btnCharSeparated.setSelection(true);
		btnCharSeparated.setText("Char Separated");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblSeparator = new Label(container, SWT.NONE);
		lblSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblSeparator.setText("Separator");
		
		txtSeparator = new Text(container, SWT.BORDER);
		// The initial text matches the CsvOptions defaults: comma here and double quote for both
		// escape fields.
		txtSeparator.setText(",");
		GridData gd_txtSeparator = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		// Narrow width hint sized for a single character.
		gd_txtSeparator.widthHint = 28;
		txtSeparator.setLayoutData(gd_txtSeparator);
		
		Label lblSeparatorHelp = new Label(container, SWT.WRAP);
		lblSeparatorHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblSeparatorHelp.setText("Character used to separate the fields. Defaults to , (comma)");
		
		Label lblEscape = new Label(container, SWT.NONE);
		lblEscape.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblEscape.setText("Escape");
		
		txtEscape = new Text(container, SWT.BORDER);
		txtEscape.setText("\"");
		GridData gd_txtEscape = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		gd_txtEscape.widthHint = 30;
		txtEscape.setLayoutData(gd_txtEscape);
		
		Label lblEscapeHelp = new Label(container, SWT.WRAP);
		lblEscapeHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblEscapeHelp.setText("Character used for escaping values where the field delimiter is part of the value. Defaults to \" (double quote)");
		
		Label lblQuoteEscape = new Label(container, SWT.NONE);
		lblQuoteEscape.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblQuoteEscape.setText("Quote Escape");
		
		txtQuoteEscape = new Text(container, SWT.BORDER);
		txtQuoteEscape.setText("\"");
		// Unlike the separator and escape boxes, this one fills the width of its column.
		txtQuoteEscape.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Label lblQuoteEscapeHelp = new Label(container, SWT.WRAP);
		lblQuoteEscapeHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblQuoteEscapeHelp.setText("Character used for escaping the quote character inside an already escaped value. Defaults to \" (double quote)");
		
		Button btnFixedWidth = new Button(container, SWT.RADIO);
		btnFixedWidth.setText("Fixed Width");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblPadding = new Label(container, SWT.NONE);
		lblPadding.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPadding.setText("Padding");
		
		txtPadding = new Text(container, SWT.BORDER);
		txtPadding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPaddingHelp = new Label(container, SWT.WRAP);
		lblPaddingHelp.setText("Character used for filling unwritten spaces. Defaults to space.");
		// The padding row is already full, so these three empty labels form a blank row before the
		// range section.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblReadRecords = new Label(container, SWT.NONE);
		lblReadRecords.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblReadRecords.setText("Read Records (range)");
		
		Label lblRangeHelp = new Label(container, SWT.WRAP);
		// Spans two columns, so the label and this help text fill one whole row.
		lblRangeHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblRangeHelp.setText("If you want to read only specific Rows, specify the range (both inclusive). Both are optional and is 1 based range");
		// The empty first cell places the range inputs under the help text.
		new Label(container, SWT.NONE);
		
		Composite compRange = new Composite(container, SWT.NONE);
		// An inner three-column grid keeps the start box, the word "to" and the end box on one
		// line.
		compRange.setLayout(new GridLayout(3, false));
		GridData gd_compRange = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
		gd_compRange.widthHint = 465;
		compRange.setLayoutData(gd_compRange);
		
		// Start and end are plain text boxes with no numeric check here; the help text describes
		// the range as optional, 1-based and inclusive at both ends.
		txtStart = new Text(compRange, SWT.BORDER);
		GridData gd_txtStart = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtStart.widthHint = 80;
		txtStart.setLayoutData(gd_txtStart);
		
		Label lblTo = new Label(compRange, SWT.NONE);
		lblTo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTo.setText("to");
		
		txtEnd = new Text(compRange, SWT.BORDER);
		GridData gd_txtEnd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtEnd.widthHint = 80;
		txtEnd.setLayoutData(gd_txtEnd);

		return area;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}
}
