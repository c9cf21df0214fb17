/*
 * A read-only text editor page that shows the user-debug lines from a shared DebugLogContent. A
 * search box in a toolbar above the text filters those lines. Both the filter box and outside
 * callers re-render the whole document through refresh.
 */
package com.raldefen.renrotix.ui.editor.debuglogeditor;

import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class DebugLogUserDebugWidget extends ExtensionBasedTextEditor {
    private static final Logger logger = LoggerFactory.getLogger(DebugLogUserDebugWidget.class);

    protected DebugLogContent content;

    private RfeMarginComposite comp;
    private RfeToolBar tb;
    /**
     * Holds the current filter query; its state decides whether a new search value triggers a
     * refresh.
     */
    private Searcher searcher = new Searcher(false);

    public DebugLogUserDebugWidget(DebugLogContent content) {
        this.content = content;
    }

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(Utils.newGridLayout(1, 0, 0));
        comp = new RfeMarginComposite(parent);
        createToolbar(comp);
        Composite compDetails = new Composite(comp, SWT.NONE);
        compDetails.setLayoutData(Utils.newGridDataFilling());
        compDetails.setLayout(new FillLayout());
        super.createPartControl(compDetails);
    }

    private void createToolbar(RfeMarginComposite composite) {
        tb = new RfeToolBar(composite);
        tb.addSearch(null, "Filter Debug", null, val -> filterEntries(val));
    }

    private void filterEntries(String val) {
        // An unchanged query skips the rebuild of the document.
        if (searcher.isUpdated(val)) {
            searcher.setQuery(val);
            refresh();
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        // Runs after super.init so the document provider exists and the initial text can be set.
        refresh();
    }

    public void refresh() {
        // The filtered log is trimmed and given exactly one trailing newline.
        setText(content.getUserDebugLog(searcher).trim() + "\n");
    }

    public void setText(String text) {
        IDocumentProvider dp = getDocumentProvider();
        // Before init there is no provider, so the call does nothing instead of failing.
        if (dp == null) {
            return;
        }
        IDocument doc = dp.getDocument(getEditorInput());
        try {
            doc.set(text);
        } catch (Exception e) {
            logger.error("Exception while setting the user debug log", e);
        }
    }

}
