/*
 * Wraps a JFace ComboViewer that lists REST requests from ComboRestUrlContentProvider and also
 * accepts a typed URL. Choosing a real request hands it to onSelection, pressing Return in the
 * combo runs onExecute, and the text accessors read and write the combo directly.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeLabelProvider;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboRestUrl extends Composite {
    private ComboViewer comboViewer;
    private Combo combo;
    private ComboRestUrlContentProvider contentProvider;

    public ComboRestUrl(Composite parent, Consumer<RestRequest> onSelection, Runnable onExecute) {
        super(parent, SWT.NONE);

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        contentProvider = new ComboRestUrlContentProvider();

        comboViewer = new ComboViewer(this, SWT.NONE);
        combo = comboViewer.getCombo();
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        comboViewer.setLabelProvider(new RfeLabelProvider());
        comboViewer.setContentProvider(contentProvider);
        // The provider ignores the input object; setting it is what makes the viewer fetch the
        // items.
        comboViewer.setInput("");

        comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // getFirstElement returns null for an empty selection, so the null check below is
                // needed before reading the URL.
                RestRequest req = (RestRequest) ((StructuredSelection) event.getSelection()).getFirstElement();
                // Separator entries start with dashes and are not selectable requests
                if (req != null && req.getUrl() != null && !req.getUrl().startsWith("----")) {
                    onSelection.accept(req);
                }
            }
        });

        // Attached to the combo itself, so Return counts only while the combo has focus.
        combo.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Only the Return key triggers execution; other traversals such as Tab keep their
                // normal behavior.
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    onExecute.run();
                }
            }
        });
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public String getText() {
        return combo.getText();
    }

    public void setText(String url) {
        // SWT's setText rejects null, so null becomes an empty field.
        combo.setText(Dtils.emptyIfNull(url));
    }

    public void refreshItems() {
        // Resetting the input reloads the items, so keep the typed text across it
        String text = combo.getText();
        comboViewer.setInput("");
        combo.setText(text);
    }

    @Override
    public boolean setFocus() {
        // Forwards focus to the inner combo, since the wrapping composite has no input of its own.
        return combo.setFocus();
    }
}
