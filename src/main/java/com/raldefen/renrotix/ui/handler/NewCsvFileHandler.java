/*
 * Opens the CSV editor inside Utils.runInErrorGuard after checking the CSV license limit. The
 * input is taken from the triggering SWT event's data when present. Otherwise the user chooses a
 * save location, any existing file there is deleted, and a new input is built on that path.
 * createNewFileStore separately makes a csv-file in the workspace holding given contents.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewCsvFileHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        Utils.runInErrorGuard(() -> {

            LicenseLimits.instance.ensureCanEditCsvFiles();

            FileStoreEditorInput input = null;

            // Both casts require the trigger to be an SWT Event whose data is a
            // FileStoreEditorInput or null.
            if (event != null && event.getTrigger() != null)
                input = (FileStoreEditorInput) ((Event) event.getTrigger()).data;

            if (input == null) {

                String file = Utils.openFileSaveDialog("csv-file.csv", Dtils.listOf("csv"));

                // A blank path returns from the guarded block, so no editor is opened.
                if (Dtils.isBlank(file))
                    return;

                File fileObj = new File(file);

                if (fileObj.exists()) {
                    // An existing file at the chosen path is deleted, so the editor is opened on
                    // that path without its previous contents.
                    fileObj.delete();
                }

                input = new FileStoreEditorInput(new LocalFile(new File(file)));
            }

            Utils.getWorkbenchPage().openEditor(input, "com.raldefen.renrotix.ui.editor.csveditor.CsvEditor");

        });

        return null;

    }

    /**
     * Creates csv-file in the workspace holding the given contents.
     */
    public static IFileStore createNewFileStore(String contents) {
        // The base name is always csv-file with the csv extension; any further naming is left to
        // WorkspaceManager.
        return new LocalFile(new File(WorkspaceManager.INSTANCE.createNewFile("csv-file", null, "csv", contents)));
    }

}
