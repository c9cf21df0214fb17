/*
 * Lets the user pick one metadata type and type component full names, then passes them to the
 * consumer as a single-entry map from the selected type label to the list of names. The Add button
 * delivers the names and keeps the dialog open for further types. Add and Close delivers the same
 * way and closes only when the names box is non-blank. Cancel delivers nothing.
 */
package com.raldefen.renrotix.internal.packagexmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PackageXmlEditorAddComponentsManuallyDialog extends RfeTitleAreaDialog {
    private LongText txtNames;
    private Combo cboType;
    /**
     * Called once per successful Add or Add and Close, so it can receive several maps during one
     * dialog session.
     */
    private Consumer<Map<String, List<String>>> componentsConsumer;

    public PackageXmlEditorAddComponentsManuallyDialog(Shell parentShell,
            Consumer<Map<String, List<String>>> componentsConsumer) {
        super(parentShell, PackageXmlEditorAddComponentsManuallyDialog.class.getSimpleName(), true);

        this.componentsConsumer = componentsConsumer;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Add Components to Package");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblType = new Label(container, SWT.NONE);
        lblType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblType.setText("Type");

        cboType = new Combo(container, SWT.READ_ONLY);
        cboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblFullNames = new Label(container, SWT.NONE);
        lblFullNames.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblFullNames.setText("Full Names");

        Label lblEnterComponentFull = new Label(container, SWT.NONE);
        lblEnterComponentFull.setText("Enter Component Full Names, one per line");

        new Label(container, SWT.NONE); // Spacer

        // Lands in the second column next to the spacer, under the hint label.
        txtNames = new LongText(container);

        // The combo lists only non-deprecated types, and the first sorted item is preselected;
        // this needs at least one such type, since getItems()[0] throws on an empty array.
        cboType.setItems(getMetadataTypesArray());
        cboType.setText(cboType.getItems()[0]);

        return area;
    }

    private String[] getMetadataTypesArray() {
        // Sorting happens after mapping, so the order is that of the display strings, suffix
        // included.
        return Arrays.asList(MetadataType.values()).stream().filter(t -> !t.isDeprecated())
                .map(t -> getDisplayName(t)).sorted().toArray(i -> new String[i]);
    }

    private String getDisplayName(MetadataType t) {
        // Appends " (*)" for types that support wildcards; this label is also what
        // cboType.getText() returns, so it becomes the map key passed to the consumer, for example
        // a wildcard type X arrives as "X (*)".
        return t.name() + (t.isSupportsWildcards() ? " (*)" : "");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add and Close", true);

        // 999 is not a standard dialog id, so pressing this button runs addAndStay without closing
        // the dialog.
        Button btn = createButton(parent, 999, "Add", false);
        btn.addSelectionListener(Utils.newSelectionAdapter(e -> addAndStay()));

        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // With blank text, addAndStay sets the error and sends nothing; the same blank check then
        // stops the close, so the dialog stays open with the error shown.
        addAndStay();

        if (Dtils.isBlank(txtNames.getText()))
            return;

        super.okPressed();
    }

    private void addAndStay() {
        String text = txtNames.getText();
        if (Dtils.isBlank(text)) {
            setErrorMessage("Please enter one or more Component Full Names");
            return;
        }

        // Clears an error left by an earlier blank attempt.
        setErrorMessage(null);

        // Splits on "\n" or "\r\n" and drops blank lines. Names are not trimmed or deduplicated here.
        componentsConsumer.accept(Dtils.mapOf(cboType.getText(),
                Arrays.asList(text.split("\r?\n")).stream().filter(v -> Dtils.isNotBlank(v)).collect(Collectors.toList())));
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(500, 400);
    }
}
