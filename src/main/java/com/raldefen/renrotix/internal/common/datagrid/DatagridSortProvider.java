/*
 * Names NatTable's sort model interface for the datagrid and adds no members.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.sort.ISortModel;

public interface DatagridSortProvider extends ISortModel {

}
