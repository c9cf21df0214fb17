/*
 * Dialog that adds or edits one ConnectionConfig. openForAdd and openForEdit store the model and
 * the mode before super.open builds the widgets in createDialogArea, and in edit mode
 * syncModelToUI fills those widgets from the model. Test/Authorize runs a ConnectionTestingJob
 * with the current field values inside a progress dialog. A successful test keeps any OAuth
 * response and fills in a blank name or username. OK runs validate, copies the widgets back into
 * the model (asking first if the name changed), stores the password and any OAuth tokens through
 * ConnectionService, and then adds or updates the connection. The Test path skips only the
 * blank-name check.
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
   * Button id for Test/Authorize; its clicks go to the listener added in
   * createButtonsForButtonBar.
   */
  private static int VALIDATE_ID = 1001;
  private ConnectionService connService = ConnectionService.INSTANCE;
  private Text txtName;
  private Text txtUsername;
  /**
   * Stays null in add mode until okPressedInternal creates it; in edit mode it is the object
   * passed to openForEdit, and its setters are called on that same object.
   */
  private ConnectionConfig conn = null;
  private DialogMode openMode = DialogMode.add;
  private ApiVersionComboBox cboVersion;
  private KeyValueCombo cboOrgType;
  private Button btnReadOnly;
  private ColorSelector colorSelector;
  private Text txtPassword;
  private Button btnPassword;
  private Button btnOauth;
  /**
   * Set only by a successful OAuth test; okPressedInternal copies its tokens and id URL into the
   * connection.
   */
  private OAuthInitResponse oauthTestResponse;
  private Text txtCount;
  private Button btnConfirmDatagrid;
  private Button btnConfirmDataloads;
  private Button btnConfirmDeployments;
  private Text txtOrder;

  public ConnectionEditorDialog(Shell parentShell) {
    super(parentShell, "ConnectionEditorDialog", true);
    setHelpAvailable(false);
  }

  /**
   * Create contents of the dialog.
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    setMessage(
        "Password needs to be entered with token if your org is configured that way. Passwords are securely saved with your master password.");

    Composite composite = (Composite) super.createDialogArea(parent);

    Composite container = new Composite(composite, SWT.NONE);
    GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    gd_container.widthHint = 500;
    container.setLayoutData(gd_container);
    container.setLayout(new GridLayout(2, false));

    Label lblName = new Label(container, SWT.NONE);
    lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblName.setText("Name");

    txtName = new Text(container, SWT.BORDER);
    // The result is discarded here, so any feedback while typing comes from
    // connService.isValidName, which receives this dialog.
    txtName.addModifyListener(e -> isValidName());
    txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Group grpAuthentication = new RfeGroup(container, SWT.NONE);
    grpAuthentication.setText("Authentication");
    grpAuthentication.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    grpAuthentication.setLayout(new GridLayout(2, false));

    btnOauth = new Button(grpAuthentication, SWT.RADIO);
    btnOauth.setText("OAuth");
    btnOauth.addSelectionListener(Utils.newSelectionListener(e -> setAuth(true)));

    // Empty labels fill the second column of the two-column grid, so each radio button sits on its
    // own row.
    new Label(grpAuthentication, SWT.NONE);

    btnPassword = new Button(grpAuthentication, SWT.RADIO);
    btnPassword.setSelection(true);
    btnPassword.setText("Credentials");
    btnPassword.addSelectionListener(Utils.newSelectionListener(e -> setAuth(false)));

    new Label(grpAuthentication, SWT.NONE);

    Composite compCredentials = new Composite(grpAuthentication, SWT.NONE);
    compCredentials.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    compCredentials.setLayout(new GridLayout(3, false));

    Label lblIndent = new Label(compCredentials, SWT.NONE);
    lblIndent.setText("        ");
    Label lblUserName = new Label(compCredentials, SWT.NONE);
    lblUserName.setText("Username");

    txtUsername = new Text(compCredentials, SWT.BORDER);
    txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    txtUsername.addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusLost(FocusEvent e) {
            // The username is copied into the name only while the name is empty, so a name typed
            // first is never overwritten.
            if (StringUtils.isEmpty(txtName.getText())) {
              txtName.setText(txtUsername.getText());
            }
          }
        });
    new Label(compCredentials, SWT.NONE);

    Label lblPassword = new Label(compCredentials, SWT.NONE);
    lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblPassword.setText("Password");

    ControlDecoration controlDecoration = new ControlDecoration(lblPassword, SWT.TOP | SWT.LEFT);
    controlDecoration.setDescriptionText(
        "While editing, if you do not enter password, old password will be retained");

    txtPassword = new Text(compCredentials, SWT.BORDER | SWT.PASSWORD);
    txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // Defaults to the sandbox key; the labels come from getOrgTypes.
    cboOrgType = new KeyValueCombo(grpAuthentication, getOrgTypes(), OrgType.sandbox.toString());

    new Label(grpAuthentication, SWT.NONE);

    Group compGroup = new RfeGroup(container, SWT.NONE);
    compGroup.setText("Settings");

    Composite compSettings = new RfeMarginComposite(compGroup);

    Composite compTop = new RfeFillingComposite(compSettings, SWT.NONE, 4);

    btnReadOnly = new Button(compTop, SWT.CHECK);
    btnReadOnly.setText("Read Only");
    btnReadOnly.setToolTipText(
        "If checked, Renrotix will save any changes in this org, including data or metadata.");

    btnConfirmDatagrid = new Button(compTop, SWT.CHECK);
    btnConfirmDatagrid.setText("Confirm Save in Datagrids");
    btnConfirmDatagrid.setToolTipText(
        "If checked, Renrotix will prompt for confirmation before saving changes in the Datagrids");

    btnConfirmDataloads = new Button(compTop, SWT.CHECK);
    btnConfirmDataloads.setText("Confirm DML/Dataloads");
    btnConfirmDataloads.setToolTipText(
        "If checked, Renrotix will prompt for confirmation before executing any Dataloads/DMLs that changes data");

    btnConfirmDeployments = new Button(compTop, SWT.CHECK);
    btnConfirmDeployments.setText("Confirm Metadata Deployments");
    btnConfirmDeployments.setToolTipText(
        "If checked, Renrotix will prompt for confirmation before executing any Metadata Deployments");

    Composite compBottom = new RfeFillingComposite(compSettings, SWT.NONE, 6);
    compBottom.setBackground(compSettings.getBackground());

    new RfeLabel(compBottom, "Version", "The version of Api to use. Unless you have a reason to set to something, leave it as Latest. Current Latest version is 65.0", false, true);
    cboVersion = new ApiVersionComboBox(compBottom, SWT.NONE);

    new RfeLabel(compBottom, "Color", "Set the color of the Connection", false, true);
    colorSelector = new ColorSelector(compBottom);
    // conn is assigned in open before the widgets are built, so edit mode uses the stored hex
    // colour. A value that fails to parse leaves the selector's current colour, and a null conn or
    // a null colour gets a random colour.
    if (conn != null && conn.getColor() != null) {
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

    // The edit-mode title reads conn.getName(), which needs conn to be non-null whenever the mode
    // is edit.
    setTitle(
        openMode == DialogMode.add
            ? "Add New Connection"
            : "Edit Connection '" + conn.getName() + "'");

    setDefaultMessage();
    txtName.setFocus();

    // Runs last, after every widget it writes to has been created.
    if (openMode == DialogMode.edit) syncModelToUI();

    return composite;
  }

  /**
   * The keys are the OrgType constants' toString values, the same form syncModelToUI passes to
   * cboOrgType.setText and that OrgType.valueOf later parses back.
   */
  private Map<String, String> getOrgTypes() {
    return Dtils.mapOf(
        OrgType.production.toString(),
        "Production",
        OrgType.sandbox.toString(),
        "Sandbox",
        OrgType.devorg.toString(),
        "Devorg");
  }

  /**
   * A null usage limit is shown as an empty field, which okPressedInternal turns back into null.
   * The password shown is the one ConnectionService has stored.
   */
  private void syncModelToUI() {
    Utils.setText(txtName, conn.getName());
    setAuth(conn.isOAuth());
    Utils.setText(txtUsername, conn.getUsername());
    Utils.setText(txtPassword, ConnectionService.INSTANCE.getPassword(conn));
    txtCount.setText(conn.getUsageLimit() == null ? "" : conn.getUsageLimit() + "");
    txtOrder.setText(conn.getSortOrder() + "");
    cboVersion.setVersion(conn.getVersion());
    cboOrgType.setText(conn.getOrgType().toString());
    btnReadOnly.setSelection(conn.isReadonly());
    btnConfirmDatagrid.setSelection(conn.isConfirmDatagridSaves());
    btnConfirmDataloads.setSelection(conn.isConfirmDataloads());
    btnConfirmDeployments.setSelection(conn.isConfirmDeployments());
  }

  private void setAuth(boolean oauth) {
    btnOauth.setSelection(oauth);
    btnPassword.setSelection(!oauth);
  }

  /** Create contents of the button bar. */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The buttons are laid out as Cancel, Test/Authorize, OK, and the false arguments make none of
    // them the default button.
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    Button btnValidate = createButton(parent, VALIDATE_ID, "Test/Authorize", false);

    btnValidate.addSelectionListener(
        new RfeSelectionAdapter() {
          @Override
          public void rfeWidgetSelected(SelectionEvent e) {
            testConnection();
          }
        });

    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
  }

  protected void testConnection() {
    // validate(true) skips only the blank-name check; name validity and the
    // authentication-specific checks still apply.
    if (!validate(true)) return;

    // The button bar stays disabled while the job runs, and both callbacks below enable it again.
    getButtonBar().setEnabled(false);

    boolean isOauth = btnOauth.getSelection();

    ConnectionTestingJob job =
        new ConnectionTestingJob(
            isOauth ? AuthType.oauth : AuthType.credentials,
            false,
            txtUsername.getText(),
            txtPassword.getText(),
            Dtils.firstNotNull(OrgType.valueOf(cboOrgType.getText()), OrgType.sandbox),
            cboVersion.getVersion(),
            resp -> {
              if (isOauth) {
                oauthTestResponse = (OAuthInitResponse) resp;
                // In edit mode the new tokens are written and the connection is updated at once,
                // so they persist even if the dialog is then cancelled. In add mode they wait in
                // oauthTestResponse for OK.
                if (conn != null) {
                  OAuthStatusResponse oauthStatus = oauthTestResponse.getOauthStatus();
                  connService.setAccessToken(conn, oauthStatus.getAccessToken());
                  connService.setRefreshToken(conn, oauthStatus.getRefreshToken());
                  conn.setIdUrl(oauthStatus.getIdUrl());
                  connService.updateConnection(conn);
                }
              }

              // The username comes from whichever response type came back and stays null for any
              // other type.
              String username = null;
              if (resp instanceof OAuthInitResponse)
                username = ((OAuthInitResponse) resp).getLoginResponse().getUsername();
              else if (resp instanceof SfdcSession)
                username = ((SfdcSession) resp).getUsername();

              // Only blank fields are filled, so values the user already typed are kept.
              if (Dtils.isBlank(txtName.getText())) txtName.setText(username);
              if (Dtils.isBlank(txtUsername.getText())) txtUsername.setText(username);

              setMessage(Message.info("Connection testing successful"));
              getButtonBar().setEnabled(true);
            },
            ex -> {
              getButtonBar().setEnabled(true);
              // Credential failures get a hint about the security token; every other exception
              // shows its message in brackets.
              if (ex instanceof InvalidCredentialsException)
                setErrorMessage(
                    "Could not login to Salesforce using the given username/password. Maybe try specifying the security token. "
                        + ex.getMessage());
              else setErrorMessage("Exception while testing the connection. [" + ex.getMessage() + "]");
            });

    // The total work is unknown, so the progress is shown as indeterminate.
    Utils.runInProgressDialog("Logging In...", IProgressMonitor.UNKNOWN, job::run);
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(709, 495);
  }

  @Override
  protected void okPressed() {
    try {
      // The dialog closes only when okPressedInternal returns true. Any exception leaves it open
      // and shows the exception's message as an error.
      if (!okPressedInternal()) return;
      super.okPressed();
    } catch (Exception ex) {
      setErrorMessage("Exception while saving the connection. [" + ex.getMessage() + "]");
    }
  }

  protected boolean okPressedInternal() {
    if (!validate(false)) return false;

    // A fresh model is created only here, so in add mode getConnection returns null until a save
    // succeeds.
    if (openMode == DialogMode.add) conn = new ConnectionConfig();

    if (btnOauth.getSelection()) conn.setAuthType(AuthType.oauth);
    else conn.setAuthType(AuthType.credentials);

    String oldName = conn.getName();
    String newName = txtName.getText();

    // The comparison is case-sensitive, while isValidName ignores case. Renaming "Dev" to "dev"
    // therefore passes validation but still asks for confirmation. Declining the question, or a
    // failed rename, returns false and keeps the dialog open.
    if (StringUtils.isNotBlank(oldName) && !newName.equals(oldName)) {
      if (!Utils.openQuestion("Rename connection?",
          Utils.format("Are you sure you want to rename connection from [{0}] to [{1}]?\n\nAssociated connection folder will be renamed along with paths inside the files.",
              oldName, newName)))
        return false;

      if (!ConnectionService.INSTANCE.renameConnection(conn, newName)) return false;
    }

    conn.setName(newName);
    conn.setUsername(txtUsername.getText());
    conn.setVersion(cboVersion.getVersion());
    conn.setReadonly(btnReadOnly.getSelection());
    conn.setConfirmDatagridSaves(btnConfirmDatagrid.getSelection());
    conn.setConfirmDataloads(btnConfirmDataloads.getSelection());
    conn.setConfirmDeployments(btnConfirmDeployments.getSelection());
    conn.setColor(Utils.rgb2Hex(colorSelector.getColorValue()));
    // A blank sort order is read as "0" and saved as 0.
    conn.setSortOrder(
        Dtils.getInt(
            TypeUtils.toInteger(
                Dtils.firstNotBlank(txtOrder.getText(), "0")), Integer.MAX_VALUE));

    // A blank limit is stored as null, which syncModelToUI shows again as an empty field.
    if (Dtils.isBlank(txtCount.getText())) conn.setUsageLimit(null);
    else conn.setUsageLimit(
        Dtils.getInt(
            TypeUtils.toInteger(
                txtCount.getText()), Integer.MAX_VALUE));

    // The password text is stored on every save, whichever authentication type is selected.
    ConnectionService.INSTANCE.setPassword(conn, txtPassword.getText());
    // The tokens come from the last successful OAuth test in this dialog. Without such a test, the
    // stored tokens are not touched here.
    if (oauthTestResponse != null) {
      OAuthStatusResponse oauthStatus = oauthTestResponse.getOauthStatus();
      ConnectionService.INSTANCE.setAccessToken(conn, oauthStatus.getAccessToken());
      ConnectionService.INSTANCE.setRefreshToken(conn, oauthStatus.getRefreshToken());
      conn.setIdUrl(oauthStatus.getIdUrl());
    }

    // OrgType.valueOf throws for text that matches no constant, and okPressed catches that and
    // shows it as an error. By then the earlier setters and setPassword have already run.
    conn.setOrgType(OrgType.valueOf(cboOrgType.getText()));

    if (openMode == DialogMode.add) connService.addConnection(conn);
    else connService.updateConnection(conn);

    return true;
  }

  public int openForAdd() {
    return open(null, DialogMode.add);
  }

  public int openForEdit(ConnectionConfig details) {
    return open(details, DialogMode.edit);
  }

  /**
   * The model and the mode must be set before super.open, because createDialogArea reads both. Any
   * exception while opening is reported as CANCEL.
   */
  private int open(ConnectionConfig conn, DialogMode openMode) {
    this.conn = conn;
    this.openMode = openMode;
    try {
      return super.open();
    } catch (Exception e) {
      return CANCEL;
    }
  }

  /**
   * A blank name passes here because validate handles the blank case itself. An unchanged name
   * passes without asking the service, compared trimmed and ignoring case, so editing "Prod" and
   * typing " prod " is accepted. Any other name goes to connService.isValidName.
   */
  private boolean isValidName() {
    String name = txtName.getText().trim();

    if (Dtils.isBlank(name)) return true;

    if (conn != null && conn.getName() != null && conn.getName().equalsIgnoreCase(name)) return true;

    return connService.isValidName(conn, name, true, this);
  }

  private void setDefaultMessage() {
    setMessage("Enter the connection details and click 'Ok'", IMessageProvider.INFORMATION);
  }

  /**
   * The stale error is cleared first. The checks then run in order: blank name (unless
   * ignoreName), name validity, then both username and password for credentials, or an org type
   * for OAuth. The first failure stops the checks.
   */
  private boolean validate(boolean ignoreName) {
    setErrorMessage(null);

    String name = txtName.getText().trim();

    if (!ignoreName && Dtils.isBlank(name)) {
      setErrorMessage("Name is requied field");
      return false;
    }

    if (!isValidName()) return false;

    if (btnPassword.getSelection()) {
      if (Dtils.isBlank(txtUsername.getText()) || Dtils.isBlank(txtPassword.getText())) {
        setErrorMessage("Username and password are required for Password authentication");
        return false;
      }
    } else if (Dtils.isBlank(cboOrgType.getText())) {
      setErrorMessage("Org Type is required for OAuth authentication");
      return false;
    }

    return true;
  }

  /**
   * After a successful OK this is the saved model; after a cancelled add it is still null.
   */
  public ConnectionConfig getConnection() {
    return conn;
  }
}
