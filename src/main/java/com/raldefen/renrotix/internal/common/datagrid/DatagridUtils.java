/*
 * Converts between a NatTable SelectionLayer and DatagridSelection. getSelection reads the
 * selected positions and stores their underlying indices. setSelection clears the layer, maps the
 * stored indices back to positions and selects each row and column pair.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatagridUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(DatagridUtils.class);

	public static DatagridSelection getSelection(SelectionLayer selectionLayer) {

		List<Integer> rows = new ArrayList<Integer>();
		List<Integer> columns = new ArrayList<Integer>();
		// A null layer gives a selection with both lists empty, not null.
		if (selectionLayer == null) {
			return new DatagridSelection(rows, columns);
		}
		selectionLayer.getSelectedRowPositions().forEach(range -> {
			// Each range includes start and excludes end; a range 3..5 adds the indices of
			// positions 3 and 4.
			for (int i = range.start; i < range.end; i++) {
				rows.add(selectionLayer.getRowIndexByPosition(i));
			}
		});
		int[] colArray = selectionLayer.getSelectedColumnPositions();
		for (int i = 0; i < colArray.length; i++) {
			columns.add(selectionLayer.getColumnIndexByPosition(colArray[i]));
		}
		return new DatagridSelection(rows, columns);
	}

	public static void setSelection(SelectionLayer selectionLayer, DatagridSelection sel) {

		try {
			selectionLayer.clear();
			// Every row is paired with every column, so rows [1,2] and columns [0,4] select four
			// cells. The ctrl flag true adds each cell to the selection instead of replacing it.
			for (int rowIndex : sel.getSelectedRows()) {
				int row = selectionLayer.getRowPositionByIndex(rowIndex);
				if (sel.getSelectedColumns() == null) {
					selectionLayer.selectCell(0, row, false, true);
				}
				if (sel.getSelectedColumns() != null) {
					for (int colIndex : sel.getSelectedColumns()) {
						int col = selectionLayer.getColumnPositionByIndex(colIndex);
						selectionLayer.selectCell(col, row, false, true);
					}

				}
			}

		} catch (Exception e) {
			// An exception part way through leaves the layer holding only the cells selected
			// before it.
			e.printStackTrace();
		}
	}
}
