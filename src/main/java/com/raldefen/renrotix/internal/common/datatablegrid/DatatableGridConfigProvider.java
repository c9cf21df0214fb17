/*
 * Configures a NatTable registry for a datatable grid: the default configuration first, then, for
 * editable tables only, a painter or editor per column. The column's UI label, prefixed with
 * "COL_", is the config label each registration is keyed on. Editors are chosen in a fixed order
 * of precedence.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDefaultConfigProvider;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableModel;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;

public class DatatableGridConfigProvider<T> extends DatagridDefaultConfigProvider {

    private DatatableModel<T> model;
    private DatatableOptions<T> options;

    public DatatableGridConfigProvider(DatatableModel<T> model, DatatableOptions<T> options) {
        super(options.getGridOptions());
        this.model = model;
        this.options = options;
    }

    @Override
    public void configureRegistry(IConfigRegistry configRegistry) {
        super.configureRegistry(configRegistry);

        // For a table that is not editable this returns before any column setup, so boolean
        // columns get no checkbox painter either.
        if (!options.isEditable()) {
            return;
        }

        for (DatatableCol<T> col : options.getColumns()) {
            String gridLabel = new StringBuilder("COL_").append(col.getUILabel()).toString();

            // In an editable table, a read-only boolean column still shows a checkbox but gets no
            // editor.
            if (!col.isEditable()) {
                if (col.getType() == DatatableColType.boolean_) {
                    configureCheckboxPainter(configRegistry, gridLabel);
                }
                continue;
            }

            // The first matching case wins. A boolean column always gets the checkbox editor, then
            // a dialog editor or a picklist combo takes precedence over text editing. An editable
            // column of another type matching none of these gets no editor here.
            if (col.getType() == DatatableColType.boolean_) {
                configureCheckboxEditor2(configRegistry, gridLabel);
            } else if (col.getDialogEditor() != null) {
                registerDialogEditor(configRegistry, gridLabel, col.getDialogEditor());
            } else if (!col.getPicklistValues().isEmpty()) {
                configureComboEditor(configRegistry, gridLabel, col.getPicklistValues(), col.isRestrictedPicklist());
            } else if (col.getType() == DatatableColType.text) {
                if (col.isTextArea()) {
                    configureTextAreaEditor(configRegistry, gridLabel);
                } else {
                    configureTextEditor(configRegistry, gridLabel);
                }
            }
        }
    }

}
