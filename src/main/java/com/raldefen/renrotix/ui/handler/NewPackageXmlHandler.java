/*
 * Opens the package XML editor inside Utils.runInErrorGuard once the package XML license check
 * passes. An input carried as data on the triggering SWT event is used as is. Otherwise a new
 * workspace file is created and wrapped as the input.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewPackageXmlHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        Utils.runInErrorGuard(() -> {

            // Checked inside the guard, so a failing license check stops the block before any file
            // is created.
            LicenseLimits.instance.ensureCanEditPackageXml();

            FileStoreEditorInput input = null;

            // Both casts require the trigger to be an SWT Event whose data is a
            // FileStoreEditorInput or null.
            if (event != null && event.getTrigger() != null)
                input = (FileStoreEditorInput) ((Event) event.getTrigger()).data;

            // Without an input from the event, a new renrotix-metadata package xml file is created
            // in the workspace with null contents.
            if (input == null) {
                File fileObj = new File(
                        WorkspaceManager.INSTANCE.createNewFile("renrotix-metadata", "-package", "xml", null));
                input = new FileStoreEditorInput(new LocalFile(fileObj));
            }

            // The editor ID fixes the package XML editor for both kinds of input.
            Utils.getWorkbenchPage().openEditor(input, "com.raldefen.renrotix.ui.editor.packagexmleditor.PackageXmlEditor");

        });

        return null;

    }
}
