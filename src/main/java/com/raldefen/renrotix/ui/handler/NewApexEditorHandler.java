/*
 * Opens a new Apex editor after a license check. The input comes from the event when it carries an
 * ApexEditorInput. Otherwise a new apex file is created in the workspace and bound to the
 * connection selected in the workbench, if any. A connection given to the constructor overrides
 * either choice, and EditorFiles_Updated is published once the editor is opened.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditorInput;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.PartInitException;

public class NewApexEditorHandler extends RfeHandler {

    private static AtomicInteger counter = new AtomicInteger();

    private Connection conn;

    /**
     * When true, the file created for a new input is named by the user; the no-argument
     * constructor leaves it false.
     */
    private boolean promptForName;

    public NewApexEditorHandler() {
        this(null, false);
    }

    public NewApexEditorHandler(Connection conn, boolean promptForName) {
        this.conn = conn;
        this.promptForName = promptForName;
    }

    @Override
    public void execute(RfeExecutionEvent event) throws PartInitException {

        // Runs first, so a failing license check stops the command before any editor is activated
        // or file is created.
        LicenseLimits.instance.ensureCanOpenNewApexEditor();

        Utils.activateLastEditor("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor");
        Utils.activateLastEditor("com.raldefen.renrotix.ui.editor.restexp.RestExplorer");
        Utils.activateLastEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");

        // A null event is accepted and treated as carrying no data.
        Object eventData = event == null ? null : event.getEventData();
        ApexEditorInput input = (eventData instanceof ApexEditorInput) ? (ApexEditorInput) eventData : null;

        if (input == null) {
            // Shadows the field, so only the workbench selection is considered here; the field is
            // applied afterwards.
            Connection conn = null;
            ISelectionService service = Utils.getSelectionService();
            ISelection selection = service.getSelection();

            if (selection instanceof IStructuredSelection) {
                // Only the first element of a structured selection counts; any other selection
                // leaves conn null and the input without a connection.
                Object selectedObject = ((IStructuredSelection) selection).getFirstElement();
                if (selectedObject instanceof Connection) {
                    conn = (Connection) selectedObject;
                }
            }

            // Passes null contents, so the new file is created without initial text.
            input = new ApexEditorInput(null, createNewFileStore(null, promptForName));
            input.setConnection(conn);
        }

        // Applied last, so the constructor's connection wins over both the event input's and the
        // selection's.
        if (this.conn != null) {
            input.setConnection(this.conn);
        }

        Utils.openEditor("com.raldefen.ui.editor.apexeditor.ApexEditor", input);

        EventService.instance.publish(Events.EditorFiles_Updated);
    }

    /**
     * Creates an apex file in the workspace with the given contents and wraps it as a local file
     * store. With promptForName, the user is asked for a base name first.
     */
    public static IFileStore createNewFileStore(String contents, boolean promptForName) {

        String name = null;

        if (promptForName) {

            name = Utils.openInput("Enter File Name",
                    "Enter name of the file. You can cancel this dialog or leave it blank for default name.");

            // if cancelled
            if (name == null) {
                // Aborting here means no file is created, and the exception leaves the calling
                // handler before any editor opens.
                throw new UserCanceledException();
            }

        }

        // A blank or empty name falls back to "renrotix-apex".
        return new LocalFile(new File(WorkspaceManager.INSTANCE
                .createNewFile(Dtils.firstNotBlank(name, "renrotix-apex"), null, "apex", contents)));

    }

}
