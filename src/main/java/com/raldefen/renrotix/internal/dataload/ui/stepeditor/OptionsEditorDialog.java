package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Base for dialogs that edit an existing properties object in place. The cls string and the false
 * flag go unchanged to RfeTitleAreaDialog.
 */
public abstract class OptionsEditorDialog extends RfeTitleAreaDialog {
    /**
     * Properties on which options are to be updated.
     */
    protected PropertiesBase<?> props;

    /**
     * Creates instance of OptionsEditorDialog.
     * 
     * @param parentShell
     *            Parent shell on which this dialog should show up.
     * @param props
     *            Properties to be updated by the options dialog.
     */
    public OptionsEditorDialog(Shell parentShell, String cls, PropertiesBase<?> props) {
        super(parentShell, cls, false);
        // A reference to the caller's object, so saved edits are visible to the caller.
        this.props = props;
    }

}
