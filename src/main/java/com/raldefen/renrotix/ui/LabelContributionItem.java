package com.raldefen.renrotix.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.AdhocJob;
import com.raldefen.renrotix.internal.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Status bar item that shows a message with an icon and a colour. Error and info messages clear
 * themselves after ten seconds.
 */
public class LabelContributionItem extends ControlContribution {

    private String text;
    private Composite composite;
    private CLabel label;
    private int resetGeneration;

    public LabelContributionItem(String id, String text) {
        super(id);
        this.text = text;
    }

    @Override
    protected Control createControl(Composite parent) {
        composite = new Composite(parent, SWT.NONE);

        label = new CLabel(composite, SWT.NONE);
        // Packing 255 spaces gives the label a wide initial size before any status is set.
        label.setText(StringUtils.repeat(" ", 255));
        label.pack();

        return composite;
    }

    /**
     * Shows the message in black with a spacer image, and null becomes empty. Does nothing once
     * the label is disposed.
     */
    public void setStatus(String msg) {
        if (Utils.isDisposed(label))
            return;
        label.setText(Dtils.emptyIfNull(msg));
        label.setImage(UIResources.getImage("spacer.gif"));
        label.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
        label.pack(true);
        composite.layout(true);
    }

    /**
     * Shows the message in dark red with an error icon. Returns early while the label is null or
     * disposed.
     */
    public void setStatusError(String msg) {
        if (label == null || Utils.isDisposed(label))
            return;
        label.setImage(UIResources.getImage("icons2/notificationError.png"));
        label.setText(Dtils.emptyIfNull(msg));
        label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
        label.pack(true);

        // Blank messages schedule no reset. After 10_000 ms the label is set to a single space on
        // the UI thread, unless a newer error or info message was shown in between.
        final int gen = ++resetGeneration;
        if (Dtils.isNotBlank(msg)) {
            new AdhocJob(() -> {
                Utils.syncExec(() -> {
                    if (gen == resetGeneration)
                        setStatus(" ");
                });
            }, true).schedule(10_000);
        }
        composite.layout(true);
    }

    public void setStatusInfo(String msg) {
        if (label == null || Utils.isDisposed(label))
            return;
        label.setImage(UIResources.getImage("icons2/idle.png"));
        label.setText(Dtils.emptyIfNull(msg));
        label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
        label.pack(true);

        // Same ten-second reset as setStatusError.
        final int gen = ++resetGeneration;
        if (Dtils.isNotBlank(msg)) {
            new AdhocJob(() -> {
                Utils.syncExec(() -> {
                    if (gen == resetGeneration)
                        setStatus(" ");
                });
            }, true).schedule(10_000);
        }
        composite.layout(true);
    }

}
