/*
 * Edits a compare-data profile in a title-area dialog, in add mode when no profile is given and in
 * edit mode otherwise. createDialogArea builds a four-column grid of inputs and then copies the
 * profile into them. On OK, validate checks the required inputs, and syncUIToModel writes the
 * fields back, creating a new profile in add mode. Only then does the dialog close. Callers read
 * the result through getProfile after the dialog returns, and in edit mode that is the same object
 * they passed in, changed in place.
 */
package com.raldefen.renrotix.internal.comparedata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataProfile;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CompareDataProfileDialog extends RfeTitleAreaDialog {

	private Text txtName;
	private ComboConns connsSrc;
	private ComboConns connsTar;
	private CodeViewerWidget txtSoqlSrc;
	private CodeViewerWidget txtSoqlTar;
	private Text txtMatchFieldsSrc;
	private Text txtMatchFieldsTar;
	
	private DialogMode mode;
	private CompareDataProfile profile;

	/**
	 * The mode is fixed here from whether profile is null and is never changed later, so after an
	 * add, getProfile returns the newly created object while mode still reads add.
	 */
	public CompareDataProfileDialog(Shell parentShell, CompareDataProfile profile) {
		super(parentShell, CompareDataProfileDialog.class.getSimpleName(), true);
		this.profile = profile;
		mode = profile == null ? DialogMode.add: DialogMode.edit;
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Only edit mode reads profile.name, which is safe because the constructor chose edit mode
		// only for a non-null profile.
		setTitle(mode.isAdd() ? "New Compare Data Profile" : "Edit Compare Data Profile - "+profile.name);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Each row pairs labels with inputs across four columns: Name's text spans the three
		// columns after its label, while the Source and Target combos share one row as label,
		// combo, label, combo.
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Name
		new RfeLabel(container, "Name", null);
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		// Connections
		new RfeLabel(container, "Source", "Source Connection");
		connsSrc = new ComboConns(container);
		connsSrc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new RfeLabel(container, "Target", "Target Connection");
		connsTar = new ComboConns(container);
		connsTar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Select soql
		new RfeLabel(container, "Source Soql", "SOQL to fetch data from source. Make sure the SOQL has has the necessary predicate required to fetch the data.");
		txtSoqlSrc = new CodeViewerWidget(container);
		
		new RfeLabel(container, "Target Soql", "Soql to fetch data from target. If this is same as source, you can leave it blank.");
		txtSoqlTar = new CodeViewerWidget(container);
		
		// Field to match
		new RfeLabel(container, "Source Match Fields", "Comma separated list of fields to construct the string which will be matched against target. If blank, first column from soql result will be used.");
		txtMatchFieldsSrc = new Text(container, SWT.BORDER);
		txtMatchFieldsSrc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new RfeLabel(container, "Target Match Fields", "Comma separated list of fields to construct the string which will be matched against source. If this is same as source, you can leave it blank.");
		txtMatchFieldsTar = new Text(container, SWT.BORDER);
		txtMatchFieldsTar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		//	 Sync model to ui
		syncModelToUI();
		return area;
	}
	
	/**
	 * SWT's Text.setText rejects null, so every string goes through emptyIfNull. This must run
	 * after all widgets exist, which is why createDialogArea calls it last.
	 */
	private void syncModelToUI() {
		if(profile==null) {
			return;
		}
		txtName.setText(Dtils.emptyIfNull(profile.name));
		
		// Connections are stored on the profile by name and resolved back to connection objects
		// for the combos.
		connsSrc.setConnection(ConnectionService.INSTANCE.getConnectionByName(profile.conn1));
		connsTar.setConnection(ConnectionService.INSTANCE.getConnectionByName(profile.conn2));
		
		txtSoqlSrc.setText(Dtils.emptyIfNull(profile.soql1));
		txtSoqlTar.setText(Dtils.emptyIfNull(profile.soql2));
		txtMatchFieldsSrc.setText(Dtils.emptyIfNull(profile.matchFields1));
		txtMatchFieldsTar.setText(Dtils.emptyIfNull(profile.matchFields2));
	}
	/**
	 * Runs only after validate has passed, which guarantees that both combos hold a connection;
	 * the getName calls below rely on that.
	 */
	private void syncUIToModel() {
		if(profile==null) {
			profile = new CompareDataProfile();
		}
		profile.name = txtName.getText();
		profile.conn1 = connsSrc.getConnection().getName();
		profile.conn2 = connsTar.getConnection().getName();
		profile.soql1 = txtSoqlSrc.getText();
		profile.soql2 = txtSoqlTar.getText();
		profile.matchFields1 = txtMatchFieldsSrc.getText();
		profile.matchFields2 = txtMatchFieldsTar.getText();
	}
	
	/**
	 * Checks run in order and stop at the first failure, leaving its message in the title area.
	 * Target SOQL may stay blank because the service falls back to the source SOQL, and match
	 * fields are not checked.
	 */
	private boolean validate() {
		if(!Utils.validateNotBlank((TitleAreaDialog) this, txtName, "Please enter name")) {
			return false;
		}
		if(connsSrc.getConnection()==null) {
			setErrorMessage("Please select source connection");
			return false;
		}
		if(connsTar.getConnection()==null) {
			setErrorMessage("Please select target connection");
			return false;
		}
		if(Dtils.isBlank(txtSoqlSrc.getText())) {
			setErrorMessage("Please select source SOQL");
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void okPressed() {
		// Returning without calling super keeps the dialog open so the user can correct the input.
		if(!validate()) {
			return;
		}
		// The model must be filled before super.okPressed closes the dialog, so that getProfile
		// returns the edited values.
		syncUIToModel();
		super.okPressed();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	public CompareDataProfile getProfile() {
		return profile;
	}
}
