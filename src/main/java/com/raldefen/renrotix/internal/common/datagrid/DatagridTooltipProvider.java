/*
 * Shows tooltips for body cells. It asks the data provider first and falls back to NatTable's
 * content tooltip when the provider gives nothing usable.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.tooltip.NatTableContentTooltip;
import org.eclipse.swt.widgets.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatagridTooltipProvider extends NatTableContentTooltip {

	private static final Logger logger = LoggerFactory.getLogger(DatagridTooltipProvider.class);
	private DatagridDataProvider dataProvider;

	public DatagridTooltipProvider(NatTable natTable, DatagridDataProvider dataProvider) {
		super(natTable, new String[] { GridRegion.BODY });
		this.dataProvider = dataProvider;
	}
	
	@Override
	protected String getText(Event event) {
		try {
			// The mouse x and y are turned into positions and then into indices, so the data
			// provider gets column and row indices rather than visible positions.
			int col = natTable.getColumnIndexByPosition(natTable.getColumnPositionByX(event.x));
			int row = natTable.getRowIndexByPosition(natTable.getRowPositionByY(event.y));
			String tooltip = dataProvider.getTooltip(col, row);
			// Only a tooltip that passes isNotBlank is used; otherwise super.getText builds the
			// tooltip from the cell's content.
			if(Dtils.isNotBlank(tooltip)) {
				return tooltip;
			}
			return super.getText(event);
		} catch(Exception e) {
			// Any exception is logged here and the method returns null, so the error does not
			// reach the SWT event handling.
			logger.error("Exception while getting tooltip", e);
		}
		return null;
	}
}
