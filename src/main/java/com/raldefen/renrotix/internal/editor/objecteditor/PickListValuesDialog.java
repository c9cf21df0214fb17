/*
 * Read-only dialog that lists one field's picklist values in a grid with label, value, default,
 * active and order columns. The rows are sorted by their order number before they are shown. The
 * only button is Close. The window opens at its saved size when dialog settings exist, and
 * otherwise at a fixed 512 by 338.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.RfeDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PickListValuesDialog extends RfeDialog {
    private final SobjectField field;

    public PickListValuesDialog(Shell parentShell, SobjectField field) {
        super(parentShell);
        this.field = field;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The title uses the field label, so a field labelled "Stage" gives "Picklist Values for
        // Stage".
        newShell.setText("Picklist Values for " + field.getLabel());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(Utils.newGridLayout(1, 5, 0));

        DatatableOptions<PicklistValue> options = new DatatableOptions<>();
        // The simple class name serves as the table id, so every instance of this dialog shares
        // one id.
        options.setTableId(this.getClass().getSimpleName());
        options.setShowRowNums(true);
        options.addColumn("Label", DatatableColType.text, 200, pickValue -> pickValue.getLabel());
        options.addColumn("Value", DatatableColType.text, 200, pickValue -> pickValue.getValue());
        options.addColumn("Default", DatatableColType.boolean_, 100, pickValue -> pickValue.isDefaultValue());
        options.addColumn("Active", DatatableColType.boolean_, 100, pickValue -> pickValue.isActive());
        options.addColumn("Order", DatatableColType.int_, 50, pickValue -> pickValue.getOrder());

        DatatableGrid<PicklistValue> datatable = new DatatableGrid<>(container, options);
        // The values are sorted ascending by order into a new list, so the field's own list keeps
        // its order. Values with orders 3, 1 and 2 appear as 1, 2, 3.
        datatable.setInput(field.getPicklistValues().stream().sorted(TypeUtils.compare(v -> v.getOrder()))
                .collect(Collectors.toList()));
        datatable.setLayoutData(Utils.newGridDataFilling());
        datatable.setFocus();

        return container;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Close is registered under CANCEL_ID and as the default button, so Enter or Close ends
        // the dialog with the cancel result, and nothing is saved.
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", true);
    }

    @Override
    protected Point getInitialSize() {
        // Saved dialog settings take priority over the fixed size.
        if (isDialogSettingsAvailable())
            return super.getInitialSize();
        else
            return new Point(512, 338);
    }
}
