/*
 * Shows which custom buttons appear on which page layouts in a matrix grid, with buttons as rows
 * and layouts as columns. A toolbar offers a view-mode menu and two search boxes. Each of these
 * asks the shared model to filter its items or layouts, then hands the model's current lists back
 * to the grid and refreshes the status. The constructor builds the toolbar before the grid, so the
 * null guards cover calls made while the widget is still being built.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.core.utils.Dtils;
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

public class ComparePageLayoutsCustomButtonsWidget extends RfeFillingComposite {

	private ComparePageLayoutsModelButtons model;
	private RfeToolBar tb;
	private DatagridMatrix<CustomButton, MetadataResource> grid;
	private String itemsQuery;
	
	/**
	 * Answers the grid cell by cell: the row is a custom button, the column a layout, and the
	 * model's getItemUsage says whether that button is assigned there.
	 */
	class DataProvider implements DatagridMatrixDataProvider<CustomButton, MetadataResource> {
		private ComparePageLayoutsModelButtons model;

		public DataProvider(ComparePageLayoutsModelButtons model) {
			this.model = model;
		}

		@Override
		public Object getExportValue(CustomButton row, MetadataResource col) {
			boolean assigned = model.getItemUsage(row, col);
			// Export writes "Assigned" for a true cell and an empty string otherwise.
			return assigned ? "Assigned" : "";
		}

		@Override
		public List<String> getLabels(CustomButton row, MetadataResource col) {
			List<String> labels = new ArrayList<String>();
			// Every cell first gets the centering label, then exactly one of the assigned or
			// unassigned labels, so each list has two entries.
			labels.add("RENROTIX_HALIGN_CENTER");
			
			boolean assigned = model.getItemUsage(row, col);
			if (assigned) {
				labels.add("RENROTIX_ASSIGNED");
			} else {
				labels.add("RENROTIX_UNASSIGNED");
			}
			
			return labels;
		}
	}

	/**
	 * Current filter mode, stored here so that a later search re-applies it; it starts as all.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private boolean highlightDifferences = true;

	public ComparePageLayoutsCustomButtonsWidget(Composite parent, ComparePageLayoutsModelButtons model) {
		super(parent);
		this.model = model;
		createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		DatagridMatrixOptions<CustomButton, MetadataResource> options = new DatagridMatrixOptions<>();
		options.setDefaultRowHeaderWidth(400);
		// Columns and rows are taken from the model as it stands when the grid is built.
		options.setColumns(model.getLayouts());
		options.setRows(model.getItems());
		options.setDataProvider(new DataProvider(model));
		options.setImages(Dtils.mapOf("RENROTIX_UNASSIGNED", ""));
		options.setExportRowHeaderColumnName("Custom Button");
		
		grid  = new DatagridMatrix<CustomButton, MetadataResource>(comp, options );
		
		// The toolbar already exists here because the constructor creates it first.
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

		tb.addSearch("buttons", "Filter Buttons", "Filters Buttons", val -> filterItems(val));
		// The layout query goes straight to the model and is not kept here, unlike the button
		// query.
		tb.addSearch("layouts", "Filter Layouts", "Filters Layouts", val -> filterLayouts(val));
		tb.separator();
		tb.addStatus();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterItems();
	}
	
	public void filterItems(String query) {
		// Stored so that a later view-mode change keeps filtering by the same text.
		itemsQuery = query;
		filterItems();
	}
	
	public void filterItems() {
		// Returns early while the grid has not been built yet.
		if(grid == null) {
			return;
		}
		model.filterItems(viewMode, itemsQuery);
		// Rows and columns are both re-read from the model, since either may have changed.
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void filterLayouts(String val) {
		model.filterLayouts(val);
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}

	private void updateStatus() {
		if (tb == null) {
			return;
		}
		tb.setStatus(model.getStatus());
	}

}
