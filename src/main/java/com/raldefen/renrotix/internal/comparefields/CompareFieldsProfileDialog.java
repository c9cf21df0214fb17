/*
 * Dialog that edits a compare-fields profile. With no profile it opens empty and creates a new one
 * on OK; otherwise it fills its inputs from the given profile. On OK, validate runs first and
 * keeps the dialog open on the first failed check. Only after that does syncUIToModel copy the
 * inputs into the profile, which getProfile then hands to the caller. Connections are stored by
 * name and looked up again through ConnectionService when the dialog opens.
 */
package com.raldefen.renrotix.internal.comparefields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.comparefields.model.CompareFieldsProfile;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to create/edit Compare Fields profile. Allows user to define name,
 * source conn, target conn, objects set, and mapping (if any)
 *
 */
public class CompareFieldsProfileDialog extends RfeTitleAreaDialog {
	private Text txtName;
	private Text txtObjects;
	private ComboConns connsSource;
	private ComboConns connsTarget;
	private LongText textMapping;
	private DialogMode mode;
	private CompareFieldsProfile profile;
	private Button chkAnalyzeSpecified;

	public CompareFieldsProfileDialog(Shell parentShell, CompareFieldsProfile profile) {
		super(parentShell, CompareFieldsProfileDialog.class.getSimpleName(), true);
		this.profile = profile;
		// The mode depends only on whether a profile was passed: null means add and anything else
		// means edit.
		this.mode = profile == null ? DialogMode.add : DialogMode.edit;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// In edit mode the profile is never null, so profile.name is read only when a profile
		// exists.
		setTitle(mode.isAdd() ? "New Profile" : "Edit Profile - " + profile.name);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Four columns: each label takes one column, and the text inputs and the checkbox span the
		// other three.
		container.setLayout(new GridLayout(4, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "Name", null);
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		new RfeLabel(container, "Source", "Source Connection");
		connsSource = new ComboConns(container);
		new RfeLabel(container, "Target", "Target Connection");
		connsTarget = new ComboConns(container);

		new RfeLabel(container, "Objects", "Enter comma separated list of objects whose fields we need to compare");
		txtObjects = new Text(container, SWT.BORDER);
		txtObjects.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		new RfeLabel(container, "Analyze Specified Fields", "If checked, and if any field mappings are specified, then it will analyze only those specified.");
		chkAnalyzeSpecified = new Button(container, SWT.CHECK);
		chkAnalyzeSpecified.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		new RfeLabel(container, "Field Mappings", "By default source field will be mapped to target field of same name. If you are trying to map to different names, then specify the source to target field mapping. For ex., account.name,account.business_name__c.");
		textMapping = new LongText(container, false, false, true);
		textMapping.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));

		// Runs last because it writes into every input created above.
		syncModelToUI();
		return area;
	}

	/**
	 * In add mode the inputs stay blank. Null strings are turned into empty ones because SWT Text
	 * rejects null.
	 */
	private void syncModelToUI() {
		if (profile == null)
			return;
		txtName.setText(Dtils.emptyIfNull(profile.name));
		txtObjects.setText(Dtils.emptyIfNull(profile.objects));
		textMapping.setText(Dtils.emptyIfNull(profile.mappings));
		// The profile keeps only connection names; each combo receives whatever ConnectionService
		// returns for that name.
		connsSource.setConnection(ConnectionService.INSTANCE.getConnectionByName(profile.conn1));
		connsTarget.setConnection(ConnectionService.INSTANCE.getConnectionByName(profile.conn2));
		chkAnalyzeSpecified.setSelection(profile.analyzeSpecified);
	}

	/**
	 * In edit mode this overwrites the same profile object that was passed in, so the caller sees
	 * the changes directly.
	 */
	private void syncUIToModel() {
		if (profile == null)
			profile = new CompareFieldsProfile();

		profile.name = txtName.getText();
		profile.objects = txtObjects.getText();
		// Calls getName on the selection without a null check; okPressed runs validate first, and
		// validate rejects a missing source or target connection.
		profile.conn1 = connsSource.getConnection().getName();
		profile.conn2 = connsTarget.getConnection().getName();
		profile.mappings = textMapping.getText();
		profile.analyzeSpecified = chkAnalyzeSpecified.getSelection();
	}

	/**
	 * Checks the name, source, target and objects in that order and shows only the first failure.
	 * Mappings and the checkbox are not checked.
	 */
	private boolean validate() {
		if (!Utils.validateNotBlank((TitleAreaDialog) this, txtName, "Please enter name"))
			return false;
		if (connsSource.getConnection() == null) {
			setErrorMessage("Please select source connection");
			return false;
		}
		if (connsTarget.getConnection() == null) {
			setErrorMessage("Please select target connection");
			return false;
		}
		if (!Utils.validateNotBlank((TitleAreaDialog) this, txtObjects, "Please enter objeccts whose fields to compare"))
			return false;
		return true;
	}

	@Override
	protected void okPressed() {
		// Returning without calling super leaves the dialog open so the user can correct the
		// input.
		if (!validate()) return;
		syncUIToModel();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	public CompareFieldsProfile getProfile() {
		return profile;
	}
}
