/*
 * Edits a Google-type DataAccount in a dialog where the user enters a display name and then runs
 * an OAuth authorization. The shared RenrotixGauthService stores that authorization under the
 * account's id. The dialog reads the authorized user back from the service to show its name and
 * email, and a successful authorize copies that email into the account's username. OK requires
 * both a name and a username, then writes the name and the google type into the account, which
 * getDataSource returns.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.OauthUser;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataAccountType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.utils.Utils;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleAccountDialog extends RfeTitleAreaDialog {

	private static final Logger logger = LoggerFactory.getLogger(GoogleAccountDialog.class.getName());

	/**
	 * Shared singleton that holds the authorization state, looked up by the DataAccount id rather
	 * than kept in this dialog.
	 */
	private RenrotixGauthService gauthService = RenrotixGauthService.instance;

	private Text text;
	/**
	 * The account being edited; it is non-null after construction and is the same instance
	 * getDataSource returns.
	 */
	private DataAccount ds;
	private CLabel txtName;
	private CLabel txtEmail;
	/**
	 * Last user info read from the service; it is null when no stored authorization yields a user.
	 */
	private OauthUser userInfo;
	private Group grpAuthorizedUser;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public GoogleAccountDialog(Shell parentShell, DataAccount ds) {
		super(parentShell, GoogleAccountDialog.class.getSimpleName(), true);
		// A null argument is replaced by a new DataAccount, so later calls on ds need no null
		// checks.
		this.ds = Dtils.firstNotNull(ds, new DataAccount());
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Specify Google Account details. You can use authorize and reauthorize to confirm the Data Account validity");
		setTitle("Google Account");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "Name", "Any descriptive name for this Data Account");

		text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Two empty labels fill grid cells as spacers before the group, which spans both columns.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		grpAuthorizedUser = new Group(container, SWT.NONE);
		grpAuthorizedUser.setText("Authorized User");
		grpAuthorizedUser.setLayout(new GridLayout(2, false));
		grpAuthorizedUser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Label lblName = new Label(grpAuthorizedUser, SWT.NONE);
		lblName.setText("Name");

		txtName = new CLabel(grpAuthorizedUser, SWT.NONE);
		txtName.setText("");

		Label lblEmail = new Label(grpAuthorizedUser, SWT.NONE);
		lblEmail.setText("Email");

		txtEmail = new CLabel(grpAuthorizedUser, SWT.NONE);
		txtEmail.setText("");

		// Runs only after every control exists, because syncing writes into text, txtName and
		// txtEmail.
		syncModelToUI();
		return area;
	}

	private void syncModelToUI() {
		text.setText(Dtils.emptyIfNull(ds.getName()));
		syncAuthorizedUser();
	}

	/**
	 * Asks the service for the user stored under the account id and shows that user's email and
	 * name, or blanks both when there is none. A blank name field defaults to the email. Any
	 * failure is only logged, and the labels keep their previous text.
	 */
	private void syncAuthorizedUser() {
		try {
			userInfo = gauthService.getUserInfo(ds.getId());

			if (userInfo != null) {
				txtEmail.setText(Dtils.emptyIfNull(userInfo.getEmail()));
				txtName.setText(Dtils.emptyIfNull(userInfo.getName()));

				if (Dtils.isBlank(text.getText())) {
					text.setText(userInfo.getEmail());
				}
			} else {
				txtEmail.setText("");
				txtName.setText("");
			}
			// Re-lays out the group so the labels resize to fit their new text.
			grpAuthorizedUser.layout();
		} catch (Exception e) {
			logger.warn("Error while getting user info which we will ignore for now " + e.getMessage());
		}

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Ids 999 and 998 are handled in buttonPressed, which does not pass them to the base
		// class, so they never close the dialog.
		createButton(parent, 999, "Authorize", false);
		createButton(parent, 998, "Re-authorize", false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == 999) {
			authorize(false);
		} else if (buttonId == 998) {
			authorize(true);
		} else {
			// OK and Cancel go to the base class, which reaches okPressed or closes the dialog.
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Without force, an existing authorization is reused if the service can still return its user.
	 * A failed lookup clears the stored credentials and falls through to a fresh OAuth flow, and a
	 * null user also falls through. With force, the credentials are cleared first. Returns true
	 * only when a user can be read back at the end.
	 */
	private boolean authorize(boolean force) {
		if (!force) {
			OauthUser userInfo = null;

			try {
				userInfo = gauthService.getUserInfo(ds.getId());

				if (userInfo != null) {
					Utils.showInfo("Authorized Successfully",
							"Google Account [" + userInfo.getEmail() + "] is authorized successfully!");
					return true;
				}
			} catch (Exception e) {
				// Do nothing we will re authorize
				e.printStackTrace();

				// Clear the existing creds
				gauthService.clearCredentials(ds.getId());
			}
		} else {
			gauthService.clearCredentials(ds.getId());
		}

		// These values are shared between the polling loop and the job thread; atomics make the
		// job's writes visible to the loop.
		AtomicBoolean jobDone = new AtomicBoolean();
		AtomicReference<Credential> creds = new AtomicReference<>();
		AtomicReference<LocalServerReceiver> localServer = new AtomicReference<>();

		Utils.runInProgressDialog("Authorizing Google Account (Please navigate to browser and grant access)...", IProgressMonitor.UNKNOWN,
				monitor -> {
					Job job = Utils.runInJob("Google Account Authorizer", jobMonitor -> {
						try {
							// The receiver is published before oauthInit runs, so a cancel or
							// timeout in the loop can stop it while the job waits.
							localServer.set(new LocalServerReceiver());

							Credential newCreds = gauthService.oauthInit(ds.getId(), localServer.get());

							creds.set(newCreds);
						} finally {
							// Set in finally so the polling loop also ends when oauthInit throws.
							jobDone.set(true);
						}
					});

					// 300 s in milliseconds, with the loop sleeping 3 s per pass. For example,
					// after 9000 ms the subtask reads "9 secs", since the division by 1000
					// truncates.
					final int TIMEOUT = 300 * 1000;

					long startTime = System.currentTimeMillis();

					while (!jobDone.get()) {
						if (monitor.isCanceled()) {
							job.cancel();
							try {
								if (localServer.get() != null) {
									localServer.get().stop();
								}
							} catch (IOException ex) {
								// Do nothing
							}
							break;
						}

						long elapsed = System.currentTimeMillis() - startTime;

						if (elapsed <= TIMEOUT) {
							monitor.subTask("Still waiting for User to authorize the request (" + elapsed / 1000
									+ " secs)...");
							Dtils.sleepMs(3000);
						} else {

							try {
								localServer.get().stop();
							} catch (IOException ex) {
								// Do nothing
							}

							job.cancel();
							break;
						}
					}

				});

		try {
			// Success is judged by reading the user back from the service, not by the returned
			// credential.
			this.userInfo = gauthService.getUserInfo(ds.getId());

			if (this.userInfo != null) {
				Utils.showInfo("Authorized Successfully",
						"Google Account [" + userInfo.getEmail() + "] is authorized successfully!");

				// Records the authorized user on the account; the email set as username is what
				// okPressed checks.
				ds.setDetails("Name: " + Dtils.emptyIfNull(userInfo.getName()));
				ds.setUsername(userInfo.getEmail());
				syncAuthorizedUser();
			} else {
				// Routed by the catch below into the same error dialog that a timeout or a cancel
				// produces.
				throw new BusinessException("Could not successfully authorize!");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showError("Authorization Error",
					"Either authorization is timed out or user cancelled the Authorization request.");
			return false;
		}
	}

	@Override
	protected void okPressed() {
		if (Dtils.isBlank(text.getText())) {
			setErrorMessage("Please enter Google Account Name");
			text.setFocus();
			return;
		}

		// The username is present only if authorize succeeded in this dialog or the passed account
		// already had one.
		if (Dtils.isBlank(ds.getUsername())) {
			setErrorMessage("Google Account is not authorized. " + "Please clieck Authorize button to authorize the account");
			return;
		}

		// The name and type are written only after both checks pass, so a rejected OK leaves the
		// account unchanged.
		ds.setName(text.getText());
		ds.setType(DataAccountType.google);
		super.okPressed();
	}

	public DataAccount getDataSource() {
		return ds;
	}
}
