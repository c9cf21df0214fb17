/*
 * Adapts the permissions model to a grid with one row per visible field and one column per visible
 * profile or permission set, each cell showing an AssignType. Edited text is turned into an
 * AssignType and written back only for cells whose field applies to a custom proset. Any other
 * input leaves the model unchanged, and text that names no constant also beeps. For every cell it
 * stacks style labels from the model's applicability, custom status, value, error and pending-edit
 * state. The highlightDifferences flag is set separately and read each time labels are gathered.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class PermissionsSecurityDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {

  private PermissionsSecurityModel model;
  private Datagrid datagrid;
  private boolean highlightDifferences;

  public PermissionsSecurityDataProvider(PermissionsSecurityModel model) {
    this.model = model;
  }

  @Override
  public int getRowCount() {
    return model.getFields().size();
  }

  @Override
  public int getColumnCount() {
    return model.getProsets().size();
  }

  @Override
  public Object getDataValue(int colIndex, int rowIndex) {
    // A field that does not apply to the proset shows an empty string instead of an AssignType.
    if (!model.isApplicable(colIndex, rowIndex)) {
      return "";
    }
    return getRawValue(colIndex, rowIndex);
  }

  @Override
  public void setDataValue(int colIndex, int rowIndex, Object newValue) {
    if (!model.isApplicable(colIndex, rowIndex)) {
      return;
    }
    // Only custom prosets accept edits; other cells ignore the new value without any signal.
    if (!model.isCustom(colIndex, rowIndex)) {
      return;
    }

    // Blank input clears the cell to unassigned; other text must equal a constant name exactly,
    // because valueOf is case-sensitive, so "Assigned" does not match "assigned".
    AssignType type =
        Dtils.isBlank(newValue)
            ? AssignType.unassigned
            : Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
    // No constant could be produced, so the edit is refused with a beep and the model is left
    // untouched.
    if (type == null) {
      Utils.beep();
      return;
    }
    model.setAssignment(colIndex, rowIndex, type);
  }

  private AssignType getRawValue(int colIndex, int rowIndex) {
    return model.getAssign(colIndex, rowIndex);
  }

  @Override
  public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
    // Inapplicable cells return right after one label, so they never get value, alignment or
    // highlight labels.
    if (!model.isApplicable(colIndex, rowIndex)) {
      configLabels.addLabel("RENROTIX_NULL3");
      return;
    }
    // The non-custom label is added alongside the value labels, not instead of them.
    if (!model.isCustom(colIndex, rowIndex)) {
      configLabels.addLabel("RENROTIX_NULL2");
    }
    AssignType type = getRawValue(colIndex, rowIndex);
    if (type == AssignType.unassigned) {
      configLabels.addLabel("RENROTIX_UNASSIGNED");
    } else {
      configLabels.addLabel("RENROTIX_ASSIGNED");
    }
    configLabels.addLabel("RENROTIX_HALIGN_CENTER");
    // At most one highlight is applied, in the order errors, then pending edit, then row
    // difference; the last is checked only while highlightDifferences is on.
    if (model.hasErrors(colIndex, rowIndex)) {
      configLabels.addLabel("RENROTIX_ERROR_ROW");
    } else if (model.isUpdated(colIndex, rowIndex)) {
      configLabels.addLabel("RENROTIX_HIGHLIGHT2");
    } else if (highlightDifferences && model.isRowDiffers(rowIndex)) {
      configLabels.addLabel("RENROTIX_HIGHLIGHT3");
    }
  }

  @Override
  public String getTooltip(int colIndex, int rowIndex) {
    return model.getTooltip(colIndex, rowIndex);
  }

  /**
   * Returns this so the call can be chained after the constructor.
   */
  public PermissionsSecurityDataProvider setDatagrid(Datagrid datagrid) {
    this.datagrid = datagrid;
    return this;
  }

  /**
   * Takes effect the next time the grid asks for labels; nothing is refreshed here.
   */
  public void setHighlightDifferences(boolean highlightDifferences) {
    this.highlightDifferences = highlightDifferences;
  }
}
