/*
 * Declares how a row's children are listed, tested for and counted.
 */
package com.raldefen.renrotix.internal.common.datatable;

import java.util.List;

public interface DatatableChildrenProvider<T> {
	public List<T> getChildren(T data);
	Boolean hasChildren(T t); 
	public Integer getChildrenCount(T t);
}
