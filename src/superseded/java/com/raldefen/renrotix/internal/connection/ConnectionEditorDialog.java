/*
 * Dialog for adding or editing a saved connection's name, login method, org type, API version,
 * color, confirmations, daily API limit and sort order. openForAdd and openForEdit store the
 * target config and mode before the dialog is built; in edit mode the widgets are then filled from
 * that config. Test/Authorize validates the input and runs a ConnectionTestingJob in a progress
 * dialog, keeping any OAuth result. OK validates again, copies the widgets into the config, and
 * may rename the connection after asking. It then stores the password and tokens through
 * ConnectionService and adds or updates the connection there.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeGroup;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.model.OAuthInitResponse;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;
import com.raldefen.renrotix.ui.model.AuthType;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConnectionEditorDialog extends RfeTitleAreaDialog {

	/**
	 * JFace's default buttonPressed acts only on the OK and Cancel ids, so this id does nothing by
	 * itself; the listener added in createButtonsForButtonBar runs the test.
	 */
	private static int VALIDATE_ID = 1001;

	private ConnectionService connService = ConnectionService.INSTANCE;

	private Text txtName;
	private Text txtUsername;

	/**
	 * Set by open() before the dialog is built. It stays null during an add until
	 * okPressedInternal creates a new config, while in edit mode the caller's object is changed in
	 * place.
	 */
	private ConnectionConfig conn = null;
	/**
	 * Also set by open(); createDialogArea and okPressedInternal branch on it.
	 */
	private DialogMode openMode = DialogMode.add;
	private ApiVersionComboBox cboVersion;
	private KeyValueCombo cboOrgType;
	private Button btnReadOnly;
	private ColorSelector colorSelector;

	
	private Text txtPassword;
	private Button btnPassword;
	private Button btnOauth;
	/**
	 * Kept from a successful test run with OAuth selected and never cleared afterwards;
	 * okPressedInternal copies its tokens and id URL into the saved connection.
	 */
	private OAuthInitResponse oauthTestResponse;
	private Text txtCount;
	private Button btnConfirmDatagrid;
	private Button btnConfirmDataloads;
	private Button btnCofirmDeployments;
	private Text txtOrder;
	
	public ConnectionEditorDialog(Shell parentShell) {
		super(parentShell, "ConnectionEditorDialog", true);
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage(
				"Password needs to be entered with token if your org is configured that way. Passwords are securely saved with your master password.");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite containerMain = new Composite(container, SWT.NONE);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_container.widthHint = 500;
		containerMain.setLayoutData(gd_container);
		containerMain.setLayout(new GridLayout(2, false));

		Label lblName = new Label(containerMain, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name");
			
		txtName = new Text(containerMain, SWT.BORDER);
		// Runs the name check on every change; the boolean is discarded here, so any feedback
		// comes from connService.isValidName, which is given this dialog.
		txtName.addModifyListener((e) -> isValidName());
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Group grpAuthentication = new RfeGroup(containerMain, SWT.NONE);
		grpAuthentication.setText("Authentication");
		grpAuthentication.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		grpAuthentication.setLayout(new GridLayout(2, false));

		btnOauth = new Button(grpAuthentication, SWT.RADIO);
		btnOauth.setText("OAuth");
		// setAuth sets both radio buttons, keeping them consistent whichever one is clicked or
		// restored.
		btnOauth.addSelectionListener(Utils.newSelectionListener((e) -> setAuth(true)));
		new Label(grpAuthentication, SWT.NONE);

		btnPassword = new Button(grpAuthentication, SWT.RADIO);
		// Credentials is the starting choice for a new connection; in edit mode syncModelToUI
		// overrides it.
		btnPassword.setSelection(true);
		btnPassword.setText("Credentials");
		btnPassword.addSelectionListener(Utils.newSelectionListener((e) -> setAuth(false)));
		new Label(grpAuthentication, SWT.NONE);

		Composite composite_1 = new Composite(grpAuthentication, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		composite_1.setLayout(new GridLayout(3, false));

		Label label = new Label(composite_1, SWT.NONE);
		label.setText("        ");
		Label lblUserName = new Label(composite_1, SWT.NONE);
		lblUserName.setText("Username");

		txtUsername = new Text(composite_1, SWT.BORDER);
		txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Leaving the username field copies it into an empty Name field; for example, typing a
		// username while Name is blank makes that username the connection name.
		txtUsername.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if(StringUtils.isEmpty(txtName.getText())) {
					txtName.setText(txtUsername.getText());
				}
			}			
		});

		new Label(composite_1, SWT.NONE);

		Label lblPassword = new Label(composite_1, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");
		ControlDecoration controlDecoration = new ControlDecoration(lblPassword, SWT.LEFT | SWT.TOP);
		// The hover text tells the user that leaving the password empty while editing keeps the
		// old password.
		controlDecoration.setDescriptionText("While editing, if you do not enter password, old password will be retained");
		
		txtPassword = new Text(composite_1, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Keys are OrgType names and values are the shown labels; later code passes
		// cboOrgType.getText() to OrgType.valueOf, with the sandbox key as the initial choice.
		cboOrgType = new KeyValueCombo(grpAuthentication, this.getOrgTypes(), OrgType.sandbox.toString());
				
		new Label(grpAuthentication, SWT.NONE);

		Group compGroup = new RfeGroup(containerMain, SWT.NONE);
		compGroup.setText("Settings");
		Composite compSettings = new RfeMarginComposite(compGroup);
		
		Composite compTop = new RfeFillingComposite(compSettings, SWT.NONE, 4);
		btnReadOnly = new Button(compTop, SWT.CHECK);
		btnReadOnly.setText("Read Only");
		btnReadOnly.setToolTipText("If checked, Renrotix will save any changes in this org, including data or metadata.");
		
		btnConfirmDatagrid = new Button(compTop, SWT.CHECK);
		btnConfirmDatagrid.setText("Confirm Save in Datagrids");
		btnConfirmDatagrid.setToolTipText("If checked, Renrotix will prompt for confirmation before saving changes in the Datagrids");
		
		btnConfirmDataloads = new Button(compTop, SWT.CHECK);
		btnConfirmDataloads.setText("Confirm DML/Dataloads");
		btnConfirmDataloads.setToolTipText("If checked, Renrotix will prompt for confirmation before executing any Dataloads/DMLs that changes data");		

		btnCofirmDeployments = new Button(compTop, SWT.CHECK);
		btnCofirmDeployments.setText("Confirm Metadata Deployments");
		btnCofirmDeployments.setToolTipText("If checked, Renrotix will prompt for confirmation before executing any Metadata Deployments");		
		
		Composite compBottom = new RfeFillingComposite(compSettings, SWT.NONE, 6);
		compBottom.setBackground(compSettings.getBackground());
		
		new RfeLabel(compBottom, "Version", "The version of Api to use. Unless you have a reason to set to something, leave it as Latest. Current Latest version is 65.0", false, true);
		cboVersion = new ApiVersionComboBox(compBottom, SWT.NONE);
		
		new RfeLabel(compBottom, "Color", "Set the color of the Connection", false, true);
		colorSelector = new ColorSelector(compBottom);
		
		// In edit mode a saved hex color is converted and shown; if the conversion throws, the
		// selector keeps its initial value. With no saved color, or when adding, a random color is
		// picked, and OK saves whatever the selector holds.
		if(conn != null && conn.getColor() != null) {
			try {
				colorSelector.setColorValue(Utils.hex2Rgb(conn.getColor()));
			} catch (Exception e) {
				
			}
		} else {
			colorSelector.setColorValue(Connection.getRandomColor());
		}		
		
		new RfeLabel(compBottom, "Max Api Usage per Day", "If you want to limit number of Api calls that Renrotix can consume in this connection, set the limit here. Note that this limit is not applicable for Dataload jobs.", false, true);
		txtCount = new Text(compBottom, SWT.BORDER);
		
		new RfeLabel(compBottom, "Sort Order", "Connections are sorted by Sort Order and then by Name, with 1 being ordered first", false, true);
		txtOrder = new Text(compBottom, SWT.BORDER);
		GridData gd_txtOrder = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtOrder.widthHint = 50;
		txtOrder.setLayoutData(gd_txtOrder);
		

		// conn is dereferenced only in edit mode, where open() has set it.
		setTitle(openMode == DialogMode.add ? "Add New Connection" : "Edit Connection '" + conn.getName() + "'");
		setDefaultMessage();
		txtName.setFocus();

		// Runs after every widget exists, since syncModelToUI writes into all of them.
		if (openMode == DialogMode.edit) {
			syncModelToUI();
		}

		return container;
	}
	
	/**
	 * The stored keys are the enum names from toString(), which is what OrgType.valueOf later
	 * needs when testing and saving.
	 */
	private Map<String, String> getOrgTypes() {
		return Dtils.mapOf(OrgType.production.toString(), "Production", OrgType.sandbox.toString(), "Sandbox", OrgType.devorg.toString(), "Devorg");
	}
	
	private void syncModelToUI() {
		Utils.setText(txtName, conn.getName());
		setAuth(conn.isOAuth());
		Utils.setText(txtUsername, conn.getUsername());
		// The stored password is loaded into the masked field, so saving without touching it
		// passes the same text back to setPassword.
		Utils.setText(txtPassword, connService.getPassword(conn));
		// A null limit shows as empty text, and empty text is saved back as null, so having no
		// limit survives an edit.
		txtCount.setText(conn.getUsageLimit() == null ? "" : conn.getUsageLimit() + "");
		txtOrder.setText(String.valueOf(conn.getSortOrder()));
		cboVersion.setVersion(conn.getVersion());
		// Requires the config to carry an org type.
		cboOrgType.setText(conn.getOrgType().toString());
		btnReadOnly.setSelection(conn.isReadonly());
		btnConfirmDatagrid.setSelection(conn.isConfirmDatagridSaves());
		btnConfirmDataloads.setSelection(conn.isConfirmDataloads());
		btnCofirmDeployments.setSelection(conn.isConfirmDeployments());
	}

	private void setAuth(boolean oauth) {
		btnOauth.setSelection(oauth);
		btnPassword.setSelection(!oauth);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Buttons are created in the order Cancel, Test/Authorize, OK, none of them marked as the
		// default button.
		Button btnValidate = createButton(parent, VALIDATE_ID, "Test/Authorize", false);
		btnValidate.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {				
				testConnection();
			}
		});
		// Window.OK and IDialogConstants.OK_ID are both 0, so this button triggers okPressed.
		createButton(parent, OK, IDialogConstants.OK_LABEL, false);
	}
	
	protected void testConnection() {
		// Passing true skips only the blank-name check, so a connection can be tested before it
		// has a name.
		if (!validate(true))
			return;

		
		// The whole button bar is disabled while the test runs; both the success callback and the
		// failure callback enable it again.
		this.getButtonBar().setEnabled(false);
		boolean isOauth = btnOauth.getSelection();
		ConnectionTestingJob job = new ConnectionTestingJob(isOauth ? AuthType.oauth : AuthType.credentials,
				false, txtUsername.getText(), txtPassword.getText(), Dtils.firstNotNull(OrgType.valueOf(cboOrgType.getText()), OrgType.sandbox),
				cboVersion.getVersion(),
				(resp) -> {
					// Only an OAuth result is kept, because okPressedInternal reads tokens from
					// it.
					if(isOauth)
						oauthTestResponse = (OAuthInitResponse) resp;

					// The username reported by the login fills the Name and Username fields only
					// where they are blank.
					String username = null;
					if(resp instanceof OAuthInitResponse)
						username = ((OAuthInitResponse) resp).getLoginResponse().getUsername();
					else if (resp instanceof SfdcSession)
						username = ((SfdcSession) resp).getUsername();
					
					if(Dtils.isBlank(txtName.getText()))
						txtName.setText(username);
					if(Dtils.isBlank(txtUsername.getText()))
						txtUsername.setText(username);
							
					setMessage(Message.info("Connection testing successful"));
					this.getButtonBar().setEnabled(true);
				}, (ex) -> {
					this.getButtonBar().setEnabled(true);
					// A credentials rejection gets a hint about the security token; any other
					// failure shows its message in brackets.
					if (ex instanceof InvalidCredentialsException) {
						setErrorMessage("Could not login to Salesforce using the given username/password. Maybe try specifying the security token. "
								+ ex.getMessage());
					} else {						
						setErrorMessage("Exception while testing the connection. [" + ex.getMessage() + "]");
					}
				});
			// The job runs inside a progress dialog with an unknown total amount of work.
			Utils.runInProgressDialog("Logging In...", IProgressMonitor.UNKNOWN, job::run);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(709, 495);
	}

	@Override
	protected void okPressed() {
		// The dialog closes with OK only when okPressedInternal returns true. A false result keeps
		// it open, and an exception also keeps it open with its message shown.
		try {
			if (!okPressedInternal()) {
				return;
			}
			super.okPressed();
		} catch (Exception e) {
			setErrorMessage("Exception while saving the connection. [" + e.getMessage() + "]");
		}
	}

	protected boolean okPressedInternal() {
		if (!validate(false)) {
			return false;
		}

		// Adding builds the config only now, after validation; editing writes into the object
		// given to openForEdit.
		if (openMode == DialogMode.add) {
			conn = new ConnectionConfig();
		}
		
		if(btnOauth.getSelection()) {			
			conn.setAuthType(AuthType.oauth);
		} else {
			conn.setAuthType(AuthType.credentials);
		}
		
		
		// Check if name has changed and if it has, then rename the connection folder
		String oldName = conn.getName();
		String newName = txtName.getText();
		// The rename prompt appears only when there was an old name, which is the edit case, and
		// the name changed. Declining, or a failed rename, keeps the dialog open without saving.
		if (StringUtils.isNotBlank(oldName) && !newName.equals(oldName)) {
			if (!Utils.openQuestion("Rename connection?",
					Utils.format(
							"Are you sure you want to rename connection from [{0}] to [{1}]?\n\nAssociated connection folder will be renamed along with paths inside the files.",
							oldName, newName))) {
				return false;
			} else {
				// Rename the folder
				boolean success = ConnectionService.INSTANCE.renameConnection(conn, newName);
				if (!success) {
					return false;
				}
			}
		}

		// Set Name
		conn.setName(newName);

		conn.setUsername(txtUsername.getText());
		conn.setVersion(cboVersion.getVersion());
		conn.setReadonly(btnReadOnly.getSelection());
		conn.setConfirmDatagridSaves(btnConfirmDatagrid.getSelection());
		conn.setConfirmDataloads(btnConfirmDataloads.getSelection());
		conn.setConfirmDeployments(btnCofirmDeployments.getSelection());
		
		// The selector color is always written as hex, including a random color picked for a
		// connection that had none.
		conn.setColor(Utils.rgb2Hex(colorSelector.getColorValue()));
		// A blank sort order becomes "0" and so 0. Integer.MAX_VALUE is the fallback handed to
		// Dtils.getInt, and that value sorts after every other value in ascending order.
		conn.setSortOrder(Dtils.getInt(TypeUtils.toInteger(Dtils.firstNotBlank(txtOrder.getText(), "0")), Integer.MAX_VALUE));
		
		// Set Limit
		if(Dtils.isBlank(txtCount.getText()))
			conn.setUsageLimit(null);
		else
			conn.setUsageLimit(Dtils.getInt(TypeUtils.toInteger(txtCount.getText()), Integer.MAX_VALUE));
		
		// The password field's text is passed on whichever login method is selected.
		connService.setPassword(conn, txtPassword.getText());

		// If oauth test done, then set another session
		if (oauthTestResponse != null) {
			// Reached only after a successful OAuth test in this dialog; otherwise the stored
			// tokens and id URL are not touched here.
			OAuthStatusResponse oauthStatus = oauthTestResponse.getOauthStatus();
			connService.setAccessToken(conn, oauthStatus.getAccessToken());
			connService.setRefreshToken(conn, oauthStatus.getRefreshToken());
			conn.setIdUrl(oauthStatus.getIdUrl());
		}
		
		// valueOf throws for text that is not an OrgType name, and okPressed turns that into an
		// error message.
		conn.setOrgType(OrgType.valueOf(cboOrgType.getText()));
		// openMode, not whether conn was null before, decides between adding and updating.
		if (openMode == DialogMode.add) {
			connService.addConnection(conn);
		} else {
			connService.updateConnection(conn);
		}

		return true;
	}

	public int openForAdd() {
		return open(null, DialogMode.add);
	}

	public int openForEdit(ConnectionConfig details) {
		return open(details, DialogMode.edit);
	}

	/**
	 * Fields are set before super.open() because open() builds the dialog area, which reads them.
	 */
	private int open(ConnectionConfig conn, DialogMode openMode) {
		this.conn = conn;
		this.openMode = openMode;
		try {
			return super.open();
		} catch (Exception e) {
			// Any exception raised while opening reaches the caller as CANCEL.
			return CANCEL;
		}
	}

	/**
	 * Blank names pass here so that validate reports them as required. A name equal to the current
	 * one ignoring case also passes; for example, changing "Dev" to "DEV" skips the service check.
	 */
	private boolean isValidName() {
		String name = txtName.getText().trim();
		if (Dtils.isBlank(name)) {
			return true;
		}
		// If it is same as old name then return true
		if (conn != null && conn.getName() != null && conn.getName().equalsIgnoreCase(name)) {
			return true;
		}
		return connService.isValidName(conn, name, true, this);
	}

	private void setDefaultMessage() {
		setMessage("Enter the connection details and click 'Ok'", IMessageProvider.INFORMATION);
	}

	private boolean validate(boolean ignoreName) {
		// Clears the previous error first, so a run that passes leaves no old message behind.
		setErrorMessage(null);

		String name = txtName.getText().trim();

		if (!ignoreName && Dtils.isBlank(name)) {
			setErrorMessage("Name is requied field");
			return false;
		}

		if (!isValidName()) {
			return false;
		}

		// Credentials need both a username and a password; OAuth needs only an org type.
		if (btnPassword.getSelection()) {
			if (Dtils.isBlank(txtUsername.getText()) || Dtils.isBlank(txtPassword.getText())) {
				setErrorMessage("Username and password are required for Password authentication");
				return false;
			}
		} else {
			if(Dtils.isBlank(cboOrgType.getText())) {
				setErrorMessage("Org Type is required for OAuth authentication");
				return false;
			}
		}

		return true;
	}

	/**
	 * In add mode this stays null until okPressedInternal passes validation and creates the
	 * config.
	 */
	public ConnectionConfig getConnection() {
		return conn;
	}

}
