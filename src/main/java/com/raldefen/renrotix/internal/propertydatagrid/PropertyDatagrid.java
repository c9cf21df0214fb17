/*
 * Wraps a Datagrid in a borderless one-column layout and feeds it a list of properties through
 * PropertyDatagridRowDataProvider, one row per property with Field and Value columns.
 * setProperties swaps the list in both this widget and the provider and then refreshes the grid.
 * This keeps both objects pointing at the same list.
 */
package com.raldefen.renrotix.internal.propertydatagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PropertyDatagrid extends Composite {

	private List<Property> properties;
	private Datagrid datagrid;
	private PropertyDatagridRowDataProvider dataProvider;
	
	public PropertyDatagrid(Composite parent, List<Property> properties) {
		super(parent, SWT.NONE);
		
		this.properties = Utils.initList(properties);
		this.dataProvider = new PropertyDatagridRowDataProvider(this.properties);
		
		// Widths 100 and 200 pair with Field and Value in order; the row header is turned off and
		// null values are shown as empty text.
		DatagridOptions options = new DatagridOptions()
				.setColumns(Dtils.listOf("Field", "Value"), Dtils.listOf(100, 200))
				.setDataProvider(dataProvider)
				.setEnableRowHeader(false)
				.setNullString("");
		
		this.datagrid = new Datagrid(this, options);
		
		// Zero margins and spacing leave no gap between the grid and the edges of this composite.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
	}
	
	protected void checkSubclass() {
		// cancel the default check
	}
		
	public PropertyDatagrid setProperties(List<Property> properties) {
		System.out.println("Setting new properties " + properties);
		this.properties = Utils.initList(properties);
		// The provider must receive the new list before refresh, because the grid reads its rows
		// and values through the provider.
		this.dataProvider.setProperties(this.properties);
		this.datagrid.refresh();
		return this;
	}
	
	public List<Property> getProperties() {
		return properties;
	}
	
	
}
