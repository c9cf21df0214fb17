/*
 * Supplies the grid's single row-header column, showing each visible field's UI label at a fixed
 * width of 450 and left-aligned. Row count and row order come from the model's filtered field
 * list, so the header lines up with the data rows.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class PermissionsSecurityRowProvider implements DatagridRowProvider {

  private PermissionsSecurityModel model;

  public PermissionsSecurityRowProvider(PermissionsSecurityModel model) {
    this.model = model;
  }

  @Override
  public int getRowCount() {
    return model.getFields().size();
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public int getWidth(int columnIndex) {
    return 450;
  }

  @Override
  public Object getDataValue(int columnIndex, int rowIndex) {
    // The column index is ignored because there is only one column; the row index refers to the
    // filtered field list.
    return model.getField(rowIndex).getUILabel();
  }

  @Override
  public HorizontalAlignmentEnum getHorizontalAlign() {
    return HorizontalAlignmentEnum.LEFT;
  }

  @Override
  public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {}
}
