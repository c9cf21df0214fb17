/*
 * Resizable, maximizable, application-modal JFace dialog whose size and position are stored in the
 * plugin's dialog settings, in a section named after the concrete subclass.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.ui.Activator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class RfeDialog extends Dialog {

    public RfeDialog(Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
    }

    /**
     * JFace Dialog uses this section to save and restore bounds, and returning null turns that
     * off. The section is created on first use, so each subclass gets its own entry keyed by its
     * fully qualified class name.
     */
    protected IDialogSettings getDialogBoundsSettings() {
    	//Dialog settings are not available when the plugin is not activated
    	if (Activator.getDefault() == null) {
    		return null;
    	}
    	
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection(getClass().getName());
        if (section == null) {
            section = settings.addNewSection(getClass().getName());
        }
        return section;
    }

    /**
     * True once a section for this class exists, whether loaded from stored settings or added by
     * getDialogBoundsSettings.
     */
    protected boolean isDialogSettingsAvailable() {
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection(getClass().getName());
        if (section != null) {
            return true;
        }
        return false;
    }
}
