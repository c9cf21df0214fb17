/*
 * Builds a feedback dialog whose content is a tab folder with two tabs, each holding an embedded
 * SWT Browser that loads a web form: one for enhancement ideas and one for bug reports.
 * createDialogArea fills in the title area first, then places the tab folder inside a filling
 * composite under the area the base dialog supplies. The button bar gets a single default OK
 * button relabelled Close, and getRfeInitialSize supplies a fixed size.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class ReportBugDialog extends RfeTitleAreaDialog {
    public ReportBugDialog(Shell parentShell) {
        super(parentShell, "ReportBugDialog", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The title-area message, title and image can be set here because the title-area dialog
        // has already created its title area by the time createDialogArea runs.
        setMessage("Please enter details about bug or an idea.  If you leave your email, we will follow up when this bug or idea is implemented. Examplesoft Renrotix team thanks you for using the product and giving feedback.");
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/debug_wiz.png"));
        setTitle("Report Bug or Enhancement");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new RfeFillingComposite(area, SWT.NONE);

        CTabFolder tabFolder = new CTabFolder(container, SWT.BORDER);
        // Display.getCurrent() is non-null only on the UI thread, which is where dialog contents
        // are created.
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

        CTabItem tbtmIdea = new CTabItem(tabFolder, SWT.NONE);
        tbtmIdea.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/task-bug-new.gif"));
        tbtmIdea.setText("Report Enhancement");

        Browser browser = new Browser(tabFolder, SWT.NONE);
        tbtmIdea.setControl(browser);
        // setUrl only starts the load, so the dialog opens without waiting for either page.
        browser.setUrl("http://www.feedback.example/blog/software/rfe/report-idea");

        CTabItem tbtmBug = new CTabItem(tabFolder, SWT.NONE);
        tbtmBug.setImage(UIResources.getImage("icons2/startDebugger.png;icons2/startDebugger_dark.png"));
        tbtmBug.setText("Report Bug");

        Browser browserBug = new Browser(tabFolder, SWT.NONE);
        browserBug.setUrl("http://www.feedback.example/blog/software/rfe/report-bug");
        tbtmBug.setControl(browserBug);


        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK_ID with defaultButton true makes Enter press this button; it is the only button, so
        // closing through it always reports the OK return code.
        Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        button.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/accept.png"));
        button.setText("Close");
    }

    @Override
    protected Point getRfeInitialSize() {
        // Fixed size of 753 by 494 pixels, returned through the RfeTitleAreaDialog size hook.
        return new Point(753, 494);
    }
}
