/*
 * One editable row: a key combo with history for the given type and default keys, a value text
 * field, and a trash button. The button only calls onRemove with this row; disposing it is left to
 * the callback.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.ComboHistory;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public class KeyValueWidget extends Composite {
    private ComboHistory txtKey;
    private Text txtValue;

    public KeyValueWidget(Composite parent, String type, List<String> defaultKeys, Consumer<KeyValueWidget> onRemove) {
        super(parent, SWT.NONE);

        // Three columns hold the key, the value and the toolbar.
        setLayout(Utils.newGridLayout(3, 0, 0));
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        txtKey = new ComboHistory(this, type, defaultKeys);
        GridData gd_txtKey = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        // The key column has a fixed width while the value field grabs the remaining space.
        gd_txtKey.widthHint = 163;
        txtKey.setLayoutData(gd_txtKey);
        txtKey.setFont(Utils.getDialogTextFont());

        txtValue = new Text(this, SWT.BORDER);
        txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtValue.setFont(Utils.getDialogTextFont());

        // The toolbar is left out of the tab order, so Tab moves from key to value only.
        setTabList(new Control[]{txtKey, txtValue});

        ToolBar toolBar = new ToolBar(this, SWT.NONE);
        Utils.newToolItemButton(toolBar, null, "trash.gif", () -> {
            onRemove.accept(this);
        });
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public String getKey() {
        return txtKey.getText();
    }

    public String getValue() {
        return txtValue.getText();
    }

    public void setKey(String key) {
        // Null becomes an empty field, as SWT's setText does not accept null.
        txtKey.setText(Dtils.emptyIfNull(key));
    }

    public void setValue(String value) {
        txtValue.setText(Dtils.emptyIfNull(value));
    }
}
