/*
 * Edits a MetadataComponentsOptions object in a small dialog. A checkbox chooses org-local
 * components, another chooses managed-package components, and a text field holds a comma-separated
 * list of package names. The constructor settles which options object is used. createDialogArea
 * builds the controls and loads the options into them. okPressed writes the controls back into
 * that same object, which getOptions returns. The caller's instance is changed in place, and only
 * on OK.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.deployments.model.MetadataComponentsOptions;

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

public class MetadataComponentsFiltersDialog extends RfeTitleAreaDialog {

	private Button chkIncludeOrgLocal;
	private Button chkIncludePackaged;
	private Text txtPackageNames;
	private MetadataComponentsOptions options;

	public MetadataComponentsFiltersDialog(Shell parentShell, MetadataComponentsOptions options) {
		super(parentShell, MetadataComponentsFiltersDialog.class.getSimpleName(), true);

		// The default instance is built on every construction but used only when options is null.
		this.options = Dtils.firstNotNull(options, new MetadataComponentsOptions());
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Metadata Components Filters");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Four columns. Row one has a label, a checkbox and two empty fillers. Row two has a label
		// and checkbox followed by a label and the package-name text field.
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		new RfeLabel(container, "From Org Local", "If checked (default true), all org local components will be inclded in the list");
		chkIncludeOrgLocal = new Button(container, SWT.CHECK);
		// syncModelToUI below overwrites this selection with the options value.
		chkIncludeOrgLocal.setSelection(true);
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new RfeLabel(container, "From Managed Packages", "If checked, all components from installed packages will be inclded in the list. You can further filter the packages to be considered using text box.");
		chkIncludePackaged = new Button(container, SWT.CHECK);
		
		new RfeLabel(container, "Package App Names", "Enter comma separated list of package names whose components to be listed.");
		txtPackageNames = new Text(container, SWT.BORDER);
		// The text field grabs the spare horizontal space so long package lists stay visible.
		txtPackageNames.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPackageNames.setMessage("Enter comma separated list of package names");
		
		// Must run after every control above exists, since it writes into all three.
		syncModelToUI();

		return area;

	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	private void syncModelToUI() {
		chkIncludeOrgLocal.setSelection(options.isIncludeOrgLocal());
		chkIncludePackaged.setSelection(options.isIncludePackaged());
		// The package list is shown as comma-separated text and parsed back with fromCsv on OK.
		txtPackageNames.setText(Dtils.toCsv(options.getIncludePackages()));
	}
	
	@Override
	protected void okPressed() {
		options.setIncludeOrgLocal(chkIncludeOrgLocal.getSelection());
		options.setIncludePackaged(chkIncludePackaged.getSelection());
		// Unticking both sources would list nothing, so org local is forced back on. For example,
		// false and false becomes true and false.
		if ( !options.isIncludeOrgLocal() && !options.isIncludePackaged()) {
			options.setIncludeOrgLocal(true);
		}
		options.setIncludePackages(Dtils.fromCsv(txtPackageNames.getText()));
		super.okPressed();
	}
	
	/**
	 * Returns the same instance passed in (or the default), holding the edited values only if OK
	 * was pressed.
	 */
	public MetadataComponentsOptions getOptions() {
		return options;
	}
}
