/*
 * Supplies the row-header grid for the object comparison: a single centred column, 300 wide, whose
 * rows are the model's visible objects shown by label.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ObjectSecurityRowProvider implements DatagridRowProvider {
    private ObjectSecurityModel model;

    public ObjectSecurityRowProvider(ObjectSecurityModel model) {
        super();
        this.model = model;
    }

    @Override
    public int getRowCount() {
        // Follows the filtered list, so the count changes after each filterObjects call.
        return model.getObjects().size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getWidth(int columnIndex) {
        return 300;
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        // The column index is ignored, because the label depends only on the row.
        return model.getObjectDisplayLabel(columnIndex, rowIndex);
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {

    }

    @Override
    public HorizontalAlignmentEnum getHorizontalAlign() {
        return HorizontalAlignmentEnum.CENTER;
    }
}
