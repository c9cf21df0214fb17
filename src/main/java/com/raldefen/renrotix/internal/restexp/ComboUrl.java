/*
 * An editable combo preloaded with the URLs of StandardApis.LIST, starting with the given value
 * or, when that is blank, the first standard URL.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboUrl extends Combo {


    public ComboUrl(Composite parent, String value) {
        super(parent, SWT.NONE);

        setItems(getUrlItems());
        // LIST.get(0) is evaluated before firstNotBlank runs, so the list must be non-empty even
        // when value is given.
        setText(Dtils.firstNotBlank(value, StandardApis.LIST.get(0).getUrl()));

        super.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                // Any special code to run on entire selection
            }
        });
    }

    private String[] getUrlItems() {
        return StandardApis.LIST.stream().map(api -> api.getUrl()).toArray(String[]::new);
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
