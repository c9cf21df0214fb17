/*
 * Shows a CSV source in a grid inside a dialog that has a single Close button. The grid is created
 * in createDialogArea with editing turned off and a preview cap of 1000 rows. getSourceName
 * describes the source: a File gives its absolute path, a CsvContent gives "In Memory", and
 * anything else gives "Unknown".
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CsvPreviewDialog extends RfeTitleAreaDialog {

	private static final int MAX_PREVIEW_ROWS = 1000;

	/**
	 * Typed as Object and handed to CsvDatagrid unchanged; getSourceName tells a File from a
	 * CsvContent by instanceof.
	 */
	private Object csvSource;
	private CsvDatagrid csvDatagrid;
	private String title;

	public CsvPreviewDialog(Shell parentShell, String title, Object csvSource) {
		super(parentShell, "CsvPreviewDialog", true);
		
		this.title = title;
		this.csvSource = csvSource;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle(title);
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// A new options object is built for each dialog, with editable false and maxPreviewRows
		// 1000 instead of the default -1.
		csvDatagrid = new CsvDatagrid(container, csvSource,
				new CsvDatagridOptions().setEditable(false).setMaxPreviewRows(MAX_PREVIEW_ROWS));
		csvDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Close button reuses the OK id and only changes its label, so pressing it goes
		// through the dialog's standard OK handling.
		Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		button.setText("Close");
	}

	public String getSourceName() {
		if (csvSource instanceof File) {
			return ((File) csvSource).getAbsolutePath();
		} else if (csvSource instanceof CsvContent) {
			return "In Memory";
		}
		return "Unknown";
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(900, 600);
	}

}
