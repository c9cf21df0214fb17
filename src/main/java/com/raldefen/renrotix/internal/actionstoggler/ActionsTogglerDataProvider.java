/*
 * Adapts an ActionsTogglerModel to a ten-column read-only datagrid, one row per model item. Cell
 * text, export text, tooltips and styling labels are all looked up by row index through the model.
 * Column 0 shows no text: its active or inactive state is conveyed only through config labels and
 * export text.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class ActionsTogglerDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {

	private ActionsTogglerModel model;

	public ActionsTogglerDataProvider(ActionsTogglerModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getItems().size();
	}

	@Override
	public int getColumnCount() {
		// Fixed to match the ten cases 0 to 9 in getDataValue; any other index falls to the
		// default and yields an empty string.
		return 10;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {

		ActionsTogglerItem item = getRawValue(rowIndex);

		switch (columnIndex) {
		case 0:
			// Left blank on purpose; accumulateConfigLabels styles this cell from item.isActive()
			// instead.
			return "";
		case 1:
			return Utils.toLabel(item.getType().name());
		case 2:
			return item.getSobject();
		case 3:
			return item.getLabel();
		case 4:
			return item.getName();
		case 5:
			return item.getDescription();
		case 6:
			return item.getCreatedBy();
		case 7:
			return item.getCreatedAt();
		case 8:
			return item.getModifiedBy();
		case 9:
			return item.getModifiedAt();
		default:
			return "";
		}
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
	}

	private ActionsTogglerItem getRawValue(int rowIndex) {
		return model.getItem(rowIndex);
	}

	@Override
	public Object getExportValue(int colIndex, int rowIndex) {
		if (colIndex == 0) {
			// An active item exports as "Enabled" and an inactive one as an empty string, since
			// the grid cell itself holds no text.
			return getRawValue(rowIndex).isActive() ? "Enabled" : "";
		} else {
			return getDataValue(colIndex, rowIndex);
		}
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnIndex, int rowIndex) {

		ActionsTogglerItem item = getRawValue(rowIndex);

		// Only column 0 gets the active or inactive label, plus centring.
		if (columnIndex == 0) {
			if (item.isActive()) {
				configLabels.addLabel("RENROTIX_ACTIVE");
			} else {
				configLabels.addLabel("RENROTIX_INACTIVE");
			}
			configLabels.addLabel("RENROTIX_HALIGN_CENTER");
		}

		// Error styling takes precedence, so a row that has errors and is also updated gets only
		// RENROTIX_ERROR_ROW, never both labels.
		if (item.hasErrors()) {
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		} else if (model.isUpdated(rowIndex)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");
		}

	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(rowIndex);
	}
}
