/*
 * Opens the custom labels editor for the ComponentGroup carried as data on the triggering SWT
 * event.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.renrotix.ui.editor.customlabels.CustomLablesEditorInput;
import com.raldefen.renrotix.ui.model.ComponentGroup;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenCustomLabelsEditorHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
    IWorkbenchPage page = window.getActivePage();

    // The trigger must be an SWT Event whose data is a ComponentGroup, or the cast fails before
    // any editor opens.
    ComponentGroup context = (ComponentGroup)((Event)event.getTrigger()).data;
    CustomLablesEditorInput input = new CustomLablesEditorInput(context);

	try {
		// Opened through the active page of the active workbench window; openEditor may raise
		// PartInitException.
		page.openEditor(input, "com.raldefen.ui.editor.customlabels.CustomLabelsEditor");
	} catch (PartInitException e) {
		// PartInitException is converted through SysEx.handle, whose result is thrown.
		throw SysEx.handle(e);
	}
	return null;
  }
}
