/*
 * Title-area dialog that edits a PicklistEditModel as newline-separated text plus two check boxes,
 * one for sorting the values and one for making the first value the default. createDialogArea
 * builds the widgets and then init copies the model into them. okPressed copies them back into the
 * same model object. The constructor and setModel replace a null model with a new empty one, so
 * model is never null.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import java.util.Arrays;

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

public class PicklistEditDialog extends RfeTitleAreaDialog {
    private LongText values;
    private PicklistEditModel model;

    private Button chkSortValues;
    private Button chkPickFirstValue;

    public PicklistEditDialog(Shell parentShell, PicklistEditModel model) {
        super(parentShell, "PicklistEditDialog", true);

        // A null argument gives a new empty model, so init and okPressed can read the model
        // without a null check.
        this.model = Dtils.firstNotNull(model, new PicklistEditModel());
        this.setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Picklist Values");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label lblValues = new Label(container, SWT.NONE);
        lblValues.setText("Values");
        // An empty label fills the second column of the two-column grid, so the text area starts
        // on a new row.
        new Label(container, SWT.NONE);

        values = new LongText(container, true, false, false, true);
        // The text area spans both columns and takes all spare space, which leaves the two check
        // boxes on the row below.
        values.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));

        chkSortValues = new Button(container, SWT.CHECK);
        chkSortValues.setText("Sort Values");

        chkPickFirstValue = new Button(container, SWT.CHECK);
        chkPickFirstValue.setText("Set First Value as Default");

        // This must run after the widgets exist, because init writes straight into them.
        init();

        return area;
    }

    private void init() {
        // Each entry goes on its own line, so the entries A and B become "A\nB".
        values.setText(Dtils.join(model.getEntries(), "\n"));
        chkPickFirstValue.setSelection(model.isFirstDefault());
        chkSortValues.setSelection(model.isSortValues());
    }

    @Override
    protected void okPressed() {
        // The model changes only on OK, and Cancel leaves it untouched. The split drops trailing
        // empty lines. Empty text gives no entries.
        String text = values.getText();
        // Empty lines between values are kept as empty entries, so "A\n\nB" gives three entries:
        // "A", "", "B".
        this.model.setEntries(text.isEmpty() ? Arrays.<String>asList() : Arrays.asList(text.split("\n")));
        this.model.setFirstDefault(chkPickFirstValue.getSelection());
        this.model.setSortValues(chkSortValues.getSelection());

        super.okPressed();
    }

    public PicklistEditModel getModel() {
        return model;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }

    public void setModel(PicklistEditModel model) {
        this.model = Dtils.firstNotNull(model, new PicklistEditModel());
        // The title takes the model's display text, for example "Picklist Values - Click to Edit
        // (2 values)".
        updateTitle();
    }

    private void updateTitle() {
        setTitle("Picklist Values" + (Dtils.isBlank(model) ? "" : " - " + model));
    }
}
