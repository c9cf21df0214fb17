/*
 * Shows one field name of an sObject in a read-only text box and lets the user pick it from a
 * field picker dialog. The dialog opens on a double-click, on a click while the box is empty, or
 * from the search button beside it. A confirmed pick replaces the text, and every text change runs
 * the update callback, so the owner learns of each new choice. Nothing opens while no sObject is
 * set.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class PickableField extends Composite {
    private Text txtField;
    private SobjectDetails sobject;
    private Connection conn;
    /**
     * Passed to the picker dialog as its field filter, so only fields it accepts are offered.
     */
    private java.util.function.Predicate<SobjectField> fieldPredicate;

    /**
     * Create the composite.
     * 
     * @wbp.parser.constructor
     */
    public PickableField(Composite parent, Connection conn, SobjectDetails sobject, java.util.function.Predicate<SobjectField> fieldPredicate, Runnable updateCallback) {
        super(parent, SWT.NONE);
        this.conn = conn;
        this.sobject = sobject;
        this.fieldPredicate = fieldPredicate;
        
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);
        
        txtField = new Text(this, SWT.BORDER | SWT.READ_ONLY);
        // setText also fires this listener, so picks made in searchForField and calls to clear
        // reach the owner as well. A null callback is skipped.
        txtField.addModifyListener(e -> {
            if(updateCallback != null) {
                updateCallback.run();
            }
        });
        txtField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                searchForField();
            }

            @Override
            public void mouseDown(MouseEvent e) {
                // An empty box opens the picker on a single click. Once a field is shown, it takes
                // a double-click or the search button to change it.
                if(Dtils.isBlank(txtField.getText())) {
                    searchForField();
                }
            }
        });
        GridData gd_txtField = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_txtField.heightHint = 17;
        txtField.setLayoutData(gd_txtField);
        txtField.setFont(Utils.getDialogTextFont());
        
        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        ToolItem tltmSearch = new ToolItem(toolBar, SWT.NONE);
        tltmSearch.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                searchForField();
            }
        });
        tltmSearch.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/search3.png"));

    }
    protected void searchForField() {
        // Without an sObject there are no fields to list, so the picker is not opened.
        if(sobject == null) {
            return;
        }
        // The picker allows one field only and hides child fields.
        FieldPickerDialog dialog = new FieldPickerDialog(Utils.getMainShell(), conn, sobject, new FieldPickerOptions().setMulti(false).setShowChildFields(false).setFieldFilterer(fieldPredicate));
        // Cancelling leaves the current text as it is. Confirming with nothing selected empties
        // the box.
        if (Utils.isOk(dialog.open())) {
            if(dialog.getSelectedFields().isEmpty()) {
                txtField.setText("");
            } else {
                txtField.setText(dialog.getSelectedFields().get(0));
            }
        }
        // Focus returns to the box whether or not the dialog was confirmed.
        txtField.setFocus();
    }
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public void clear() {
        txtField.setText("");
    }
    /**
     * Returns the text as shown, untrimmed, and an empty string when no field has been picked.
     */
    public String getField() {
        return txtField.getText();
    }

}
