/*
 * Shows a matrix with related-list names as rows and page layouts as columns, where each cell is
 * centred and tagged as assigned when the model reports that the layout uses the list. The
 * constructor builds the toolbar before the grid, so the status text can be written as soon as the
 * grid exists. The filter menu checks and the related-list search store a view mode or query and
 * then go through filterItems. filterItems asks the model to refilter, resets the grid input from
 * the model's current items and layouts, and refreshes the status text. The layout search
 * refilters only the layouts through the model, then reloads the grid the same way.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrix;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixDataProvider;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelRlists;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ComparePageLayoutsRlistsWidget extends RfeFillingComposite {

	private ComparePageLayoutsModelRlists model;
	private RfeToolBar tb;
	private DatagridMatrix<String, MetadataResource> grid;
	/**
	 * Last text typed into the related-list search, null until the first search; kept so that a
	 * later view-mode change reapplies it.
	 */
	private String itemsQuery;

	/**
	 * Cell source for the grid; both methods derive their result from the same model.getItemUsage
	 * answer, so the export and the on-screen tag always agree.
	 */
	class DataProvider implements DatagridMatrixDataProvider<String, MetadataResource> {
		private ComparePageLayoutsModelRlists model;

		public DataProvider(ComparePageLayoutsModelRlists model) {
			this.model = model;
		}

		@Override
		public Object getExportValue(String row, MetadataResource col) {
			var assigned = model.getItemUsage(row, col);
			// For example, a related list used on layout X exports "Assigned" in column X and an
			// empty cell elsewhere.
			return assigned ? "Assigned" : "";
		}

		@Override
		public List<String> getLabels(String row, MetadataResource col) {
			var labels = new ArrayList<String>();
			// The centring label is added for every cell, used or not.
			labels.add("RENROTIX_HALIGN_CENTER");
			var assigned = model.getItemUsage(row, col);
			if (assigned)
				labels.add("RENROTIX_ASSIGNED");
			return labels;
		}
	}

	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private boolean highlightDifferences = true;

	public ComparePageLayoutsRlistsWidget(Composite parent, ComparePageLayoutsModelRlists model) {
		super(parent);
		this.model = model;
		// Toolbar first: createGrid ends with updateStatus, which returns early while tb is still
		// null.
		createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		var options = new DatagridMatrixOptions<String, MetadataResource>();
		options.setDefaultRowHeaderWidth(400);
		options.setColumns(model.getLayouts());
		options.setRows(model.getItems());
		options.setDataProvider(new DataProvider(model));
		options.setExportRowHeaderColumnName("Related List");
		this.grid = new DatagridMatrix<>(comp, options);
		updateStatus();
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		// Each check is drawn ticked when it matches the current viewMode; its callback ignores
		// the checked flag and always switches to that mode.
		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all,
					checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference,
					checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same,
					checked -> changeViewMode(ProsetCompareViewMode.same));

			mgr.addCheck("Visible", viewMode == ProsetCompareViewMode.anyaccess,
					checked -> changeViewMode(ProsetCompareViewMode.anyaccess));
			mgr.addCheck("Not Visible", viewMode == ProsetCompareViewMode.noaccess,
					checked -> changeViewMode(ProsetCompareViewMode.noaccess));
		});

		// Search id "buttons" is used as it stands for the related-list search.
		tb.addSearch("buttons", "Filter Related Lists", "Filters Related Lists", val -> filterItems(val));
		tb.addSearch("layouts", "Filter Layouts", "Filters Layouts", val -> filterLayouts(val));
		tb.separator();
		tb.addStatus();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		// Reapplies the stored itemsQuery together with the new mode.
		filterItems();
	}

	public void filterItems(String query) {
		this.itemsQuery = query;
		filterItems();
	}

	public void filterItems() {
		// Does nothing until the grid has been created.
		if (grid == null)
			return;
		model.filterItems(viewMode, itemsQuery);
		// Both rows and columns are passed again, so the grid shows whatever the model now holds
		// for each.
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void filterLayouts(String val) {
		model.filterLayouts(val);
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void updateStatus() {
		// Status is written only once the toolbar exists.
		if (tb == null)
			return;
		tb.setStatus(model.getStatus());
	}

}
