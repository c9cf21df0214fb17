/*
 * Eclipse view that builds an OpenResourceWidget straight into the parent the workbench supplies
 * and passes keyboard focus to it.
 */
package com.raldefen.renrotix.ui.view.openresource;

import com.raldefen.renrotix.internal.openresource.OpenResourceWidget;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class OpenResourceView extends ViewPart {

    public static final String ID = "com.raldefen.renrotix.ui.view.openresource.OpenResourceView";

    private OpenResourceWidget widget;
    
    public OpenResourceView() {
    }

    @Override
    public void createPartControl(Composite parent) {
        widget = new OpenResourceWidget(parent, null);
    }

    @Override
    public void setFocus() {
        Utils.setFocus(widget);
    }

}
