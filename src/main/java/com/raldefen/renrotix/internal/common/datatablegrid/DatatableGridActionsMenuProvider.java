/*
 * Adds context-menu entries to a datatable grid: a separator, a "View Value" item for the clicked
 * cell, and copy/export items from ExportManager. Records are turned into Record objects keyed by
 * column UI label, with each column's display value. The suppliers given to ExportManager do that
 * conversion only when they are called, while the row counts are taken when the menu is built.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.export.ExportManager;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DatatableGridActionsMenuProvider<T> {

    /**
     * Each row becomes one Record with one entry per column, in the options' column order, using
     * the display value rather than any search value.
     */
    private List<Record> convertToRecords(DatatableOptions<T> options, List<T> records) {
        return Utils.initList(records).stream().map(r -> {
            Record rec = new Record();
            options.getColumns().forEach(col -> rec.set(col.getUILabel(), col.getDisplayValueProvider().apply(r)));
            return rec;
        }).collect(Collectors.toList());
    }

    /**
     * Describes every column as a Field with its label and field type, in column order.
     */
    private List<Field> convertToFields(DatatableOptions<T> options) {
        return options.getColumns().stream().map(c -> new Field(c.getUILabel(), c.getType().getFieldType()))
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list when nothing is selected. Otherwise it maps each selected column index
     * to that column, keeping its width.
     */
    private List<Field> getSelectedFields(List<Field> allFields, DatagridMenuRequest req, DatatableGrid<T> grid) {
        if (req.getSelection().isEmpty()) {
            return new ArrayList<>();
        }
        List<Field> cols = req.getSelection().getSelectedColumns().stream()
                .map(colIndex -> grid.getOptions().getColumn(colIndex))
                .map(f -> new Field(f.getUILabel(), f.getType().getFieldType()).setWidth(f.getWidth()))
                .collect(Collectors.toList());

        return cols;
    }

    private void addCopyExportMenuItems(DatagridMenuRequest req, RfeMenuManager mgr, DatatableGrid<T> grid) {
        DatatableOptions<T> options = grid.getOptions();
        // Exporting "all" covers the model's filtered records, not every record the grid holds.
        Supplier<List<Record>> allRecordsSupplier = () -> convertToRecords(options, grid.getModel().getFilteredRecords());
        Supplier<List<Record>> selectedRecordsSupplier = () -> convertToRecords(options, grid.getSelections());
        List<Field> allFields = convertToFields(options);
        List<Field> selectedFields = getSelectedFields(allFields, req, grid);

        new ExportManager().addMenuItems(options.getTitle(), mgr, selectedFields, allFields, grid.getSelections().size(),
                grid.getModel().getFilteredRecords().size(), selectedRecordsSupplier, allRecordsSupplier,
                options.getCopyOtherMenuManager(), options.getExportOtherMenuManager());
    }

    /**
     * Order matters: the separator comes first, then View Value, then the copy and export items.
     */
    public void accept(DatagridMenuRequest req, DatatableGrid<T> grid) {

        RfeMenuManager mgr = req.getMenuManager();
        mgr.separator();
        addViewValueMenuItem(req, mgr, grid);
        addCopyExportMenuItems(req, mgr, grid);
    }

    private void addViewValueMenuItem(DatagridMenuRequest req, RfeMenuManager mgr, DatatableGrid<T> grid) {

        // A negative anchor column or row means the menu was not opened on a data cell, so no item
        // is added.
        if (req.getAnchorColumn() < 0 || req.getAnchorRow() < 0) {
            return;
        }

        // The value is read when the menu is built, so the dialog shows the value as it was at
        // that moment.
        Object value = grid.getDataProvider().getDataValue(req.getAnchorColumn(), req.getAnchorRow());
        if (value == null) {
            return;
        }
        mgr.add("View Value", () -> Utils.showLongText( "Cell Value", TypeUtils.toString(value)));
    }

}
