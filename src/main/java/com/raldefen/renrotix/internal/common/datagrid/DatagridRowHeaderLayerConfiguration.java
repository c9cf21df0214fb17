/*
 * Row header configuration that combines a style configuration with resize hover bindings and then
 * registers extra cell styles. After the child configurations have registered, configureRegistry
 * adds horizontal alignment styles for the three HALIGN labels. It gives the ROW_HEADER label a
 * left alignment only if no normal-mode cell style exists for it yet.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.hover.config.RowHeaderResizeHoverBindings;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;

public class DatagridRowHeaderLayerConfiguration extends AggregateConfiguration {

	private final DatagridOptions options;

	public DatagridRowHeaderLayerConfiguration(DatagridOptions options, HoverLayer layer) { 
		// Assigned before the add calls because addRowHeaderStyleConfig passes options on. Both
		// add methods run from this constructor, so an override in a subclass runs before that
		// subclass's own fields are set.
		this.options = options;
		addRowHeaderStyleConfig();
		addRowHeaderUIBindings(layer);
	}

	protected void addRowHeaderStyleConfig() {
		addConfiguration(new DatagridRowHeaderStyleConfiguration(options));
	}

	protected void addRowHeaderUIBindings(HoverLayer layer) {
		addConfiguration(new RowHeaderResizeHoverBindings(layer));
	}

	@Override
	public void configureRegistry(IConfigRegistry configRegistry) {
		// Runs first so that styles registered by the child configurations, including any for
		// ROW_HEADER, are already in the registry when the check below runs.
		super.configureRegistry(configRegistry);		
		addHAlignStyle(configRegistry, DatagridLabels.HALIGN_LEFT, HorizontalAlignmentEnum.LEFT);
		addHAlignStyle(configRegistry, DatagridLabels.HALIGN_CENTER, HorizontalAlignmentEnum.CENTER);
		addHAlignStyle(configRegistry, DatagridLabels.HALIGN_RIGHT, HorizontalAlignmentEnum.RIGHT);
		// left-align cells labelled as row header through a cell style, unless one is already registered
		if (configRegistry.getSpecificConfigAttribute(CellConfigAttributes.CELL_STYLE, DisplayMode.NORMAL, "ROW_HEADER") == null) {
			addHAlignStyle(configRegistry, "ROW_HEADER", HorizontalAlignmentEnum.LEFT);
		}
	}
	
	/**
	 * Each style holds only a horizontal alignment and is registered for NORMAL mode. Registering
	 * again for the same label and mode replaces the earlier style.
	 */
	protected void addHAlignStyle(IConfigRegistry configRegistry, String label, HorizontalAlignmentEnum halign) {
		Style style = new Style();
		style.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, halign);
		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, style, DisplayMode.NORMAL, label);
	}

}
