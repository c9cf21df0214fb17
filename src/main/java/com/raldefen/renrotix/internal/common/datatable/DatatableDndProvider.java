/*
 * Supplies default drag and drop rules: any selection may be dragged, a drop is allowed only
 * directly onto a FolderRecord target, and performDrop reports success without doing anything.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;

import java.util.List;

import org.eclipse.jface.viewers.ViewerDropAdapter;

public interface DatatableDndProvider<T> {
	default public boolean isDragAllowed(List<T> source){
		return true;
	};
	default public boolean isDropAllowed(List<T> source, int location, T target) {
		if(location == ViewerDropAdapter.LOCATION_ON && target instanceof FolderRecord) {
			return true;
		}
		
		return false;
	}
	default public boolean performDrop(List<T> source, T target) { 
		return true;
	};
}
