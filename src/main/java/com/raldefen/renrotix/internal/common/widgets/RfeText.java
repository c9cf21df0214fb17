/*
 * A bordered Text that trims on both write and read and turns empty content into null on read. The
 * constructor places it in a grid cell that fills horizontally.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RfeText extends Text {

    public RfeText(Composite parent) {
        this(parent, SWT.BORDER);
    }

    public RfeText(Composite parent, int style) {
        this(parent, style, null);
    }

    public RfeText(Composite parent, int style, String text) {
        super(parent, style);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        setText(text);
    }

    /**
     * Replaces the fill layout with left alignment and a width hint; the cell still grabs extra
     * horizontal space. Returns this so calls can be chained.
     */
    public RfeText setWidth(int width) {
        var gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        gd.widthHint = width;
        setLayoutData(gd);
        return this;
    }

    @Override
    protected void checkSubclass() {
        // Allow subclassing
    }

    @Override
    public String getText() {
        // Whitespace-only content, such as "   ", trims to "" and reads back as null.
        return Dtils.nullIfEmpty(super.getText().trim());
    }

    @Override
    public void setText(String string) {
        // Null is stored as empty text, and leading and trailing spaces are dropped before
        // display.
        super.setText(Dtils.emptyIfNull(string).trim());
    }

    public boolean isBlank() {
        return Dtils.isBlank(getText());
    }
}
