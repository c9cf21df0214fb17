/*
 * Shows a dialog that writes an upload manifest CSV. The user picks a folder, an Attachments or
 * Documents format, an optional parent or folder id and an optional extension filter. On OK,
 * validate must pass first. createManifestFile then walks the folder and its subfolders and builds
 * one CsvRecord per matching file, filling Name, ContentType, a relative Body path and the
 * optional id. It writes the records under the chosen header set to upload-files.csv inside that
 * folder and opens the file. Id and the document-only flag columns are left unset.
 */
package com.raldefen.renrotix.internal.fileuploadmanifest;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.editor.csveditor.CsvRecord;
import com.raldefen.renrotix.internal.editor.csveditor.CsvWriter;
import com.raldefen.renrotix.internal.utils.ContentUtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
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

@SuppressWarnings("deprecation")
public class GenerateFileUploadManifestFileDialog extends RfeTitleAreaDialog {

    private PathPicker pathPicker;
    private Button btnAttachments;
    private Button btnDocuments;
    /**
     * Holds the comma separated extension filter, which prepareExtns turns into a list of
     * lower-case extensions.
     */
    private Text txtExtns;
    /**
     * The same text box feeds the ParentId column for attachments and the FolderId column for
     * documents.
     */
    private Text txtParentId;

    public GenerateFileUploadManifestFileDialog(Shell parentShell) {
        super(parentShell, "GenerateFileUploadManifestFileDialog", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("File Upload Manifest Generator");

        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        // Three columns: a right-aligned label, then inputs that span the other two; only the two
        // radio buttons take one column each.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblFormat = new Label(container, SWT.NONE);
        lblFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFormat.setText("Format");

        btnAttachments = new Button(container, SWT.RADIO);
        // Attachments is selected by default; okPressed turns the selection into the format string
        // "attachments" or "documents".
        btnAttachments.setSelection(true);
        btnAttachments.setText("Attachments");

        btnDocuments = new Button(container, SWT.RADIO);
        btnDocuments.setText("Documents");

        Label lblBaseDir = new Label(container, SWT.NONE);
        lblBaseDir.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblBaseDir.setText("Attachments Folder");

        pathPicker = new PathPicker(container, new PathPickerOptions().setType(PathType.folder));
        pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label lblParentId = new Label(container, SWT.NONE);
        lblParentId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblParentId.setText("Parent Id/Folder Id");

        txtParentId = new Text(container, SWT.BORDER);
        txtParentId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label lblFileExtentions = new Label(container, SWT.NONE);
        lblFileExtentions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFileExtentions.setText("File Extentions");

        txtExtns = new Text(container, SWT.BORDER);
        txtExtns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // An empty label fills the label column so the help text lines up under the extension box.
        new Label(container, SWT.NONE);

        Label lblExtensionsHelp = new Label(container, SWT.NONE);
        lblExtensionsHelp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblExtensionsHelp.setText("Comma separated list of extensions. For ex., csv,pdf,png");

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // On a failed check validate has already set the error message, so returning here before
        // super.okPressed keeps the dialog open.
        if (!validate()) {
            return;
        }

        File file = createManifestFile(btnAttachments.getSelection() ? "attachments" : "documents", pathPicker.getPath(), txtExtns.getText());

        // The manifest is opened inside the application before the dialog closes.
        Utils.openFileInternally(file.getAbsolutePath());

        super.okPressed();
    }

    private File createManifestFile(String format, String dir, String extnsString) {
        List<String> fields = null;

        // The format is compared ignoring case, and any value other than "attachments" gets the
        // documents header set.
        boolean isAttachments = "attachments".equalsIgnoreCase(format);
        if (isAttachments) {
            fields = Dtils.listOf("Id", "Name", "ContentType", "Body", "ParentId");
        } else {
            fields = Dtils.listOf("Id", "Name", "ContentType", "Body", "FolderId", "IsPublic", "IsInternalUseOnly");
        }
        File file = new File(dir);

        // A blank id becomes null, so the id column stays empty for every record.
        String parentId = Dtils.nullIfEmpty(txtParentId.getText());
        // The lambda below needs an effectively final variable, and fields is assigned twice, so
        // it uses this copy.
        List<String> newFields = fields;
        List<String> extns = prepareExtns(extnsString);
        // An empty extension list keeps every file. The extension is taken from the lower-cased
        // file name, so "Report.PDF" matches "pdf". A file with no "." yields "" and is kept only when
        // the list is empty or contains "".
        List<CsvRecord> records = FileUtils.listFiles(file, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).stream()
                .filter(each -> !each.getName().startsWith(".") && (extns.isEmpty() || extns.contains(StringUtils.substringAfterLast(each.getName().toLowerCase(), ".")))).map(each -> {
                    // Each record is sized to the header count, and indexOf finds each column by
                    // header name; columns never set, such as Id, stay unset.
                    CsvRecord record = new CsvRecord(newFields.size());
                    record.setValue(newFields.indexOf("Name"), each.getName());
                    // The content type is looked up from the extension in its original case:
                    // "Report.PDF" passes "PDF".
                    record.setValue(newFields.indexOf("ContentType"), ContentUtils.getContentType(StringUtils.substringAfterLast(each.getName(), ".")));
                    // Body holds the file path as Dtils.relativize makes it relative to the chosen
                    // folder.
                    record.setValue(newFields.indexOf("Body"), Dtils.relativize(dir, each.getPath()));
                    if (Dtils.isNotBlank(parentId)) {
                        if (isAttachments) {
                            record.setValue(newFields.indexOf("ParentId"), parentId);
                        } else {
                            record.setValue(newFields.indexOf("FolderId"), parentId);
                        }
                    }
                    return record;
                }).collect(Collectors.toList());

        // The manifest is written into the scanned folder itself, under a fixed name.
        File manifestFile = new File(dir, "upload-files.csv");
        CsvWriter writer = new CsvWriter(manifestFile, fields);
        try {
            writer.write(records, null);
        } finally {
            writer.close();
        }
        return manifestFile;
    }

    /**
     * A blank input returns an empty list, which means no extension filtering at all.
     */
    private List<String> prepareExtns(String extnsString) {
        if (Dtils.isBlank(extnsString)) {
            return new ArrayList<>();
        }

        // normalized to match the lower-cased file extension
        return Arrays.asList(extnsString.split(",")).stream().map(each -> each.replace(".", "").trim().toLowerCase()).collect(Collectors.toList());
    }

    private boolean validate() {
        // Rejects a blank path and any path that is not an existing directory, then puts focus
        // back on the picker.
        if (Dtils.isBlank(pathPicker.getPath()) || !new File(pathPicker.getPath()).isDirectory()) {
            setErrorMessage("Please specify a valid directory");
            pathPicker.setFocus();
            return false;
        }

        return true;
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 300);
    }

}
