// Stand-in for org.eclipse.wst.xml.ui (XMLMultiPageEditorPart), which no registry serves: only the members this project calls, written from its callers.
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * A multi-page XML editor whose only own page is a plain text source page. Saving goes through the
 * source editor; getAdapter(IDocument.class) hands out its document.
 */
public class XMLMultiPageEditorPart extends MultiPageEditorPart {
	private TextEditor sourceEditor;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		setPartName(input.getName());
	}

	/** Adds the source page after any pages a subclass added before calling this. */
	@Override
	protected void createPages() {
		try {
			sourceEditor = new TextEditor();
			int index = addPage(sourceEditor, getEditorInput());
			setPageText(index, "Source");
		} catch (PartInitException e) {
			throw new IllegalStateException("Cannot create the XML source page", e);
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IDocument.class && sourceEditor != null) {
			return adapter.cast(sourceEditor.getDocumentProvider().getDocument(sourceEditor.getEditorInput()));
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		sourceEditor.doSave(monitor == null ? new NullProgressMonitor() : monitor);
	}

	@Override
	public void doSaveAs() {
		sourceEditor.doSaveAs();
		setInput(sourceEditor.getEditorInput());
		setPartName(getEditorInput().getName());
	}

	@Override
	public boolean isSaveAsAllowed() {
		return sourceEditor != null && sourceEditor.isSaveAsAllowed();
	}
}
