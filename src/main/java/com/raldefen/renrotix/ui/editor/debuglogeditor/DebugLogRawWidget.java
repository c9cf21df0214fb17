/*
 * Read-only text editor that shows a raw log and can narrow it to matching lines. init stores the
 * full text from a StringEditorInput, and refresh rebuilds the document from that stored text. The
 * toolbar's search box goes through filterEntries, which passes each new query to the Searcher and
 * then refreshes. Because filtering always starts from the stored text, clearing or changing the
 * query can bring back lines an earlier filter hid.
 */
package com.raldefen.renrotix.ui.editor.debuglogeditor;

import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.debuglogs.model.StringEditorInput;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.stream.Collectors;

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

public class DebugLogRawWidget extends ExtensionBasedTextEditor {

    private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogUserDebugWidget");

    private String content;
    private RfeMarginComposite comp;
    private RfeToolBar tb;
    private Searcher searcher = new Searcher(false);

    public DebugLogRawWidget() {
    }

    @Override
    public void createPartControl(Composite parent) {
        // The toolbar sits above a filling composite that hosts the text editor's own controls.
        parent.setLayout(Utils.newGridLayout(1, 0, 0));
        comp = new RfeMarginComposite(parent);
        createToolbar(comp);

        Composite compDetails = new Composite(comp, SWT.NONE);
        compDetails.setLayoutData(Utils.newGridDataFilling());
        compDetails.setLayout(new FillLayout());

        super.createPartControl(compDetails);
    }

    private void createToolbar(RfeMarginComposite parent) {
        this.tb = new RfeToolBar(parent);
        tb.addSearch(null, "Filter Log", null, (val) -> filterEntries(val));
    }

    private void filterEntries(String val) {
        // Refreshes only when the query changed, so the document is not rebuilt for an unchanged
        // query.
        if(searcher.isUpdated(val))  {
            searcher.setQuery(val);
            refresh();
        }
    }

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
        // The input must be a StringEditorInput; its full text is kept so every filter starts from
        // the unfiltered log.
        this.content = ((StringEditorInput) input).getInputString();
        // This runs right after super.init and before any controls exist, writing straight to the
        // document.
        refresh();
    }

    public void refresh() {
        // For example, with text "a\nb\nc" and only lines a and c matching, the document becomes
        // "a\nc\n"; a trailing newline is always added.
        setText(Arrays.asList(content.split("\n")).stream()
                .filter(line -> searcher.isMatches(line))
                .collect(Collectors.joining("\n")) + "\n");
    }

    public void setText(String text) {
        IDocumentProvider dp = this.getDocumentProvider();
        IDocument doc = dp.getDocument(getEditorInput());

        try {
            // A failure is logged and not thrown.
            doc.set(text);
        } catch(Exception e) {
            logger.error("Exception while setting the user debug log", e);
        }

    }
}
