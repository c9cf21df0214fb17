package com.raldefen.renrotix.ui;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.handler.RenrotixOpenLocalFileHandler;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens files dropped on the editor area, each in the editor its type calls for (debug logs and
 * package.xml files get their own editors), the same way as the Open Files command.
 */
public class EditorAreaDropAdapter extends DropTargetAdapter {

	private final IWorkbenchWindow window;

	public EditorAreaDropAdapter(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// A plain drag copies; the dropped files are never moved.
		if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE) {
			event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_NONE;
		}
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		dragEnter(event);
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		// No insert marks or scrolling feedback over editors.
		event.feedback = DND.FEEDBACK_NONE;
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (!FileTransfer.getInstance().isSupportedType(event.currentDataType) || !(event.data instanceof String[])) {
			return;
		}
		String[] names = (String[]) event.data;
		// Opened after the drop returns, so the drag source is not kept waiting by editor start-up.
		window.getShell().getDisplay().asyncExec(() -> Utils.runInErrorGuard(() -> openFiles(names)));
	}

	private void openFiles(String[] names) {
		RenrotixOpenLocalFileHandler opener = new RenrotixOpenLocalFileHandler();
		StringBuffer notFound = new StringBuffer();
		int missing = 0;
		for (String name : names) {
			missing = opener.openFileInEditor(window, missing, notFound, name, true);
		}
		if (missing > 0) {
			MessageDialog.openError(window.getShell(), "Open Files", "Could not open (not found or a folder):\n" + notFound);
		}
	}
}
