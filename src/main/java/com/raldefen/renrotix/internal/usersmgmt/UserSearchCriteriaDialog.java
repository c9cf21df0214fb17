/*
 * Edits a user search request in a form dialog, starting from the request passed in or, when it is
 * null, from JSON saved under the options' settings key. createDialogArea builds a time range only
 * in setup-audit or login-history mode, and a status combo only in login-history mode. It always
 * builds the eight user text fields, then fills them from the request. OK checks the start time,
 * copies the widgets back into the request, saves it under the same key and closes, after which
 * getRequest returns it. Reset Form clears only the widgets, and the request stays unchanged until
 * OK.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeComboViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.common.widgets.RfeTextDateTime;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaOptions;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * User Search Criteria Dialog
 */
public class UserSearchCriteriaDialog extends RfeTitleAreaDialog {
	
	/**
	 * Custom button id passed to createButton and matched in buttonPressed; it differs from the
	 * standard OK and Cancel ids, so the two can be told apart.
	 */
	private static final int RESET_FORM_ID = 800;
	
	private RfeTextDateTime dateStart;
	private RfeTextDateTime dateEnd;
	private RfeText txtEmail;
	private RfeText txtUsername;
	private RfeText txtProfile;
	private RfeText txtName;
	private RfeText txtTitle;
	private RfeText txtDept;
	private RfeText txtMgr;
	private RfeText txtRole;
	/**
	 * syncUiToModel writes into this same object, so a request passed by the caller is changed in
	 * place.
	 */
	private UserSearchCriteriaReq req;
	private UserSearchCriteriaOptions options;
	/**
	 * Created only in login-history mode and null otherwise, so every use of it sits under an
	 * isLoginHistory check.
	 */
	private RfeComboViewer<String> cboStatus;
	
	/**
	 * Create instance; when no request is given, it is loaded from the saved settings
	 */
	public UserSearchCriteriaDialog(Shell parentShell, UserSearchCriteriaReq req, UserSearchCriteriaOptions options) {
		super(parentShell, UserSearchCriteriaDialog.class.getSimpleName(), true);
		
		this.req = req;
		this.options = options;
		// options is dereferenced here and throughout the class, so it must not be null.
		if(this.req == null)
			this.req = SettingsService.INSTANCE.getJson(options.getSettingsKey(), UserSearchCriteriaReq.class, new UserSearchCriteriaReq());
	}

	/**
	 * Refresh UI from the request
	 */
	private void syncModelToUi() {
		// Date widgets exist only in setup-audit or login-history mode, so they must be guarded.
		// Here they are filled in either mode.
		if(options.isSetupAudit() || options.isLoginHistory()) {
			dateStart.setDatetime(req.timeStart);
			dateEnd.setDatetime(req.timeEnd);
		}
		
		txtEmail.setText(req.userEmail);
		txtUsername.setText(req.userUsername);
		txtProfile.setText(req.userProfile);
		txtName.setText(req.userName);
		txtTitle.setText(req.userTitle);
		txtDept.setText(req.userDept);
		txtMgr.setText(req.userManager);
		txtRole.setText(req.userRole);
	}
	
	/***
	 * Reset the form
	 */
	private void resetUi() {
		if(options.isSetupAudit() || options.isLoginHistory()) {
			dateStart.setDatetime(null);
			dateEnd.setDatetime(null);
			
			if(options.isLoginHistory()) {
				// The reset selects "Both", the first of the three status choices offered at
				// creation.
				cboStatus.setInput("Both");
			}
		}
		
		txtEmail.setText(null);
		txtUsername.setText(null);
		txtProfile.setText(null);
		txtName.setText(null);
		txtTitle.setText(null);
		txtDept.setText(null);
		txtMgr.setText(null);
		txtRole.setText(null);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(options.getDialogTitle());
		setMessage(options.getDialogMessage());
		
		Composite area = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(area, SWT.NONE);
		// Two columns: each RfeLabel fills the first cell and the widget created after it fills
		// the second, so each label and its control must be created in that order.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		if(options.isSetupAudit() || options.isLoginHistory()) {
			new RfeLabel(container,"Time", "");
			
			// The nested two-column composite puts the start and end pickers side by side in the
			// single value cell.
			Composite conDates = new Composite(container, SWT.NONE);
			conDates.setLayout(Utils.newGridLayout(2, 0, 0));
			conDates.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			dateStart = new RfeTextDateTime(conDates, true);
			dateStart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			dateEnd = new RfeTextDateTime(conDates, true);
			dateEnd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			if(options.isLoginHistory()) {
				new RfeLabel(container, "Status", "");
				
				// The combo takes its initial selection from req.status here, because
				// syncModelToUi does not set the status.
				cboStatus = new RfeComboViewer<String>(container, Dtils.listOf("Both", "Success", "Error"), req.status);
			}
		}
		
		new RfeLabel(container,"Name", "");
		txtName = new RfeText(container);
		
		new RfeLabel(container,"Email", "");
		txtEmail = new RfeText(container);
		
		new RfeLabel(container,"Username", "");
		txtUsername = new RfeText(container);
		
		new RfeLabel(container,"Profile", "");
		txtProfile = new RfeText(container);
		
		new RfeLabel(container,"Role", "");
		txtRole = new RfeText(container);
		
		new RfeLabel(container,"Department", "");
		txtDept = new RfeText(container);
		
		new RfeLabel(container,"Title", "");
		txtTitle = new RfeText(container);
		
		new RfeLabel(container,"Manager", "");
		txtMgr = new RfeText(container);
		
		// Called last because it dereferences every text field created above.
		syncModelToUi();
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Added before super adds OK and Cancel, so Reset Form comes first in the button bar.
		createButton(parent, RESET_FORM_ID, "Reset Form", false);
		
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Reset handles only the form widgets and keeps the dialog open.
		if(buttonId == RESET_FORM_ID) 
			resetUi();
		else 
			super.buttonPressed(buttonId);
	}
	
	@Override
	protected void okPressed() {
		// In date modes a start time is required but an end time may be empty; returning here
		// keeps the dialog open with nothing saved.
		if((options.isLoginHistory() || options.isSetupAudit()) && dateStart.getDatetime() == null) {
			setErrorMessage("Time Start must be specified");
			return;
		}
		
		syncUiToModel();
		// The saved request is what the constructor loads the next time the dialog opens without
		// one.
		SettingsService.INSTANCE.setJson(options.getSettingsKey(), req);
		
		super.okPressed();
	}

	private void syncUiToModel() {
		if(options.isLoginHistory() || options.isSetupAudit()) {
			// In modes without dates, the request keeps whatever times and status it already had.
			req.timeEnd = dateEnd.getDatetime();
			req.timeStart = dateStart.getDatetime();
			
			if(options.isLoginHistory())
				req.status = cboStatus.getItem();
		}
		
		req.userDept = txtDept.getText();
		req.userEmail = txtEmail.getText();
		req.userName = txtName.getText();
		req.userProfile = txtProfile.getText();
		req.userTitle = txtTitle.getText();
		req.userUsername = txtUsername.getText();
		req.userManager = txtMgr.getText();
		req.userRole = txtRole.getText();
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}
	
	public UserSearchCriteriaReq getRequest() {
		return req;
	}
}
