/*
 * Shows a downloaded email log file in a read-only editor. init records the site and input and
 * titles the part with the input's name. createPartControl then turns the input's URI into a File
 * and hands it to an EmailLogWidget, which also takes the part's focus. Saving does nothing, and
 * the part never reports unsaved changes.
 */
package com.raldefen.renrotix.ui.editor.emaillogeditor;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.part.EditorPart;

import com.raldefen.renrotix.internal.reports.emaillog.EmailLogWidget;

/**
 * Read-only editor for a downloaded email log file: shows it in an EmailLogWidget.
 */
public class EmailLogEditor extends EditorPart {

	public static final String ID = "com.raldefen.renrotix.ui.editor.emaillogeditor.EmailLogEditor";

	private EmailLogWidget widget;

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		// The input must be an IURIEditorInput whose URI uses the file scheme. Any other input
		// type fails this cast, and File(URI) throws for a non-file URI.
		widget = new EmailLogWidget(parent, new File(((IURIEditorInput) getEditorInput()).getURI()));
	}

	@Override
	public void setFocus() {
		// Works only after createPartControl has run, since that is the only place the widget is
		// set.
		widget.setFocus();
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
}
