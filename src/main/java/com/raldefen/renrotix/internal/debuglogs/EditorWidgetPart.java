/*
 * Hosts any SWT content as an Eclipse editor: the constructor takes a consumer, and when the
 * workbench calls createPartControl the consumer fills a fresh container. The part is never dirty
 * and its save methods do nothing, so the workbench never asks to save it.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.RfeEditorPart;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.renrotix.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor part whose content is built by the given consumer, so that any widget
 * can be hosted as an editor.
 */
public class EditorWidgetPart extends RfeEditorPart {
	
	/**
	 * Called with the container on each createPartControl call; a null consumer makes that call
	 * throw NullPointerException.
	 */
	private Consumer<Composite> parentConsumer;
	
	public EditorWidgetPart(Consumer<Composite> parentConsumer){
		this.parentConsumer = parentConsumer;
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// The consumer builds inside its own container, which uses a one-column grid layout from
		// Utils.newGridLayout, and not directly in the workbench parent.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(Utils.newGridLayout(1, 0, 0));
		parentConsumer.accept(container);
	}
	
	@Override
	public void setFocus() {
		
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}
	
	@Override
	public void doSaveAs() {
		
	}
	
	@Override
	public boolean isDirty() {
		return false;
	}
	
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		// File-store inputs are wrapped only to derive the tab name; the part keeps the input
		// passed to setInput above.
		if (input instanceof FileStoreEditorInput) {
			input = new DebugLogEditorInput(Utils.getFile((FileStoreEditorInput)input), new OpenDebugLogsOptions()); 
		}
		setPartName(input.getName());
	}
	
}
