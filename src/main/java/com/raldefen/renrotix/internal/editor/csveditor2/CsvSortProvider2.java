/*
 * Adapts the sort state held by CsvDatagrid2 to the DatagridSortProvider interface. Queries read
 * the grid's list of SortInfo entries, and sort and clear requests are passed on to the grid.
 * Comparator lookups return null, so the order comes from the grid's own sort method.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.renrotix.internal.common.datagrid.DatagridSortProvider;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class CsvSortProvider2 implements DatagridSortProvider {
	private final CsvDatagrid2 csvDatagrid;

	public CsvSortProvider2(CsvDatagrid2 csvDatagrid) {
		this.csvDatagrid = csvDatagrid;
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {
		return csvDatagrid.getSorts().stream()
			.map(info -> info.getColumnIndex())
			.collect(Collectors.toList());
	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return getSortInfo(columnIndex).isPresent();
	}

	private Optional<SortInfo> getSortInfo(int columnIndex) {
		return csvDatagrid.getSorts().stream()
				.filter(info -> info.getColumnIndex() == columnIndex)
				.findAny();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// A column with no SortInfo reports NONE through a placeholder entry.
		return getSortInfo(columnIndex)
				.orElse(new SortInfo().setOrder(SortDirectionEnum.NONE))
				.getOrder();
	}

	@Override
	public int getSortOrder(int columnIndex) {
		// Returns 1 for every column, whether it is sorted or not.
		return 1;
	}

	@Override
	public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
		return null;
	}

	public Comparator<?> getColumnComparator(int columnIndex) {
		return null;
	}

	@Override
	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		// A NONE request is turned into ascending, so the grid always receives a concrete
		// direction.
		if(sortDirection == SortDirectionEnum.NONE)
			sortDirection = SortDirectionEnum.ASC;
		csvDatagrid.sort(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
		csvDatagrid.clearSorts();
	}
	
}
