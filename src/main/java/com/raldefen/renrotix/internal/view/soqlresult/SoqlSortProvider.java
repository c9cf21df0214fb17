/*
 * Adapts the SoqlDatagrid's list of sorts to the grid's sort provider interface. Sort queries are
 * answered from that list, and sort and clear requests go back to the grid.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.datagrid.DatagridSortProvider;
import com.raldefen.renrotix.internal.common.datagrid.SortInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

/**
 * Provides sort related information to data grid
 *
 */
public class SoqlSortProvider implements DatagridSortProvider {
  private final SoqlDatagrid soqlDatagrid;

  public SoqlSortProvider(SoqlDatagrid soqlDatagrid) {
    this.soqlDatagrid = soqlDatagrid;
  }

  @Override
  public List<Integer> getSortedColumnIndexes() {
    return soqlDatagrid.getSorts().stream().map(info -> info.getColumnIndex()).collect(Collectors.toList());
  }

  @Override
  public boolean isColumnIndexSorted(int columnIndex) {
    return getSortInfo(columnIndex).isPresent();
  }

  private Optional<SortInfo> getSortInfo(int columnIndex) {
    // Matches by column index; if the list held the same index twice, findAny may return either
    // entry.
    return soqlDatagrid.getSorts().stream().filter(info -> info.getColumnIndex() == columnIndex).findAny();
  }

  @Override
  public SortDirectionEnum getSortDirection(int columnIndex) {
    // Unsorted columns report NONE.
    return getSortInfo(columnIndex).orElse(new SortInfo().setOrder(SortDirectionEnum.NONE)).getOrder();
  }

  @Override
  public int getSortOrder(int columnIndex) {
    // Returns the same order value for every column, sorted or not.
    return 1;
  }

  @Override
  public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
    // No comparators are supplied; ordering is done by soqlDatagrid.sort.
    return null;
  }

  @Override
  public Comparator<?> getColumnComparator(int columnIndex) {
    return null;
  }

  @Override
  public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
    // NONE is turned into ASC, so a sort request never clears a column's sort; only clear does
    // that.
    if (sortDirection == SortDirectionEnum.NONE) {
      sortDirection = SortDirectionEnum.ASC;
    }

    soqlDatagrid.sort(columnIndex, sortDirection, accumulate);
  }

  @Override
  public void clear() {
    soqlDatagrid.clearSorts();
  }
}
