/*
 * Dialog that edits the include and exclude type patterns of a debug log entry filter. The dialog
 * area lays out labels and text fields in a three-column grid, then copies the filter's current
 * values into the fields. Pressing OK copies the field texts back into the same filter object
 * before the dialog closes, while Cancel leaves the filter untouched. Callers read the result
 * through getFilter.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntriesFilter;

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

public class DebugLogEntriesFilterDialog extends RfeTitleAreaDialog {

    private Text txtTypeIncludes;
    private Text txtTypeExcludes;
    private Text txtHighlight1;
    private Text txtColor1;
    private Text txtColor2;
    private Text txtHighlight2;
    private DebugLogEntriesFilter filter;
    private Button cgkStandardHighlights;

    /**
     * Create the dialog.
     * @param parentShell
     */
    public DebugLogEntriesFilterDialog(Shell parentShell, DebugLogEntriesFilter filter) {
        super(parentShell, DebugLogEntriesFilterDialog.class.getSimpleName(), true);
        this.filter = filter;
    }

    /**
     * Create contents of the dialog.
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Set the filters to show/hide debug log entries as appropriate. These settings are persisted and will be applied automatically.");
        setTitle("Debug Log Entries Filter");
        Composite area = (Composite) super.createDialogArea(parent);
        
        Composite container = new Composite(area, SWT.NONE);
        // The labels go in the first column; each description and text field spans the other two.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        var lblIncludeTypes = new Label(container, SWT.NONE);
        // The include label spans two rows, so both its description and its text field sit beside
        // it.
        lblIncludeTypes.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2));
        lblIncludeTypes.setText("Include Types");
        
        var lblIncludeTypesDesc = new Label(container, SWT.WRAP);
        lblIncludeTypesDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
        lblIncludeTypesDesc.setText("Comma separated list of types patterns to include. Blank includes all.");
        
        txtTypeIncludes = new Text(container, SWT.BORDER);
        txtTypeIncludes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        var lblExcludeTypes = new Label(container, SWT.NONE);
        lblExcludeTypes.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblExcludeTypes.setText("Exclude Types");
        
        var lblExcludeTypesDesc = new Label(container, SWT.WRAP);
        lblExcludeTypesDesc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
        lblExcludeTypesDesc.setText("Comma separated list of type patterns to exclude. Blank excludes none.");
        
        // The exclude label spans only one row, so this empty label fills the first column and
        // lines the text field up under its description.
        new Label(container, SWT.NONE);
        txtTypeExcludes = new Text(container, SWT.BORDER);
        txtTypeExcludes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Runs after both text fields exist, because it writes into them.
        syncModelToUI();

        return area;
    }

    private void syncModelToUI() {
        // A null pattern is shown as an empty field.
        txtTypeIncludes.setText(Dtils.emptyIfNull(filter.getIncludeTypes()));
        txtTypeExcludes.setText(Dtils.emptyIfNull(filter.getExcludeTypes()));
    }

    private void syncUIToModel() {
        // Empty text is stored as null, the reverse of syncModelToUI.
        filter.setExcludeTypes(Dtils.nullIfEmpty(txtTypeExcludes.getText()));
        filter.setIncludeTypes(Dtils.nullIfEmpty(txtTypeIncludes.getText()));
    }

	@Override
	protected void okPressed() {
		// Has to run before super.okPressed, which closes the dialog and disposes the text fields
		// read here.
		syncUIToModel();
		super.okPressed();
	}

    /**
     * Returns the object passed to the constructor, changed in place only if OK was pressed.
     */
    public DebugLogEntriesFilter getFilter() {
        return filter;
    }

    /**
     * Create contents of the button bar.
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The last argument makes OK the default button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getRfeInitialSize() {
        return new Point(500, 400);
    }

}
