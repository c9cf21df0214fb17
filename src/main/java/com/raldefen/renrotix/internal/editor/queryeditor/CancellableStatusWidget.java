/*
 * Status line with a stop button beside it. The label shows progress text, and the button, when
 * clicked with a cancel callback set, marks cancellation, runs the callback and hides itself.
 * Callers set the callback, call enableCancel when an operation starts to show the button and
 * clear the flag, poll isCancelRequested while working, and call disableCancel when done.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class CancellableStatusWidget extends Composite {
    private Label lblStatus;
    private ToolItem btnCancel;
    private ToolBar toolBar;
    private Runnable cancelRunnable;
    /**
     * Only enableCancel clears this flag; disableCancel leaves it as it was.
     */
    private boolean cancelRequested = false;

    public CancellableStatusWidget(Composite parent) {
        super(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        lblStatus = new Label(this, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        lblStatus.setText("");

        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

        btnCancel = new ToolItem(toolBar, SWT.NONE);
        btnCancel.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                requestCancel();
            }
        });
        btnCancel.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/launch_stop.gif"));
        // The button starts hidden until enableCancel is called.
        disableCancel();
    }

    protected void requestCancel() {
        // Without a callback the click does nothing, and the status, flag and button stay
        // unchanged.
        if (cancelRunnable != null) {
            setStatus("Cancelling Operation...");
            // The flag is raised before the callback runs, so any code the callback reaches
            // already sees the request.
            cancelRequested = true;
            cancelRunnable.run();
            toolBar.setVisible(false);
        }
    }

    public void disableCancel() {
        toolBar.setVisible(false);
    }

    public void enableCancel() {
        cancelRequested = false;
        toolBar.setVisible(true);
    }

    public void setStatus(String message) {
        lblStatus.setText(message);
        // Lays the composite out again so the right-aligned label is resized for the new text
        // instead of clipping it.
        layout();
    }

    public void setCancelCallback(Runnable runnable) {
        this.cancelRunnable = runnable;
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }
}
