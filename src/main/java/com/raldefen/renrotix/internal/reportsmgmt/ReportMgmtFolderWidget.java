/*
 * Edits one report folder in a two-column grid of right-aligned labels and fields that fill the
 * row. Every folder gets text boxes for its label and API name. Only a root folder also gets a
 * naming hint and two KeyValueCombos for access type and public access, each built from a map plus
 * a preselected key. The constructor creates the controls first and then fills them through
 * setInput, which repeats the root-folder check, so the combos are written only when they were
 * created.
 */
package com.raldefen.renrotix.internal.reportsmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ReportMgmtFolderWidget extends RfeMarginComposite {
	private Text txtLabel;
	private Text txtName;
	/**
	 * cboAccessType and cboPublicAccess stay null unless the folder is a root folder.
	 */
	private KeyValueCombo cboAccessType;
	private KeyValueCombo cboPublicAccess;

	public ReportMgmtFolderWidget(Composite parent, FolderRecord folder) {
		// The super call passes 2 as the column count of the grid, so controls pair up as a label
		// followed by its field.
		super(parent, SWT.NONE, 2);

		Label lblLabel = new Label(this, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLabel.setText("Label");
		txtLabel = new Text(this, SWT.BORDER);
		txtLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblApiName = new Label(this, SWT.NONE);
		lblApiName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblApiName.setText("API Name");
		txtName = new Text(this, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// This empty label fills the left cell of the next row, so a root folder's hint lands in
		// the field column under the API name.
		new Label(this, SWT.NONE);
		if (folder.isRootFolder()) {
			Label lblNameOfThe = new Label(this, SWT.WRAP);
			lblNameOfThe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			lblNameOfThe.setText(
					"Name of the folder. It must contain only alpha numeric and underscores. Cannot start or end with underscore.");

			Label lblAccessType = new Label(this, SWT.NONE);
			lblAccessType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblAccessType.setText("Access Type");
			cboAccessType = new KeyValueCombo(this, Dtils.mapOf("Public", "Public", "PublicInternal", "Public Internal",
					"Hidden", "Hidden"), "PublicInternal");

			Label lblPublicAccess = new Label(this, SWT.NONE);
			lblPublicAccess.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblPublicAccess.setText("Public Access");
			cboPublicAccess = new KeyValueCombo(this, Dtils.mapOf("Read", "Read Only", "ReadWrite", "Read Write"),
					"ReadWrite");
		}

		setInput(folder);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void syncUIToModel() {
	}

	private void setInput(FolderRecord rec) {
		// Null names become empty strings because SWT's Text.setText rejects a null argument.
		txtLabel.setText(Dtils.emptyIfNull(rec.getName()));
		txtName.setText(Dtils.emptyIfNull(rec.getDeveloperName()));
		if (rec.isRootFolder()) {
			// The combos are set from the folder's stored access values only for root folders,
			// which is the same condition under which the constructor created them.
			cboAccessType.setText(rec.getAccessType());
			cboPublicAccess.setText(rec.getPublicAccess());
		}
	}
}
