/*
 * Shows a support-request form with name, email, subject and message fields and three checkboxes
 * for error logs, a screenshot and a workspace file list. The name and email fields are prefilled
 * from saved contact settings, with the license holder's details as the fallback. On Submit the
 * fields are validated and the values and checkbox states are copied out, then the dialog closes.
 * A background job then adds license, environment and optional gzip-then-Base64 attachments, saves
 * the contact details, posts the request encrypted and reports the outcome on the UI thread.
 */
package com.raldefen.renrotix.internal.contactsupport;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.support.SupportRequest;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.RenrotixLicense;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.io.Files;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSupportDialog extends RfeTitleAreaDialog {
    /**
     * Limits, in characters, how much of each log file is sent (2097152 is 2 x 1024 x 1024);
     * readLogFile keeps only the tail of a longer file.
     */
    private static final int MAX_LOG_UPLOAD_SIZE = 2097152;
    private static final Logger logger = LoggerFactory
            .getLogger(ContactSupportDialog.class.getName());
    private Text txtEmail;
    private Text txtFirstName;
    private Text txtSubject;
    private LongText txtBody;

    private Button btnIncludeErrorLog;
    private Text txtLastName;
    private Button chkIncludeWorkspaceFiles;
    private Button btnIncludeScreenshot;

    public ContactSupportDialog(Shell parentShell) {
        super(parentShell, ContactSupportDialog.class.getSimpleName(), true);
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Please enter the details and click submit. Or you can also email us at support@vendor.example");
        setTitle("Contact Support");

        RenrotixLicense userLicense = LicenseService.INSTANCE.getLicense();

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        // The grid has four columns, for label, field, label and field, so the two name fields
        // share one row. Email, subject and message each span the three columns after their label.
        container.setLayout(new GridLayout(4, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblName = new Label(container, SWT.NONE);
        lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblName.setText("First Name");

        txtFirstName = new Text(container, SWT.BORDER);
        txtFirstName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The contact settings that okPressed saves after a submit are the first candidate here,
        // and the license holder's first name is the second.
        Utils.setText(txtFirstName, Dtils.firstNotNull(SettingsService.INSTANCE.getContactFirstName(), userLicense.getActivatedTo().firstName));

        Label lblLastName = new Label(container, SWT.NONE);
        lblLastName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLastName.setText("Last Name");

        txtLastName = new Text(container, SWT.BORDER);
        txtLastName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        Utils.setText(txtLastName, Dtils.firstNotNull(SettingsService.INSTANCE.getContactLastName(), userLicense.getActivatedTo().lastName));

        Label lblEmail = new Label(container, SWT.NONE);
        lblEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblEmail.setText("Email");

        txtEmail = new Text(container, SWT.BORDER);
        txtEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        Utils.setText(txtEmail, Dtils.firstNotNull(SettingsService.INSTANCE.getContactSupportEmail(), userLicense.getActivatedTo().email));

        Label lblSubject = new Label(container, SWT.NONE);
        lblSubject.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSubject.setText("Subject");

        txtSubject = new Text(container, SWT.BORDER);
        txtSubject.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

        Label lblMessage = new Label(container, SWT.NONE);
        lblMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblMessage.setText("Message");

        txtBody = new LongText(container, false, false, false);
        txtBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        txtBody.setFont(null);

        // An empty label fills the first column, so the options row lines up under the input
        // fields.
        new Label(container, SWT.NONE);

        Composite compOptions = new Composite(container, SWT.NONE);
        compOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
        // The five columns hold the checkboxes: the error-log box spans three of them and the
        // other two boxes take one each, so 3 + 1 + 1 = 5.
        GridLayout gl_compOptions = new GridLayout(5, false);
        gl_compOptions.marginHeight = 0;
        gl_compOptions.marginWidth = 0;
        compOptions.setLayout(gl_compOptions);

        btnIncludeErrorLog = new Button(compOptions, SWT.CHECK);
        btnIncludeErrorLog.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        btnIncludeErrorLog.setSelection(true);
        btnIncludeErrorLog.setText("Include Error Logs");

        btnIncludeScreenshot = new Button(compOptions, SWT.CHECK);
        btnIncludeScreenshot.setText("Include Screenshot");
        btnIncludeScreenshot.setSelection(true);

        chkIncludeWorkspaceFiles = new Button(compOptions, SWT.CHECK);
        chkIncludeWorkspaceFiles.setText("Include Workspace Files List");
        chkIncludeWorkspaceFiles.setSelection(true);

        // Focus goes to First Name when it is still empty; otherwise the user starts at Subject.
        if (Dtils.isBlank(txtFirstName.getText()))
            txtFirstName.setFocus();
        else
            txtSubject.setFocus();


        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The button keeps OK_ID, so Submit still goes through okPressed.
        Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        button.setText("Submit");

        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // When validation fails the dialog stays open, and checkNotBlank has already shown the
        // error and focused the blank field.
        if (!validate())
            return;

        SupportRequest req = new SupportRequest();
        req.setSubject(txtSubject.getText());
        req.setBody(txtBody.getText());
        req.setEmail(txtEmail.getText());
        req.setFirstName(txtFirstName.getText());
        req.setLastName(txtLastName.getText());

        // The checkbox states are read before super.okPressed closes the dialog and disposes its
        // widgets, because the job cannot read them later.
        boolean includeError = btnIncludeErrorLog.getSelection();
        boolean includeScreen = btnIncludeScreenshot.getSelection();
        boolean includeFiles = chkIncludeWorkspaceFiles.getSelection();

        // The dialog closes before any network work, so the upload happens after the dialog is
        // gone.
        super.okPressed();

        Utils.runInJob("Creating Support Request...", monitor -> {
            try {
                Dtils.sleepMs(500);
                createSupportRequest(req, includeError, includeScreen, includeFiles);

                // for usability, next time dialog opens retain these values
                SettingsService.INSTANCE.setContactSupportEmail(req.getEmail());
                SettingsService.INSTANCE.setContactFirstName(req.getFirstName());
                SettingsService.INSTANCE.setContactLastName(req.getLastName());

                // The contact settings are stored before the post, so they persist even if the
                // post throws.
                RestClient.INSTANCE.encryptedHttpPost(Urls.INSTANCE.getNewSupportRequestUrl(), req, null);

                // The job runs off the UI thread, so both messages are shown through
                // Utils.syncExec.
                Utils.syncExec(() -> Utils.showInfo("Support Ticket Created",
                        "Support request has been created. You will receive an update at " + req.getEmail()));
            } catch (Exception e) {
                e.printStackTrace();
                Utils.syncExec(() -> Utils.showError("Error Creating Support Request",
                        e.getMessage()));
            }
        });

    }

    /**
     * Fields are checked top to bottom and the first blank one stops validation. For example, an
     * empty Last Name and an empty Subject report only Last Name.
     */
    private boolean validate() {
        if (!checkNotBlank(txtFirstName, "Please enter First Name")) return false;
        if (!checkNotBlank(txtLastName, "Please enter Last Name")) return false;
        if (!checkNotBlank(txtEmail, "Please enter Email")) return false;
        if (!checkNotBlank(txtSubject, "Please enter Subject")) return false;
        if (!checkNotBlank(txtBody, "Please enter Message")) return false;
        return true;
    }

    /**
     * The Text overload handles single-line fields; LongText gets its own overload, used for the
     * message body.
     */
    public boolean checkNotBlank(Text text, String msg) {
        if (Dtils.isBlank(text.getText())) {
            text.setFocus();
            setErrorMessage(msg);
            return false;
        }
        return true;
    }

    public boolean checkNotBlank(LongText text, String msg) {
        if (Dtils.isBlank(text.getText())) {
            text.setFocus();
            setErrorMessage(msg);
            return false;
        }
        return true;
    }


    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 450);
    }

    /**
     * Fills the given request in place and returns that same object. Each optional part is
     * attached only when its checkbox was ticked.
     */
    private SupportRequest createSupportRequest(SupportRequest req, boolean includeErrorLog, boolean includeScreenshot, boolean includeWorkspaceFiles) {
        req.setInstallationId(LicenseService.INSTANCE.getInstallationId());
        req.setLicenseKey(LicenseService.INSTANCE.getLicenseKey());
        req.setEnvironment(RuntimeInfo.INSTANCE.toString());
        req.setVersion(LicenseService.INSTANCE.getProductEditionName() + " " + ReleaseInfo.VERSION_STRING);

        // readLog returns null when a log cannot be read, so either log field may end up null.
        if (includeErrorLog) {
            req.setEclipseLog(readLog(WorkspaceManager.INSTANCE.getEclipseLogPath()));
            req.setRenrotixLog(readLog(WorkspaceManager.INSTANCE.getRenrotixLogPath()));
        }

        if (includeWorkspaceFiles) {
            try {
                // When building the file tree fails, the stack trace is stored with
                // setRealforceLog instead, so the failure is still sent with the request.
                req.setWorkspaceFilesTree(compress(Utils.getWorkspaceFileTree()));
            } catch (Exception e) {
                logger.error("Exception while getting the workspace files tree " + e.toString(), e);
                req.setRealforceLog(Throwables.getStackTraceAsString(e));
            }
        }

        if (includeScreenshot) {
            try {
                // The screenshot is taken inside Utils.syncExec, on the UI thread. compress
                // returns null on failure, which leaves the screenshot field null.
                Utils.syncExec(() -> req.setScreenshot(compress(Utils.takeScreenshot())));
            } catch (Exception e) {
                logger.error("Exception while getting the workspace files tree " + e.toString(), e);
            }
        }

        return req;
    }

    /**
     * Resolves path against the workspace directory, then gzips the log text and Base64-encodes
     * it. A missing file becomes a short notice string, and any exception gives null.
     */
    private String readLog(String path) {
        try {
            File file = new File(Utils.getWorkspacePath(), path);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(bo);
            GZIPOutputStream gzip = new GZIPOutputStream(b64os);

            gzip.write(readLogFile(file).getBytes("UTF-8"));
            // Closing gzip first writes the gzip trailer into the Base64 stream. The Base64 stream
            // must then be closed before bo is read, so that its last partial group and padding
            // are emitted.
            gzip.close();
            b64os.close();

            // Base64 output is ASCII only, so decoding the bytes as UTF-8 keeps them unchanged.
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Utils.logException(e);
            return null;
        }
    }

    private String compress(String content) {
        return compress(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the same gzip-then-Base64 pipeline and close order as readLog, and returns null after
     * logging any failure.
     */
    private String compress(byte[] bytes) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(bo);
            GZIPOutputStream gzip = new GZIPOutputStream(b64os);

            gzip.write(bytes);
            gzip.close();
            b64os.close();

            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Utils.logException(e);
            return null;
        }
    }

    /**
     * Gives back a notice string instead of throwing when the file is absent. Only read errors
     * from an existing file propagate to readLog.
     */
    private String readLogFile(File file) throws IOException {
        if (!file.exists())
            return "Log file " + file + " doesn't exists";

        String contents = Files.toString(file, StandardCharsets.UTF_8);
        // Keeps only the last MAX_LOG_UPLOAD_SIZE characters. For example, a log of 3,000,000
        // characters is cut at index 902848, which drops the oldest part.
        if (contents.length() > MAX_LOG_UPLOAD_SIZE)
            return contents.substring(contents.length() - MAX_LOG_UPLOAD_SIZE);
        else
            return contents;
    }

}
