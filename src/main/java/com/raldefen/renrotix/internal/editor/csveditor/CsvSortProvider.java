/*
 * Answers the NatTable grid's sort queries from the sort list held by CsvDatagrid and passes sort
 * and clear requests back to it, so the datagrid does the actual ordering. Every query scans
 * getSorts again, so the answers follow the datagrid's current state.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.renrotix.internal.common.datagrid.DatagridSortProvider;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class CsvSortProvider implements DatagridSortProvider {

	private final CsvDatagrid csvDatagrid;

	public CsvSortProvider(CsvDatagrid csvDatagrid) {
		this.csvDatagrid = csvDatagrid;
	}

	@Override
	public List<Integer> getSortedColumnIndexes() {
		return csvDatagrid.getSorts().stream().map(info -> info.getColumnIndex()).collect(Collectors.toList());
	}

	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return getSortInfo(columnIndex).isPresent();
	}

	private Optional<SortInfo> getSortInfo(int columnIndex) {
		// If the list has several entries for one column, findAny may return any of them.
		return csvDatagrid.getSorts().stream().filter(info -> info.getColumnIndex() == columnIndex).findAny();
	}

	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// A column with no sort entry reports NONE, through a SortInfo built only for this answer.
		return getSortInfo(columnIndex).orElse(new SortInfo().setOrder(SortDirectionEnum.NONE)).getOrder();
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
		// A request for NONE is turned into ascending, so removing sorts only happens through
		// clear.
		if (sortDirection == SortDirectionEnum.NONE)
			sortDirection = SortDirectionEnum.ASC;

		csvDatagrid.sort(columnIndex, sortDirection, accumulate);
	}

	@Override
	public void clear() {
		csvDatagrid.clearSorts();
	}
}
