package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.config.DefaultNatTableStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataToClipboardCommand;
import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.edit.command.EditUtils;
import org.eclipse.nebula.widgets.nattable.freeze.command.FreezeColumnCommand;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Spreadsheet-like grid on NatTable, built from DatagridOptions: body (data, reorder, hide/show,
 * selection, viewport, freeze), column header with optional sorting, row header and corner. It adds
 * a context menu from the menu provider (plus export items), tooltips, an open handler on
 * double-click and Ctrl+S to save. Row and column arguments are data indices unless named
 * positions.
 */
public class Datagrid extends Composite {

	private final DatagridOptions options;
	private final DatagridBodyLayer bodyLayer;
	private final NatTable natTable;
	private DatagridMenuManager menuManager;
	private IntSupplier rowAfterRefresh;

	public Datagrid(Composite parent, DatagridOptions options) {
		super(parent, SWT.NONE);
		this.options = options;
		setLayout(Utils.newGridLayout(1, 0, 0));
		DatagridDataProvider dataProvider = options.getDataProvider();

		bodyLayer = new DatagridBodyLayer(options, dataProvider, options.getColumnProvider());
		DatagridColumnHeaderLayer columnHeaderLayer = new DatagridColumnHeaderLayer(options, bodyLayer,
				options.getSortProvider());
		DatagridRowHeaderLayer rowHeaderLayer = new DatagridRowHeaderLayer(options, bodyLayer, options.getRowProvider());
		DatagridCornerLayer cornerLayer = new DatagridCornerLayer(rowHeaderLayer, columnHeaderLayer, bodyLayer);
		DatagridGridLayer gridLayer = new DatagridGridLayer(bodyLayer, columnHeaderLayer, rowHeaderLayer, cornerLayer,
				options);

		natTable = new NatTable(this, gridLayer.getGridLayer(), false);
		natTable.setLayoutData(Utils.newGridDataFilling());
		natTable.addConfiguration(new DefaultNatTableStyleConfiguration());
		natTable.addConfiguration(options.getConfigProvider() != null ? options.getConfigProvider()
				: new DatagridDefaultConfigProvider(options));
		natTable.addConfiguration(new DatagridUIBindings(this, natTable));
		natTable.addConfiguration(new RowHeaderResizeBinding());
		natTable.addConfiguration(createMouseBindings());
		natTable.configure();
		natTable.setTheme(new DatagridThemeLight());

		new DatagridTooltipProvider(natTable, dataProvider);

		// Parents that get their layout after the grid is built (or have none yet) are assumed
		// to use a GridLayout, as all grid containers do.
		if (parent.getLayout() == null || parent.getLayout() instanceof GridLayout) {
			setLayoutData(Utils.newGridDataFilling());
		}
	}

	@Override
	protected void checkSubclass() {
	}

	private AbstractUiBindingConfiguration createMouseBindings() {
		DatagridMenuProvider provider = options.getMenuProvider();
		if (options.isAddDefaultExportOptions()) {
			provider = new DatagridExportMenuProvider(this, options, options.getColumnProvider(),
					options.getRowProvider(), options.getDataProvider(), provider);
		}
		DatagridMenuProvider finalProvider = provider;
		menuManager = new DatagridMenuManager(natTable, bodyLayer.getSelectionLayer(),
				finalProvider == null ? null : req -> finalProvider.populateMenu(req.setGrid(this)));

		return new AbstractUiBindingConfiguration() {
			@Override
			public void configureUiBindings(UiBindingRegistry registry) {
				registry.registerMouseDownBinding(
						new MouseEventMatcher(SWT.NONE, GridRegion.BODY, MouseEventMatcher.RIGHT_BUTTON),
						(table, event) -> showMenu(event));
				if (options.getOpenHandler() != null) {
					// Put before the double-click edit binding, which matches every cell with an editor,
					// editable or not; an editable cell is left to it, so a double-click still edits it.
					registry.registerFirstDoubleClickBinding(
							new MouseEventMatcher(SWT.NONE, GridRegion.BODY, MouseEventMatcher.LEFT_BUTTON) {
								@Override
								public boolean matches(NatTable table, MouseEvent event, LabelStack regionLabels) {
									return super.matches(table, event, regionLabels) && (options.isEditOnSingleClick()
											|| !EditUtils.isCellEditable(table.getCellByPosition(table.getColumnPositionByX(event.x),
													table.getRowPositionByY(event.y)), table.getConfigRegistry()));
								}
							}, (table, event) -> options.getOpenHandler().accept(getSelection()));
				}
			}
		};
	}

