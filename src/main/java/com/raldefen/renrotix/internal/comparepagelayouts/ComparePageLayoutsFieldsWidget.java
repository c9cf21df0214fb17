/*
 * Shows how each field is placed on each page layout in a matrix grid, with fields as rows and
 * layouts as columns. Each cell gets a label that depends on the field's UI behavior on that
 * layout. A toolbar offers a view-mode menu, including access-type modes, and two search boxes.
 * Each of these asks the shared model to filter, then pushes the model's current items and layouts
 * back into the grid and refreshes the status. The constructor builds the toolbar before the grid,
 * so the null guards cover calls made during construction.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrix;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixDataProvider;
import com.raldefen.renrotix.internal.common.datagridmatrix.DatagridMatrixOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelFields;
import com.raldefen.renrotix.internal.comparepagelayouts.model.PageLayoutField;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.UiBehavior;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ComparePageLayoutsFieldsWidget extends RfeFillingComposite {

	private ComparePageLayoutsModelFields model;
	private RfeToolBar tb;
	private DatagridMatrix<SobjectField, MetadataResource> grid;

	/**
	 * Resolves each cell from the model's usage of a field on a layout; a null usage is treated as
	 * the field having no entry on that layout.
	 */
	class DataProvider implements DatagridMatrixDataProvider<SobjectField, MetadataResource> {
		private ComparePageLayoutsModelFields model;

		public DataProvider(ComparePageLayoutsModelFields model) {
			this.model = model;
		}

		@Override
		public Object getExportValue(SobjectField row, MetadataResource col) {
			PageLayoutField itemUsage = model.getItemUsage(row, col);
			// Export writes the UI behavior's toString text, or an empty string when the model
			// returns no usage.
			return itemUsage == null ? "" : itemUsage.getType().toString();
		}

		@Override
		public List<String> getLabels(SobjectField row, MetadataResource col) {
			List<String> labels = new ArrayList<String>();
			labels.add("RENROTIX_HALIGN_CENTER");
			
			PageLayoutField usage = model.getItemUsage(row, col);
			// With no usage, null is returned instead of a list, so the cell gets no labels at
			// all, not even the centering one.
			if(usage == null) {
				return null;
			}
			// Readonly maps to the read label, Edit to the write label and Required to the
			// write-required label. For example, a field marked Required on a layout ends with two
			// labels: centering, then write-required.
			if(usage.getType() == UiBehavior.Readonly) {
				labels.add("ACCESS_READ");
			} else if(usage.getType() == UiBehavior.Edit) {
				labels.add("ACCESS_WRITE");
			} else if(usage.getType() == UiBehavior.Required) {
				labels.add("ACCESS_WRITE_REQUIRED");
			} else {
				// Any other behavior is handled like a missing usage and also returns null.
				return null;
			}
			return labels;
		}
	}

	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private boolean highlightDifferences = true;
	/**
	 * Search text for fields, kept so that view-mode changes re-apply it.
	 */
	private String itemsQuery;
	/**
	 * Options are kept as a field after the grid is built.
	 */
	private DatagridMatrixOptions<SobjectField, MetadataResource> options;

	public ComparePageLayoutsFieldsWidget(Composite parent, ComparePageLayoutsModelFields model) {
		super(parent);
		this.model = model;
		createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		this.options = new DatagridMatrixOptions<>();
		this.options.setDefaultRowHeaderWidth(400);
		this.options.setColumns(model.getLayouts());
		// Initial rows and columns are the model's lists at construction time.
		this.options.setRows(model.getItems());
		this.options.setDataProvider(new DataProvider(model));
		this.options.setExportRowHeaderColumnName("Field");
		
		grid  = new DatagridMatrix<SobjectField, MetadataResource>(comp, this.options );
		
		// The toolbar exists by now because the constructor creates it before the grid.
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
			// The last three modes filter by the field's access type, in addition to the
			// assignment-based modes above.
			mgr.addCheck("Read", viewMode == ProsetCompareViewMode.read, checked -> changeViewMode(ProsetCompareViewMode.read));
			mgr.addCheck("Edit", viewMode == ProsetCompareViewMode.edit, checked -> changeViewMode(ProsetCompareViewMode.edit));
			mgr.addCheck("Edit and Required", viewMode == ProsetCompareViewMode.edit_required, checked -> changeViewMode(ProsetCompareViewMode.edit_required));
		});

		// Typed text becomes the stored field query, and the fields are filtered again at once.
		tb.addSearch("buttons", "Filter Fields", "Filters Fields", val -> filterItems(val));
		tb.addSearch("layouts", "Filter Layouts", "Filters Layouts", val -> filterLayouts(val));
		tb.separator();
		tb.addStatus();
	}


	private void filterLayouts(String val) {
		// The layout query is handed to the model and not stored here.
		model.filterLayouts(val);
		grid.setInput(model.getItems(), model.getLayouts());
		updateStatus();
	}
	
	/**
	 * Overrides SWT's subclass check with an empty body, so no check runs when this widget is
	 * constructed.
	 */
	@Override protected void checkSubclass() {
	}



	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterItems();
	}

	/**
	 * Stores the flag, passes it to the model and redraws the grid, so cells are painted again
	 * under the new setting.
	 */
	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		model.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}
	
	public void filterItems(String query) {
		itemsQuery = query;
		filterItems();
	}
	
	public void filterItems() {
		// Returns early while the grid has not been built yet.
		if(grid == null) {
			return;
		}
		model.filterItems(viewMode, itemsQuery);
		// Rows and columns are both re-read from the model after filtering.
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
