/*
 * A two-column composite with a text field and a calendar toolbar button. The button opens an
 * RfeDateTimePicker seeded with the field's current value. On OK, the chosen value is formatted
 * into the field and the optional listener is told. The value is stored only as text, and
 * getDatetime parses it on every call.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class RfeTextDateTime extends Composite {
    private RfeText txt;
    private RfeToolBar tb;
    /**
     * Passed unchanged to the picker each time it opens.
     */
    private boolean showTime;
    private Consumer<ZonedDateTime> selectionListener;

    public RfeTextDateTime(Composite parent, boolean showTime) {
        super(parent, SWT.NONE);
        this.showTime = showTime;
        var gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);

        txt = new RfeText(this);
        txt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        tb = new RfeToolBar(this);
        tb.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));

        tb.button("calendar.png", "Opens the Datetime picker popup", this::showPopup);
    }

    private void showPopup() {
        // A blank field seeds the picker with null.
        var dialog = new RfeDateTimePicker(Utils.getMainShell(), getDatetime(), showTime);
        // Cancelling leaves the text unchanged and sends no notification.
        if (!Utils.isOk(dialog.open())) {
            return;
        }
        setDatetime(dialog.getDatetime());
    }
    
    @Override
    protected void checkSubclass() {
        // Allow subclassing
    }

    /**
     * Text the user types directly does not notify the listener; only setDatetime does.
     */
    public ZonedDateTime getDatetime() {
        if (Dtils.isBlank(txt.getText())) {
            return null;
        }
        return Utils.parseDisplayDateTime(txt.getText());
    }

    public void setDatetime(ZonedDateTime dt) {
        // Null clears the field. The listener receives the value re-parsed from the new text, not
        // dt itself, so it gets whatever survives formatting and parsing.
        txt.setText(getTimeString(dt));
        notifySelection();
    }
    
    private void notifySelection() {
        if (selectionListener != null) {
            selectionListener.accept(getDatetime());
        }
    }

    private String getTimeString(ZonedDateTime dt) {
        if (dt == null) {
            return "";
        }
        return Dtils.emptyIfNull(Utils.formatDateTimeForDisplay(dt));
    }
    
    public void setSelectionListener(Consumer<ZonedDateTime> selectionListener) {
        this.selectionListener = selectionListener;
    }

}
