/*
 * Opens a CSV file in the CSV editor, taking the path from the event trigger or else from a file
 * dialog.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class OpenCsvFileHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
	String file = null;
	if (event != null && event.getTrigger() != null) {
		// The trigger's data is expected to be a String path; a null event or trigger goes
		// straight to the dialog.
		file = (String)((Event)event.getTrigger()).data;
	}
	
	if (file == null) {
		// Filtered to "csv"; a cancelled dialog is expected to leave file null, so nothing opens.
		file = Utils.openFileSaveDialog(null, "csv");
	}
	
	if (file != null) {
		openFile(file);
	}
	
	return null;
  }

  public Object openFile(String file) {
	try {
        // Usable directly with any path; the file is wrapped as a FileStoreEditorInput over a
        // LocalFile.
        Utils.getWorkbenchPage().openEditor(new FileStoreEditorInput(new LocalFile(new File(file))), "com.raldefen.renrotix.ui.editor.csveditor.CsvEditor");
	} catch (PartInitException e) {
		throw SysEx.handle(e);
	}
	
	return null;
  }
}
