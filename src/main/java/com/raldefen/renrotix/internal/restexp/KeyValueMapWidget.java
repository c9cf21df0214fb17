/*
 * Edits a map as a stack of KeyValueWidget rows inside containerMain, with a toolbar button below
 * that appends a blank row. setMap creates rows from a map and getMap reads them back. Removing a
 * row disposes it but leaves it in the widgets list, so readers skip disposed rows.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class KeyValueMapWidget extends Composite {

    private Map<String, Object> valuesMap;
    private List<String> defaultKeys;
    private ScrolledComposite scrolledComposite;
    private String type;
    private Composite containerMain;
    /**
     * Grows with every added row and is never pruned, so it also holds disposed rows.
     */
    private List<KeyValueWidget> widgets = new ArrayList<>();

    /**
     * Create the composite.
     * @param parent
     */
    public KeyValueMapWidget(Composite parent, String type, List<String> defaultKeys, Map<String, Object> values) {
        super(parent, SWT.NONE);
        this.type = type;
        this.defaultKeys = defaultKeys;
        this.valuesMap = values;

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);

        containerMain = new Composite(this, SWT.NONE);
        containerMain.setLayout(Utils.newGridLayout(1, 0, 0));
        containerMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        Utils.newToolItemButton(toolBar, null, "add_exc.gif", () -> addRow(null, null));
    }

    private void addRow(String key, String value) {
        KeyValueWidget widget = new KeyValueWidget(containerMain, type, defaultKeys, this::disposeWidget);
        widget.setKey(key);
        widget.setValue(value);
        widgets.add(widget);
        // Re-lays out the container so the new row gets space at once.
        containerMain.layout();
    }

    private void disposeWidget(KeyValueWidget widget) {
        Utils.dispose(widget);
        containerMain.layout();
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public Map<String, Object> getMap() {
        // Keys are matched ignoring case, so rows Accept and accept give one entry holding the
        // later row's value. Values come back as strings.
        Map<String, Object> values = Dtils.newMapIgnoreCase();
        for(KeyValueWidget widget : widgets) {
            if (Utils.isDisposed(widget)) continue;
            String key = widget.getKey();
            if (Dtils.isNotBlank(key)) {
                values.put(key, widget.getValue());
            }
        }
        return values;
    }

    public void setMap(Map<String, Object> map) {
        // A null or empty map still gets one blank row to type into.
        if (map == null || map.isEmpty()) {
            addRow(null, null);
            return;
        }

        // Rows are appended to any already present, so calling setMap twice duplicates them. Each
        // value is turned into text with TypeUtils.toString.
        for(String key : map.keySet()) {
            addRow(key, TypeUtils.toString(map.get(key)));
        }
    }

}
