/*
 * An RfeText whose constructors replace the inherited layout with left alignment and a 50-pixel
 * width hint. Unlike RfeText.setWidth, the cell does not grab extra horizontal space.
 */
package com.raldefen.renrotix.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class RfeTextFixedWidth extends RfeText {

    public RfeTextFixedWidth(Composite parent, int style, String text) {
        super(parent, style, text);
        var gd_txtOrder = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        // The width hint is fixed at 50 for every constructor.
        gd_txtOrder.widthHint = 50;
        setLayoutData(gd_txtOrder);
    }

    public RfeTextFixedWidth(Composite parent, int style) {
        this(parent, style, null);
    }

    public RfeTextFixedWidth(Composite parent) {
        this(parent, SWT.BORDER, null);
    }

}
