/*
 * Shows a matrix with standard buttons as rows and page layouts as columns. Each cell is centred,
 * and it is tagged as unassigned and exported as "Hidden" when the model reports usage for that
 * button on that layout. The constructor builds the toolbar before the grid, so updateStatus can
 * set the status text right after the grid is created. The three filter checks and the button
 * search store a view mode or query and then call filterItems. filterItems refilters the model,
 * resets the grid rows and columns from it and refreshes the status. The layout search filters
 * only the layouts and reloads the grid the same way.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrix;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixDataProvider;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelButtons;
import com.raldefen.renrotix.internal.comparepagelayouts.model.CustomButton;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ComparePageLayoutsStandardButtonsWidget extends RfeFillingComposite {

	private ComparePageLayoutsModelButtons model;
	private RfeToolBar tb;
	private DatagridMatrix<CustomButton, MetadataResource> grid;
	/**
	 * Last button search text, null until the user searches; reused whenever the view mode
	 * changes.
	 */
	private String itemsQuery;

	/**
	 * Per-cell source for the grid; a true usage flag drives both the exported value and the tag.
	 */
	class DataProvider implements DatagridMatrixDataProvider<CustomButton, MetadataResource> {
		private ComparePageLayoutsModelButtons model;

		public DataProvider(ComparePageLayoutsModelButtons model) {
			this.model = model;
		}

		@Override
		public Object getExportValue(CustomButton row, MetadataResource col) {
			var usage = model.getItemUsage(row, col);
			// For example, a button marked as used on layout X exports "Hidden" in column X and an
			// empty cell elsewhere.
			return usage ? "Hidden" : "";
		}

		@Override
		public List<String> getLabels(CustomButton row, MetadataResource col) {
			var labels = new ArrayList<String>();
			labels.add("RENROTIX_HALIGN_CENTER");
			var usage = model.getItemUsage(row, col);
			// A used button is tagged unassigned, matching the "Hidden" export value.
			if (usage)
				labels.add("RENROTIX_UNASSIGNED");
			return labels;
		}
	}

	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private boolean highlightDifferences = true;

	public ComparePageLayoutsStandardButtonsWidget(Composite parent, ComparePageLayoutsModelButtons model) {
		super(parent);
		this.model = model;
		// Order matters: updateStatus inside createGrid relies on tb already being set.
		createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		var options = new DatagridMatrixOptions<CustomButton, MetadataResource>();
		options.setDefaultRowHeaderWidth(400);
		options.setColumns(model.getLayouts());
		options.setRows(model.getItems());
		options.setDataProvider(new DataProvider(model));
		// Header of the row-name column in exported data.
		options.setExportRowHeaderColumnName("Standard Buttons (Hidden)");
		this.grid = new DatagridMatrix<>(comp, options);
		updateStatus();
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		// This menu offers only the all, difference and same modes; each callback ignores the
		// checked flag and selects its own mode.
		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all,
					checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference,
					checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same,
					checked -> changeViewMode(ProsetCompareViewMode.same));
		});

		tb.addSearch("buttons", "Filter Buttons", "Filters Buttons", val -> filterItems(val));
		tb.addSearch("layouts", "Filter Layouts", "Filters Layouts", val -> filterLayouts(val));
		tb.separator();
		tb.addStatus();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		// Reruns the filter with the stored query so that the mode and the text apply together.
		filterItems();
	}

	public void filterItems(String query) {
		this.itemsQuery = query;
		filterItems();
	}

	public void filterItems() {
		// Returns without filtering until the grid has been built.
		if (grid == null)
			return;
		model.filterItems(viewMode, itemsQuery);
		// Passes both lists again, since the grid input is replaced as a whole.
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void filterLayouts(String val) {
		model.filterLayouts(val);
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void updateStatus() {
		// Skips the update while the toolbar is still missing.
		if (tb == null)
			return;
		tb.setStatus(model.getStatus());
	}

}
