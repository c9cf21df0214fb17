/*
 * Shows the picklist values of one field in a grid. When the field has a controller, a toolbar
 * combo narrows the list to the values valid for one controlling value. The constructor looks the
 * field up through getSobjectInProgress, caches its values sorted by value, and then builds the
 * toolbar, the grid and the first input in that order. setInput filters the cache by the selected
 * controlling value and sorts the result by order before handing it to the grid.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PicklistValuesWidget extends RfeMarginComposite {
    private Connection conn;
    private String sobjName;
    private String fieldName;

    private RfeToolBar tb;
    private DatatableGrid<PicklistValue> grid;
    private SobjectField field;
    private List<PicklistValue> values;
    private String controllingValue;

    public PicklistValuesWidget(Composite parent, Connection conn, String sobjName, String fieldName) {
        super(parent);

        this.conn = conn;
        this.sobjName = sobjName;
        this.fieldName = fieldName;

        this.field = conn.getSobjectInProgress(sobjName).getField(fieldName);
        // The values are pre-sorted by value text. The later sort by order is stable, so values
        // with the same order stay alphabetical: "b" and "a" that both have order 1 show as "a",
        // "b".
        this.values = field.getPicklistValues().stream().sorted(TypeUtils.compare(v -> v.getValue())).collect(Collectors.toList());

        createToolbar();
        createGrid();
        setInput();
    }

    private void setInput() {
        // A blank selection or "all" (in any case) shows every value. Any other selection keeps
        // only the values whose controlled values contain it.
        List<PicklistValue> filteredValues = Dtils.isBlank(controllingValue) || "all".equalsIgnoreCase(controllingValue)
            ? values
            : values.stream().filter(v -> v.getControlledValues().contains(controllingValue)).collect(Collectors.toList());

        grid.setInput(filteredValues.stream().sorted(TypeUtils.compare(PicklistValue::getOrder)).collect(Collectors.toList()));
    }

    private void createGrid() {
        DatatableOptions<PicklistValue> options = new DatatableOptions<>();
        options.setTableId(this.getClass().getSimpleName());
        // The grid's status text goes straight to the toolbar status.
        options.setStatusConsumer(s -> tb.setStatus(s));
        options.setShowFilter(false);
        options.setRecordsPlural("Picklist Values");
        options.setShowRowNums(true);

        options.addColumn("Label", DatatableColType.text, 200, v -> v.getLabel());
        options.addColumn("Value", DatatableColType.text, 200, v -> v.getValue());
        options.addColumn("Default", DatatableColType.boolean_, 100, v -> v.isDefaultValue());
        options.addColumn("Active", DatatableColType.boolean_, 100, v -> v.isActive());
        options.addColumn("Valid For", DatatableColType.text, 100, v -> Dtils.toSpacedCsv(v.getControlledValues()));
        options.addColumn("Order", DatatableColType.number, 100, v -> v.getOrder());

        grid = new DatatableGrid<>(this, options);

    }

    private void createToolbar() {
        tb = new RfeToolBar(this);

        // The search callback reads grid only when it is called, so the toolbar can be created
        // before the grid.
        tb.addSearchRows(v -> grid.setSearchRows(v));

        // The controlling-value combo is added only when the field names a controller.
        if (Dtils.isNotBlank(field.getControllerName())) {
            KeyValueCombo2 cbo = new KeyValueCombo2(tb, getControllingValues(), "all");
            cbo.setText("all");
            cbo.setSelectionConsumer(val -> {
                // A new selection is stored and the grid is re-filtered from the cached values,
                // with no new lookup.
                controllingValue = val;
                setInput();
            });
            tb.addControl(cbo, 200);
        }

        tb.addStatus();
    }

    private List<Pair<String, String>> getControllingValues() {
        List<Pair<String, String>> values = new ArrayList<>();
        // "all" comes first as the key of the "Select Controlling Value" entry, and setInput
        // treats it as no filter.
        values.add(new Pair<>("all", "Select Controlling Value"));

        Set<String> controllingValues = new HashSet<String>();

        field.getPicklistValues().forEach(v -> controllingValues.addAll(v.getControlledValues()));
        // The set removes repeated values and the list is then sorted, so values valid for
        // {"US","CA"} and {"US"} give all, CA, US.
        values.addAll(controllingValues.stream().sorted().map(v -> new Pair<>(v, v)).collect(Collectors.toList()));
        return values;
    }

}
