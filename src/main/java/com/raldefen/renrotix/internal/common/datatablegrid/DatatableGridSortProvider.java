/*
 * Exposes the model's sort state to the grid and forwards sort requests to the model. Sorted
 * columns and their directions are read from the model's SortInfo list on every call, so no sort
 * state is kept here.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.renrotix.internal.common.datagrid.DatagridSortProvider;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;
import com.raldefen.renrotix.internal.common.datatable.DatatableModel;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class DatatableGridSortProvider<T> implements DatagridSortProvider {
	private final DatatableOptions<T> options;
	private DatatableModel<T> model;

	public DatatableGridSortProvider(DatatableOptions<T> options, DatatableModel<T> model) {
		this.options = options;
		this.model = model;
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {
		// Column indexes are returned in the order of the model's sort list.
		return model.getSorts().stream().map(info -> info.getColumnIndex()).collect(Collectors.toList());
	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return getSortInfo(columnIndex).isPresent();
	}

	private Optional<SortInfo> getSortInfo(int columnIndex) {
		// Returns the sort entry for this column, or empty when the column is not sorted.
		return model.getSorts().stream().filter(info -> info.getColumnIndex() == columnIndex).findAny();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// Unsorted columns report NONE through a temporary SortInfo.
		SortDirectionEnum order = getSortInfo(columnIndex).orElse(new SortInfo().setOrder(SortDirectionEnum.NONE))
				.getOrder();
		return order;
	}

	@Override
	public int getSortOrder(int columnIndex) {
		return 1;
	}

	@Override
	public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
		return null;
	}

	@Override
	public Comparator<?> getColumnComparator(int columnIndex) {
		return null;
	}

	@Override
	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		// A NONE request is turned into ASC, so calling sort never removes a column's sort; e.g.
		// asking for NONE on column 2 sorts column 2 ascending.
		if (sortDirection == SortDirectionEnum.NONE) {
			sortDirection = SortDirectionEnum.ASC;
		}
		// The accumulate flag is passed to the model unchanged.
		model.sort(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
	}

}