	/**
	 * A right-click outside the selection first selects the clicked cell, as in a spreadsheet.
	 */
	private void showMenu(MouseEvent event) {
		int colPos = natTable.getColumnPositionByX(event.x);
		int rowPos = natTable.getRowPositionByY(event.y);
		ILayerCell cell = natTable.getCellByPosition(colPos, rowPos);
		if (cell != null && cell.getDisplayMode() != DisplayMode.SELECT) {
			natTable.doCommand(new SelectCellCommand(natTable, colPos, rowPos, false, false));
		}
		menuManager.setRowIndex(natTable.getRowIndexByPosition(rowPos))
				.setColumnIndex(natTable.getColumnIndexByPosition(colPos));
		menuManager.getMenu().setVisible(true);
	}

	private SelectionLayer getSelectionLayer() {
		return bodyLayer.getSelectionLayer();
	}

	public Control getControl() {
		return natTable;
	}

	/**
	 * Re-reads row and column counts and repaints; use after rows or columns were added or removed.
	 * May be called from a job (the CSV editor does while reading), so it runs on the UI thread.
	 */
	public void refresh() {
		Utils.syncExec(() -> {
			if (natTable != null && !natTable.isDisposed()) {
				natTable.refresh();
				// the refresh drops the selection; a row asked for meanwhile is selected again
				IntSupplier row = rowAfterRefresh;
				rowAfterRefresh = null;
				if (row != null) {
					selectRow(row.getAsInt());
				}
			}
		});
	}

	/**
	 * The row the supplier gives (none if negative) is selected and shown after the next refresh,
	 * for a row chosen while the rows are being read anew. Null cancels it.
	 */
	public void selectAfterRefresh(IntSupplier row) {
		rowAfterRefresh = row;
	}

	/**
	 * Repaints only, for changed cell values.
	 */
	@Override
	public void redraw() {
		if (natTable != null && !natTable.isDisposed()) {
			natTable.redraw();
		}
	}

	@Override
	public boolean setFocus() {
		return natTable.setFocus();
	}

	public void save() {
		if (options.getSaveListener() != null) {
			options.getSaveListener().run();
		}
	}

	public DatagridSelection getSelection() {
		return DatagridUtils.getSelection(getSelectionLayer());
	}

	public void setSelection(DatagridSelection selection) {
		clearSelection();
		DatagridUtils.setSelection(getSelectionLayer(), selection);
	}

	public void clearSelection() {
		getSelectionLayer().clear();
	}

	/**
	 * Selects the whole row and scrolls it into view; a negative index clears the selection.
	 */
	public void selectRow(int rowIndex) {
		if (rowIndex < 0) {
			clearSelection();
			return;
		}
		int rowPos = getSelectionLayer().getRowPositionByIndex(rowIndex);
		if (rowPos < 0) {
			return;
		}
		getSelectionLayer().selectRow(0, rowPos, false, false);
		bodyLayer.getViewportLayer().moveRowPositionIntoViewport(rowPos);
	}

	/**
	 * Query "#n[,m][,a-b]" selects the given 1-based row numbers, e.g. "#3" or "#2,5-7". Numbers
	 * that do not parse or are out of range are skipped.
	 */
	public void selectRowsByQuery(String query) {
		clearSelection();
		String spec = query == null ? "" : query.trim().replaceFirst("^#", "");
		int rowCount = options.getDataProvider().getRowCount();
		int firstPos = -1;
		for (String part : spec.split(",")) {
			String[] bounds = part.trim().split("-", 2);
			try {
				int from = Integer.parseInt(bounds[0].trim());
				int to = bounds.length > 1 ? Integer.parseInt(bounds[1].trim()) : from;
				for (int row = Math.max(from, 1); row <= Math.min(to, rowCount); row++) {
					int rowPos = getSelectionLayer().getRowPositionByIndex(row - 1);
					if (rowPos >= 0) {
						getSelectionLayer().selectRow(0, rowPos, false, true);
						firstPos = firstPos < 0 ? rowPos : Math.min(firstPos, rowPos);
					}
				}
			} catch (NumberFormatException e) {
				// not a row number
			}
		}
		if (firstPos >= 0) {
			bodyLayer.getViewportLayer().moveRowPositionIntoViewport(firstPos);
		}
	}

