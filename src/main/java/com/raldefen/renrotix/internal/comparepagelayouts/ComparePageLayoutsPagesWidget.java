/*
 * Shows which pages appear on which page layouts in a matrix grid, with page names as rows and
 * layouts as columns. A toolbar offers a view-mode menu and two search boxes. Each asks the shared
 * model to filter its items or layouts, then reloads the grid from the model's lists and refreshes
 * the status. The page-name query is stored so a later mode change re-applies it, while the layout
 * query lives only in the model.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrix;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixDataProvider;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelPages;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ComparePageLayoutsPagesWidget extends RfeFillingComposite {

	private ComparePageLayoutsModelPages model;
	private RfeToolBar tb;
	private DatagridMatrix<String, MetadataResource> grid;
	private String itemsQuery;

	/**
	 * Rows here are plain page-name strings, and the model reports, for each page and layout,
	 * whether the page is assigned there.
	 */
	class DataProvider implements DatagridMatrixDataProvider<String, MetadataResource> {
		private ComparePageLayoutsModelPages model;

		public DataProvider(ComparePageLayoutsModelPages model) {
			this.model = model;
		}

		@Override
		public Object getExportValue(String row, MetadataResource col) {
			boolean assigned = model.getItemUsage(row, col);
			// Export writes "Assigned" for a true cell and an empty string otherwise.
			return assigned ? "Assigned" : "";
		}

		@Override
		public List<String> getLabels(String row, MetadataResource col) {
			List<String> labels = new ArrayList<String>();
			labels.add("RENROTIX_HALIGN_CENTER");
			
			boolean assigned = model.getItemUsage(row, col);
			// Only assigned cells get a second label; an unassigned cell carries the centering
			// label alone.
			if (assigned) {
				labels.add("RENROTIX_ASSIGNED");
			}
			
			return labels;
		}
	}

	/**
	 * Current filter mode, starting as all and re-applied on every search.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private boolean highlightDifferences = true;

	public ComparePageLayoutsPagesWidget(Composite parent, ComparePageLayoutsModelPages model) {
		super(parent);
		this.model = model;
		createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		DatagridMatrixOptions<String, MetadataResource> options = new DatagridMatrixOptions<>();
		options.setDefaultRowHeaderWidth(400);
		options.setColumns(model.getLayouts());
		// Initial rows and columns are the model's lists at construction time.
		options.setRows(model.getItems());
		options.setDataProvider(new DataProvider(model));
		options.setExportRowHeaderColumnName("Page");
		
		grid  = new DatagridMatrix<String, MetadataResource>(comp, options );
		
		// The toolbar already exists because the constructor creates it first.
		updateStatus();
	}



	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			// Each item sets its own mode and re-filters; the checked flag is ignored, so picking
			// an item always selects that mode.
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all, checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference, checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same, checked -> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Visible", viewMode == ProsetCompareViewMode.anyaccess, checked -> changeViewMode(ProsetCompareViewMode.anyaccess));
			mgr.addCheck("Not Visible", viewMode == ProsetCompareViewMode.noaccess, checked -> changeViewMode(ProsetCompareViewMode.noaccess));
		});

		tb.addSearch("buttons", "Filter Pages", "Filters Pages", val -> filterItems(val));
		tb.addSearch("layouts", "Filter Layouts", "Filters Layouts", val -> filterLayouts(val));
		tb.separator();
		tb.addStatus();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterItems();
	}
	
	public void filterItems(String query) {
		// Stored so that a later view-mode change keeps the same page filter.
		itemsQuery = query;
		filterItems();
	}
	
	public void filterItems() {
		// Returns early while the grid has not been built yet.
		if(grid == null) {
			return;
		}
		model.filterItems(viewMode, itemsQuery);
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void filterLayouts(String val) {
		// The layout query goes to the model only; the grid then reads both lists again.
		model.filterLayouts(val);
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void updateStatus() {
		// Skips the update while the toolbar does not exist yet.
		if (tb == null) {
			return;
		}
		tb.setStatus(model.getStatus());
	}

}
