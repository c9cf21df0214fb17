/*
 * Shows a busy row for a running operation: an optional cancel button, a status label and a
 * progress bar that a background job keeps cycling. The constructor builds the row and starts the
 * job. Every 200 ms the job advances the bar by one step and, on the UI thread, copies the current
 * status text into the label; it ends once the bar is disposed. setStatus only stores the text in
 * shared state, so a new status appears on the next tick rather than at once.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.DelegatingProgressMonitor;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ExecutingWidget extends RfeMarginComposite {

    private ProgressBar progressBar;
    private Label lblExecuting;
    private ToolBar toolBar;
    private ToolItem toolItem;
    private String newStatus;
    private Label lblSubStatus;

    public ExecutingWidget(Composite parent, String status, Runnable cancelCallback) {
        super(parent, SWT.NONE);

        // A blank or null status falls back to the default text; newStatus is read by the job on
        // each tick, so it must always hold the text to display.
        newStatus = Dtils.firstNotBlank(status, "Executing");

        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        GridLayout gridLayout = new GridLayout(3, false);


        gridLayout.verticalSpacing = 5;
        gridLayout.marginWidth = 3;
        gridLayout.marginHeight = 3;
        gridLayout.horizontalSpacing = 5;
        setLayout(gridLayout);

        // The toolbar is created even without a cancel callback, so the label and bar keep the
        // second and third columns of the three-column grid; it just stays empty.
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);


        if (cancelCallback != null) {
            toolItem = new ToolItem(toolBar, SWT.NONE);
            toolItem.addSelectionListener(new RfeSelectionAdapter() {
                @Override
                public void rfeWidgetSelected(SelectionEvent e) {
                    // Disabling the button first keeps repeated clicks from running the callback
                    // again; the new status shows on the next job tick.
                    toolItem.setEnabled(false);
                    ExecutingWidget.this.setStatus("Cancel Requested");
                    cancelCallback.run();
                }
            });
            toolItem.setImage(UIResources.getImage("icons2/suspend.png;icons2/suspend_dark.png"));
            toolItem.setEnabled(true);
        }

        lblExecuting = new Label(this, SWT.NONE);
        lblExecuting.setText(newStatus);

        progressBar = new ProgressBar(this, SWT.NONE);
        progressBar.setMaximum(100);
        progressBar.setMinimum(0);
        progressBar.setEnabled(false);
        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


        Utils.runInJob("", true, monitor -> {
            DelegatingProgressMonitor dm = new DelegatingProgressMonitor(monitor);

            // Atomic holders let the lambda passed to syncExec read and reset the counter shared
            // with the loop, which a plain local int would not allow.
            AtomicInteger total = new AtomicInteger();
            AtomicInteger secs = new AtomicInteger();

            // keeps cycling the progress bar until the widget is disposed
            while (total.get() <= 100) {
                total.incrementAndGet();
                secs.incrementAndGet();
                Dtils.sleepMs(200);
                // Checked after the sleep so a widget closed during the wait ends the loop instead
                // of queuing more UI work.
                if (progressBar.isDisposed()) break;

                // no update UI if widget is already disposed
                Utils.syncExec(() -> {
                    if (progressBar.isDisposed()) return;
                    // Wraps the cycle: when total is 99 the bar shows 100; on the next tick total
                    // becomes 100, 101 exceeds the maximum, total resets to 1 and the bar shows 2,
                    // so the loop condition stays true.
                    if ((total.get() + 1) > 100) {
                        total.set(1);
                    }
                    progressBar.setSelection(total.get() + 1);
                    lblExecuting.setText(newStatus);
                });
            }

        });

    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public void setStatus(String status) {
        // The label is not touched here; the job copies newStatus into it within about 200 ms.
        // layout() is skipped once disposed, since SWT throws on calls to disposed widgets.
        this.newStatus = status;
        if (Utils.isDisposed(this)) return;
        layout();
    }
}
