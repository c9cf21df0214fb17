/*
 * Callback that fills the grid's context menu from a DatagridMenuRequest each time the menu is
 * about to open.
 */
package com.raldefen.renrotix.internal.common.datagrid;

@FunctionalInterface
public interface DatagridMenuProvider {
	void populateMenu(DatagridMenuRequest req); 
}
