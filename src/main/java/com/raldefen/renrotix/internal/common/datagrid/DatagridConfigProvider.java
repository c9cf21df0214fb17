package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IConfiguration;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;

/**
 * To customize the data grid behaviour by extending this interface and 
 * configure it while instantiating Datagrid UI.
 * 
 * 
 *
 */
public interface DatagridConfigProvider extends IConfiguration {

	/**
	 * To configure the registry.
	 * 
	 * @param configRegistry
	 */
	default void configureRegistry(IConfigRegistry configRegistry) {
		// No default behavior
	}

	/**
	 * To configure the ui bindings.
	 * 
	 * @param uiBindingRegistry
	 */
	@Override
	default void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// No default behavior
	}

	/**
	 * To configure the layer.
	 * 
	 * @param layer
	 */
	default void configureLayer(ILayer layer) {
		// No default behavior
	}

}