	/**
	 * Selected cells ordered by row, then column.
	 */
	public List<ILayerCell> getSelectedCells() {
		List<ILayerCell> cells = new ArrayList<>(getSelectionLayer().getSelectedCells());
		cells.sort(Comparator.comparingInt(ILayerCell::getRowPosition).thenComparingInt(ILayerCell::getColumnPosition));
		return cells;
	}

	/**
	 * Copies the selected cells to the clipboard, tab separated.
	 */
	public void copyValues() {
		natTable.doCommand(new CopyDataToClipboardCommand("\t", System.lineSeparator(), natTable.getConfigRegistry()));
	}

	/**
	 * Row index of the selection anchor, or -1 when nothing is selected.
	 */
	public int getAnchorRowIndex() {
		PositionCoordinate anchor = getSelectionLayer().getSelectionAnchor();
		return anchor.rowPosition < 0 ? -1 : getSelectionLayer().getRowIndexByPosition(anchor.rowPosition);
	}

	public int getAnchorColumnIndex() {
		PositionCoordinate anchor = getSelectionLayer().getSelectionAnchor();
		return anchor.columnPosition < 0 ? -1 : getSelectionLayer().getColumnIndexByPosition(anchor.columnPosition);
	}

	public int getColIndexFromPosition(int columnPosition) {
		return getSelectionLayer().getColumnIndexByPosition(columnPosition);
	}

	public int getRowIndexFromPosition(int rowPosition) {
		return getSelectionLayer().getRowIndexByPosition(rowPosition);
	}

	/**
	 * Width of the column at the given table position (the row header, when shown, is position 0).
	 */
	public int getColumnWidth(int columnPosition) {
		return natTable.getColumnWidthByPosition(columnPosition);
	}

	public void setColumnReorderConsumer(Consumer<DatagridColumnReorderEvent> consumer) {
		bodyLayer.setColumnReorderConsumer(consumer);
	}

	/**
	 * Keeps the first count columns in place while scrolling sideways.
	 */
	public void freezeColumns(int count) {
		if (count > 0) {
			natTable.doCommand(new FreezeColumnCommand(getSelectionLayer(), count - 1));
		}
	}

	public void hideColumns(List<Integer> columnIndexes) {
		bodyLayer.getColumnHideShowLayer().hideColumnIndexes(columnIndexes);
	}

	public void showAllColumns() {
		bodyLayer.getColumnHideShowLayer().showAllColumns();
	}

	public void hideRow(int rowIndex) {
		bodyLayer.getRowHideShowLayer().hideRowIndexes(rowIndex);
	}

	public void showAllRows() {
		bodyLayer.getRowHideShowLayer().showAllRows();
	}

	public void scrollToRow(int rowIndex) {
		int rowPos = getSelectionLayer().getRowPositionByIndex(rowIndex);
		if (rowPos >= 0) {
			bodyLayer.getViewportLayer().moveRowPositionIntoViewport(rowPos);
			getSelectionLayer().selectCell(0, rowPos, false, false);
		}
	}

	public void scrollToColumn(int columnIndex) {
		int colPos = getSelectionLayer().getColumnPositionByIndex(columnIndex);
		if (colPos >= 0) {
			bodyLayer.getViewportLayer().moveColumnPositionIntoViewport(colPos);
		}
	}

	/**
	 * Column order, widths, hidden columns and the like, as NatTable saves them.
	 */
	public Properties getState() {
		Properties props = new Properties();
		natTable.saveState("", props);
		return props;
	}

	/**
	 * Restores column order, widths, hidden columns and the like from a state that getState returned.
	 */
	public void loadState(Properties props) {
		natTable.loadState("", props);
	}
}
