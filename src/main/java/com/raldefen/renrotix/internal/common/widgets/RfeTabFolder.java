/*
 * A CTabFolder that fills its grid cell and shows close buttons only on the selected tab. Each
 * selection change runs tabSelected, whether it comes from the user, setSelection(String) or
 * setInitialSelection. tabSelected calls init() on the selected tab's control when that control is
 * an Initable, then passes the selected item to the single optional listener. addTab builds each
 * tab from a title, an optional image resource name, an optional tooltip and the control it shows.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class RfeTabFolder extends CTabFolder {
    /**
     * Only one callback is held: setting a new one replaces the old one, and null turns
     * notification off.
     */
    private Consumer<CTabItem> selectionListener;

    public RfeTabFolder(Composite parent) {
        this(parent, SWT.BORDER);
    }

    public RfeTabFolder(Composite parent, int style) {
        super(parent, style);
        setLayout(Utils.newGridLayout(1, 0, 0));
        setLayoutData(Utils.newGridDataFilling());
        setUnselectedCloseVisible(false);
        setSelectionBackground(Display.getCurrent().getSystemColor(35));
        
        addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                tabSelected();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Default selection, such as pressing Enter, takes the same path as a normal
                // selection.
                widgetSelected(e);
            }
        });
        
        setBackground(UIResources.getColorWidgetBg());
    }

    /**
     * init() runs on every selection, not just the first one, so switching back to a tab calls it
     * again.
     */
    private void tabSelected() {
        if (getSelection().getControl() instanceof Initable) {
            ((Initable) getSelection().getControl()).init();
        }
        if (selectionListener != null) {
            selectionListener.accept(getSelection());
        }
    }
    
    public CTabItem addTab(String title, String image, Control widget) {
        return addTab(title, image, null, widget);
    }

    public CTabItem addTab(String title, String image, String tooltip, Control widget) {
        var tab = new CTabItem(this, SWT.NONE);
        // The image is a resource name looked up through UIResources; a null or blank name leaves
        // the tab without an image.
        if (Dtils.isNotBlank(image)) {
            tab.setImage(UIResources.getImage(image));
        }
        tab.setText(title);
        tab.setControl(widget);
        tab.setToolTipText(Dtils.emptyIfNull(tooltip));
        return tab;
    }

    /**
     * Matching is exact and case-sensitive, and the first matching tab wins. If nothing matches,
     * the selection is unchanged and nothing fires. SWT does not send selection events for
     * programmatic selection, so tabSelected is called explicitly.
     */
    public void setSelection(String tabLabel) {
        for (var tab : getItems()) {
            if (tab.getText().equals(tabLabel)) {
                setSelection(tab);
                tabSelected();
                break;
            }
        }
    }

    /**
     * Returns null when no tab is selected.
     */
    public Control getSelectedWidget() {
        return getSelection() != null ? getSelection().getControl() : null;
    }
    
    public void setSelectionListener(Consumer<CTabItem> selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Like setSelection(String) but for a known item; tabSelected is called because a programmatic
     * selection fires no event.
     */
    public void setInitialSelection(CTabItem tab) {
        super.setSelection(tab);
        tabSelected();
    }
}
