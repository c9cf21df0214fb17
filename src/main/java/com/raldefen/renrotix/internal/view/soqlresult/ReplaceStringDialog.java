/*
 * Asks for a search string and a replacement string in a small two-row form. okPressed checks both
 * fields and keeps the dialog open with a message when a check fails; otherwise it copies the
 * texts into fields before the dialog closes. Callers read them through the getters once the
 * dialog returns OK.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.utils.Utils;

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

public class ReplaceStringDialog extends RfeTitleAreaDialog {

    private Text txtSearch;
    private Text txtReplace;
    private String title;
    /**
     * Set only on an accepted OK; both stay null when the dialog is cancelled.
     */
    private String searchString;
    private String replaceString;

    public ReplaceStringDialog(Shell parentShell, String title) {
        super(parentShell, ReplaceStringDialog.class.getSimpleName(), true);
        this.title = title;
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(455, 156);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // A blank or null title falls back to the default prompt.
        setTitle(Dtils.firstNotBlank(title, "Enter Search and Replace string"));

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        RfeLabel searchLabel = new RfeLabel(container, "Search String", "Enter the string to be searched for");
        searchLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));

        txtSearch = new Text(container, SWT.BORDER);
        txtSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        RfeLabel replaceLabel = new RfeLabel(container, "Replace String", "Enter the string to be replaced with");
        replaceLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));

        txtReplace = new Text(container, SWT.BORDER);
        txtReplace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // A failed check returns before super.okPressed, so the dialog stays open. The replace
        // field is checked as well, so an empty replacement cannot be accepted.
        if (!Utils.validateNotBlank((TitleAreaDialog) this, txtSearch, "Please enter search string")) return;
        if (!Utils.validateNotBlank((TitleAreaDialog) this, txtReplace, "Please enter replace string")) return;

        // The texts are copied now because the Text widgets are disposed once the dialog closes.
        searchString = txtSearch.getText();
        replaceString = txtReplace.getText();

        super.okPressed();
    }

    public String getSearchString() {
        return searchString;
    }

    public String getReplaceString() {
        return replaceString;
    }
}
