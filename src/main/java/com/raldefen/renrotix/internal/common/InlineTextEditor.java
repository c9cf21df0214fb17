/*
 * A TextEditor backed by a StorageDocumentProvider whose text is read and written directly on the
 * source viewer's StyledText; getSourceViewer2 makes the protected viewer public.
 */
package com.raldefen.renrotix.internal.common;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;

public class InlineTextEditor extends TextEditor {
	public InlineTextEditor() {
		setDocumentProvider(new StorageDocumentProvider());
	}

	public ISourceViewer getSourceViewer2() {
		return getSourceViewer();
	}

	public StyledText getTextWidget() {
		return getSourceViewer2().getTextWidget();
	}

	public void setText(String text) {
		getTextWidget().setText(text);
	}

	public String getText() {
		return getTextWidget().getText();
	}

	/**
	 * Left empty so that no standard editor actions are registered.
	 */
	@Override
	protected void createActions() {
		// no actions
	}

}
