/*
 * Collects the column header's style configuration, built from the grid options, and the resize
 * hover bindings for the given hover layer into one aggregate configuration.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.hover.config.ColumnHeaderResizeHoverBindings;

public class DatagridColumnHeaderLayerConfiguration extends AggregateConfiguration {
	private DatagridOptions options;

	public DatagridColumnHeaderLayerConfiguration(DatagridOptions options, HoverLayer layer) {
		this.options = options;
		// options must be assigned before this call because addColumnHeaderStyleConfig reads the
		// field. Subclasses overriding these protected methods run before their own fields are
		// set.
		addColumnHeaderStyleConfig();
		addColumnHeaderUIBindings(layer);
	}

	protected void addColumnHeaderUIBindings(HoverLayer layer) {
		this.addConfiguration(new ColumnHeaderResizeHoverBindings(layer));
	}

	protected void addColumnHeaderStyleConfig() {
		addConfiguration(new DatagridColumnHeaderStyleConfiguration(options));
	}

}
