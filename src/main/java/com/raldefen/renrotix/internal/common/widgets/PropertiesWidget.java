/*
 * Searchable two-column grid of name/value properties, built from a list or from a map whose
 * entries become Property objects. The constructor builds the search tool bar, then the grid, then
 * sorts the list and sets it as input. The search box filters grid rows through setSearchRows.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PropertiesWidget extends RfeMarginComposite {
    private DatatableGrid<Property> datatable;
    private Connection conn;

    public PropertiesWidget(Composite parent, Connection conn, Map<String, Object> props) {
        // Delegates after turning each map entry into a Property with that key and value.
        this(parent, conn, mapToProperties(props));
    }

    public PropertiesWidget(Composite parent, Connection conn, List<Property> props) {
        super(parent, SWT.NONE);
        this.conn = conn;
        // The tool bar comes first so it sits above the grid. Its search lambda reads datatable
        // only when the user types, which is after createViewer has set it.
        createToolBar(this);
        createViewer(this);

        // Sorts the caller's list in place using Property's natural order.
        Collections.sort(props);
        datatable.setInput(props);
    }

    private void createToolBar(Composite parent) {
        RfeToolBar bar = new RfeToolBar(parent);
        bar.addSearch(val -> datatable.setSearchRows(val));
    }

    private static List<Property> mapToProperties(Map<String, Object> map) {
        List<Property> propsList = new ArrayList<>();
        for (String key : map.keySet()) {
            propsList.add(new Property().setName(key).setValue(map.get(key)));
        }
        return propsList;
    }

    @Override
    protected void checkSubclass() {
    }

    private void createViewer(Composite parent) {
        DatatableOptions<Property> options = new DatatableOptions<Property>();
        options.setConnection(conn);
        options.setShowFilter(false);
        // The canonical class name gives every instance of this widget the same table id.
        options.setTableId(getClass().getCanonicalName());
        options.setMenuHandler(this::addPopupItems);

        options.addColumn("Name", DatatableColType.text, 275, value -> value.getName());
        options.addColumn("Value", DatatableColType.text, 500,
            value -> {
                // Boolean values show no text, only the checked or unchecked image from the third
                // function. UILabelProvider values show their UI label, and other values are
                // returned as they are.
                if (value.getValue() instanceof Boolean) {
                    return "";
                }
                return value.getValue() instanceof UILabelProvider ? ((UILabelProvider) value.getValue()).getUILabel() : value.getValue();
            },
            value -> {
                if (value.getValue() instanceof Boolean) {
                    return Dtils.isTrue((Boolean) value.getValue()) ? UIResources.getImageChecked() : UIResources
                            .getImageUnchecked();
                }
                return null;
            });

        datatable = new DatatableGrid<Property>(parent, options);

    }

    private void addPopupItems(RfeMenuManager mgr) {

    }

    public void setProperties(List<Property> props) {
        // Replaces the rows without the sort the constructor applies, then refreshes the grid.
        datatable.setInput(props);
        datatable.refresh();
    }
}
