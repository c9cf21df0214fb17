/*
 * Edits, in an editable table, the caller's list of sample record fields, each with a name, a type
 * and a value. The list is changed in place, so the caller reads the results from its own
 * reference. The constructor pads the list with blank rows, and "Add Field" appends one more row
 * and refreshes the table. On Close, rows without a name are dropped and each remaining value is
 * converted to its chosen type.
 */
package com.raldefen.renrotix.internal.formula;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings({ "unchecked", "deprecation" })
public class FormulaPlaygroundRecordDialog extends RfeTitleAreaDialog {

    private List<FormulaRecordEntry> entries;
    private Datatable<FormulaRecordEntry> datatable;

    public FormulaPlaygroundRecordDialog(Shell parentShell, List<FormulaRecordEntry> entries) {
        super(parentShell, "FormulaPlaygroundRecordDialog", true);
        // The list is kept by reference, so the padding, the added rows and the final filtering
        // all change the caller's list.
        this.entries = entries;

        // Adds 100 empty rows to type into; okPressed removes any that are still unnamed.
        for (int i = 0; i < 100; i++) {
            entries.add(new FormulaRecordEntry());
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Edit Record to be used for evaluation");

        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(Utils.newGridLayout());
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        DatatableOptions<FormulaRecordEntry> options = new DatatableOptions<>();
        options.setEditable(true);

        DatatableCol<FormulaRecordEntry> col = options.addTextColumn("Field", 100, value -> value.getName());
        col.setEditorValueGetter(value -> value.getName()).setEditorValueSetter((item, value) -> item.setName(TypeUtils.toString(value)));

        // An unset type shows as empty in the cell, but the editor starts at "string"; clearing
        // the choice stores a null type.
        col = options.addTextColumn("Type", 100, entry -> entry.getType() == null ? null : entry.getType().getCode());
        col.setPicklistValues(Dtils.listOf("string", "boolean", "int", "double", "date", "datetime"));
        col.setEditorValueGetter(entry -> entry.getType() == null ? "string" : entry.getType().getCode())
                .setEditorValueSetter((item, value) -> item.setType(Dtils.isBlank(value) ? null : FieldType.fromCode(TypeUtils.toString(value))));

        col = options.addTextColumn("Value", 100, value -> TypeUtils.toString(value.getValue()));
        // The editor's raw value is stored as is; conversion to the chosen type waits until
        // processEntry.
        col.setEditorValueGetter(value -> TypeUtils.toString(value.getValue())).setEditorValueSetter((item, value) -> item.setValue(value));

        datatable = new Datatable<FormulaRecordEntry>(container, options);
        datatable.setInput(entries);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);

        // A custom button id with its own listener, so pressing it only adds a row and never
        // closes the dialog.
        Button btn = createButton(parent, 999, "Add Field", false);
        btn.addSelectionListener(Utils.newSelectionAdapter(e -> addNewField()));
    }

    private void addNewField() {
        entries.add(new FormulaRecordEntry());
        datatable.refresh();
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }

    @Override
    protected void okPressed() {
        // super.okPressed sits inside the guarded block, so the dialog closes only when every
        // conversion has finished without throwing.
        Utils.runInErrorGuard(() -> {
            List<FormulaRecordEntry> validEntries = entries.stream().filter(each -> Dtils.isNotBlank(each.getName())).map(this::processEntry).collect(Collectors.toList());
            // Uses clear and addAll rather than reassigning the field, so the caller's list ends
            // up holding only the named, converted entries.
            entries.clear();
            entries.addAll(validEntries);
            super.okPressed();
        });
    }

    // A null or blank value becomes null and keeps its type; a missing type becomes string with
    // the value unchanged. Otherwise the value is converted by type: type int with value "42" is
    // passed to TypeUtils.toInteger, while a string type falls through unchanged.
    private FormulaRecordEntry processEntry(FormulaRecordEntry entry) {
        if (entry.getValue() == null || Dtils.isBlank(entry.getValue().toString())) {
            entry.setValue(null);
            return entry;
        }

        if (entry.getType() == null) {
            entry.setType(FieldType.string);
            return entry;
        }

        if (entry.getType() == FieldType.boolean_) {
            entry.setValue(TypeUtils.toBoolean(entry.getValue()));
        }

        if (entry.getType() == FieldType.boolean_) {
            entry.setValue(TypeUtils.toBoolean(entry.getValue()));
        }

        if (entry.getType() == FieldType.boolean_) {
            entry.setValue(TypeUtils.toBoolean(entry.getValue()));
        }

        if (entry.getType() == FieldType.int_) {
            entry.setValue(TypeUtils.toInteger(entry.getValue()));
        }

        if (entry.getType() == FieldType.double_) {
            entry.setValue(TypeUtils.toDouble(entry.getValue()));
        }

        if (entry.getType() == FieldType.date) {
            entry.setValue(TypeUtils.toDate(entry.getValue()));
        }

        if (entry.getType() == FieldType.datetime) {
            entry.setValue(TypeUtils.toDateTime(entry.getValue()));
        }

        return entry;
    }

}
