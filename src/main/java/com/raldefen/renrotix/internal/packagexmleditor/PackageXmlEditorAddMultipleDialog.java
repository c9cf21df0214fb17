/*
 * Collects up to six pasted package.xml texts and merges their types and members into one map when
 * OK is pressed. okPressed parses each non-blank viewer in order through addContents, which adds
 * each member to a case-insensitive sorted set per metadata type. Only if all six parse does the
 * dialog close, after which getPackageContents returns the merged map.
 */
package com.raldefen.renrotix.internal.packagexmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PackageXmlEditorAddMultipleDialog extends RfeTitleAreaDialog {

    private CodeViewerWidget widget1;
    private CodeViewerWidget widget2;
    private CodeViewerWidget widget3;
    private CodeViewerWidget widget4;
    private CodeViewerWidget widget5;
    private CodeViewerWidget widget6;
    /**
     * Null until OK is first pressed; rebuilt from scratch on every press.
     */
    private Map<MetadataType, Set<String>> contents;

    public PackageXmlEditorAddMultipleDialog(Shell parentShell) {
        super(parentShell, PackageXmlEditorAddMultipleDialog.class.getCanonicalName(), true);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 600);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage(
                "Enter conents of various package.xml files in the input boxes below. When you press Ok, all of those contents "
                        + "will be merged and added to current package.xml file.");
        setTitle("Enter Package.xml Contents");
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        // Two columns, so the six viewers fill three rows of two.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        widget1 = new CodeViewerWidget(container, false, false, false, CodeLanguage.xml, false);
        widget2 = new CodeViewerWidget(container, false, false, false, CodeLanguage.xml, false);
        widget3 = new CodeViewerWidget(container, false, false, false, CodeLanguage.xml, false);
        widget4 = new CodeViewerWidget(container, false, false, false, CodeLanguage.xml, false);
        widget5 = new CodeViewerWidget(container, false, false, false, CodeLanguage.xml, false);
        widget6 = new CodeViewerWidget(container, false, false, false, CodeLanguage.xml, false);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // A fresh map per press, so members from a failed earlier attempt are not carried over; on
        // failure the field keeps the partly filled map from this attempt.
        this.contents = new HashMap<>();

        try {

            addContents(contents, widget1);
            addContents(contents, widget2);
            addContents(contents, widget3);
            addContents(contents, widget4);
            addContents(contents, widget5);
            addContents(contents, widget6);

            super.okPressed();
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    private void addContents(Map<MetadataType, Set<String>> contents, CodeViewerWidget widget) {
        // Blank viewers are skipped, so the user may fill any subset of the six boxes.
        if (Dtils.isBlank(widget.getText())) {
            return;
        }

        Package pkg = MetadataUtils.readMetadata(widget.getText(), Package.class);

        for (PackageTypeMembers type : pkg.getTypes()) {
            // valueOf needs the exact enum constant name; any other type name throws and aborts
            // the whole OK.
            MetadataType mt = MetadataType.valueOf(type.getName());

            Set<String> members = contents.get(mt);

            if (members == null) {
                // Case-insensitive ordering makes "Foo" and "foo" one member; TreeSet.add keeps
                // the first spelling seen, so earlier viewers win, and members come out sorted
                // ignoring case.
                members = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                contents.put(mt, members);
            }

            for (String member : type.getMembers()) {
                members.add(member);
            }
        }
    }

    public Map<MetadataType, Set<String>> getPackageContents() {
        return this.contents;
    }
}
