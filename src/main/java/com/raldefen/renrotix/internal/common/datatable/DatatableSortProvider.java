/*
 * Default sorter that setTableId installs for each table. It looks up the requested column by
 * label and sorts the request's records in place, ascending or descending, by that column's value.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatatableSortProvider<T> implements Consumer<DatatableSortRequest<T>> {
	private static final Logger logger = LoggerFactory.getLogger(DatatableSortProvider.class);
	private DatatableOptions<T> options;
	
	public DatatableSortProvider(DatatableOptions<T> options) {
		this.options = options;
	}

	@Override
	public void accept(DatatableSortRequest<T> req) {
		// An unknown column label ends the request without changing anything.
		var col = options.getColumn(req.getColumn());
		if (col == null) {
			return;
		}

		// The value is fetched for each row at comparison time. The column's sort value provider
		// is used when present; otherwise its display value provider is used.
		Function<T, Object> valProvider = t -> (Dtils.firstNotNull(col.getSortValueProvider(), col.getDisplayValueProvider())).apply(t);
		
		if (valProvider != null) {
			Comparator<T> comp = (o1,o2) -> TypeUtils.compare(valProvider.apply(o1), valProvider.apply(o2));
			// Descending requests reverse the same comparator.
			if(!req.isAsc()) {
				comp = comp.reversed();
			}
			if (req.getRecords() != null) {
				try {
				// Sorts the request's list in place, so it must be modifiable. Any failure is
				// logged together with the table id.
				req.getRecords().sort(comp);
				} catch (Exception ex) {
					logger.error("Error sorting records for table "+ options.getTableId(), ex);
				}
			}
		}
	}
}
