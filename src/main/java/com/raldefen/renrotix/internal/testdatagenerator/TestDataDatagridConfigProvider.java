/*
 * Extends the default datagrid configuration. After the base registry settings are applied, it
 * registers a combo box editor for cells labelled LABEL_TYPE, whose choices are every test data
 * type returned by TestDataType.getAllTypes.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDefaultConfigProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataType;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;

public class TestDataDatagridConfigProvider extends DatagridDefaultConfigProvider {
	

	public TestDataDatagridConfigProvider(DatagridOptions options) {
		super(options);
	}
	
	@Override
	public void configureRegistry(IConfigRegistry configRegistry) {
		super.configureRegistry(configRegistry);
		
		configureComboEditor(configRegistry, "LABEL_TYPE", TestDataType.getAllTypes(), false);
	}
}
