/*
 * Connects a table or tree column header of a JFace column viewer to sorting. A header click
 * builds a DatatableSortRequest and hands it to a sort consumer taken from the options. It then
 * flips the stored direction and moves the header's sort column and arrow. The same object is also
 * a ViewerComparator, whose compare multiplies a custom or label-text comparison by that stored
 * direction. setOptions must be called before the first click; the records supplier and after-sort
 * runnable are optional.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class DatatableSorter<T> extends ViewerComparator {

	public static final int ASC = 1;
	public static final int NONE = 0;
	public static final int DESC = -1;

	/**
	 * Holds ASC, NONE or DESC. compare multiplies by it, so DESC reverses the order and NONE makes
	 * every pair compare equal.
	 */
	private int direction = NONE;

	private org.eclipse.swt.widgets.Item column;
	private ColumnViewer viewer;
	private final ColumnLabelProvider labelProvider;

	/**
	 * Raw optional comparator; when present it replaces label-text comparison entirely in
	 * doCompare.
	 */
	private Comparator comparator = null;
	
	private DatatableOptions<T> options;
	/**
	 * When null, the request keeps its default empty record list.
	 */
	private Supplier<List<T>> recordsSupplier;

	private Runnable afterSortRunner;

	public DatatableSorter(ColumnViewer viewer, ColumnLabelProvider labelProvider, org.eclipse.swt.widgets.Item column) {
		this(viewer, labelProvider, column, NONE, null);
	}

	public DatatableSorter(ColumnViewer viewer, ColumnLabelProvider labelProvider, org.eclipse.swt.widgets.Item column, Comparator comparator) {
		this(viewer, labelProvider, column, NONE, comparator);
	}

	/**
	 * defaultSort is applied through setSorter only after the listener is attached. A column that
	 * is neither a TableColumn nor a TreeColumn gets no listener, and setSorter leaves its header
	 * untouched.
	 */
	public DatatableSorter(ColumnViewer viewer, ColumnLabelProvider labelProvider, org.eclipse.swt.widgets.Item column, int defaultSort, Comparator comparator) {
		this.labelProvider = labelProvider;
		this.column = column;
		this.viewer = viewer;
		this.comparator = comparator;

		SelectionAdapter selectionAdapter = new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				
				// options is read here without a null check, so it must have been set before the
				// user clicks a header.
				if (!options.isSortEnabled()) return;
				
				// Snapshot of the direction at click time. Both the request's asc flag and the new
				// header state come from it, before setSorter overwrites direction.
				int tdirection = direction;
				// The consumer is chosen by Dtils.firstNotNull from the options' own sorter and a
				// DatatableSortProvider built on the same options.
				Consumer<DatatableSortRequest<T>> sorter = (Consumer) Dtils.firstNotNull(options.getSorter(), new DatatableSortProvider<T>(options));
				// Sorts in the new direction: ascending unless the column is currently ASC.
				DatatableSortRequest<T> req = new DatatableSortRequest<T>().setColumn(column.getText()).setAsc(tdirection != ASC);
				if (recordsSupplier != null) {
					req.setRecords(recordsSupplier.get());
				}
				sorter.accept(req);
				
				// Cycle traced: NONE sends asc=true and stores ASC; ASC sends asc=false and stores
				// DESC; DESC sends asc=true and stores ASC. So after the first click the column
				// alternates.
				setSorter(DatatableSorter.this, tdirection == ASC ? DESC : ASC);
				if (afterSortRunner != null) afterSortRunner.run();
			}
		};

		if (this.column instanceof TableColumn)
			((TableColumn) this.column).addSelectionListener(selectionAdapter);

		if (this.column instanceof TreeColumn)
			((TreeColumn) this.column).addSelectionListener(selectionAdapter);

		setSorter(this, defaultSort);
	}

	/**
	 * Writes the direction into the sorter argument, but the header and viewer changes use this
	 * instance's column and viewer.
	 */
	public void setSorter(DatatableSorter<T> sorter, int direction) {
		if (column instanceof TableColumn) {
			Table parent = ((TableColumn) column).getParent();
			// NONE clears the header's sort column and arrow and removes the viewer's comparator,
			// but leaves sorter.direction at its previous value.
			if (direction == NONE) {
				parent.setSortColumn(null);
				parent.setSortDirection(SWT.NONE);
				viewer.setComparator(null);
			} else {
				parent.setSortColumn((TableColumn) column);
				sorter.direction = direction;
				if (direction == ASC) {
					// ASC shows the SWT.DOWN indicator and DESC shows SWT.UP.
					parent.setSortDirection(SWT.DOWN);
				} else {
					parent.setSortDirection(SWT.UP);
				}
			}
		} else if (column instanceof TreeColumn) {
			Tree parent = ((TreeColumn) column).getParent();
			if (direction == NONE) {
				parent.setSortColumn(null);
				parent.setSortDirection(SWT.NONE);
				viewer.setComparator(null);
			} else {
				parent.setSortColumn((TreeColumn) column);
				sorter.direction = direction;
				if (direction == ASC) {
					parent.setSortDirection(SWT.DOWN);
				} else {
					parent.setSortDirection(SWT.UP);
				}
			}
		}
		viewer.getComparator();
		
	}

	/**
	 * Example: doCompare gives -1 for "apple" against "Banana"; with DESC (-1) the result is 1, so
	 * "Banana" sorts first.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		return direction * doCompare(viewer, e1, e2);
	}

	/**
	 * A supplied comparator takes priority. Otherwise rows are compared by their label text, with
	 * a null label treated as an empty string.
	 */
	protected int doCompare(Viewer viewer, Object e1, Object e2) {
		if (comparator != null) {
			return comparator.compare(e1, e2);
		}
		String text1 = labelProvider.getText(e1);
		String text2 = labelProvider.getText(e2);
		if (text1 == null) {
			text1 = "";
		}
		if (text2 == null) {
			text2 = "";
		}

		// Both sides are lowercased and then compared ignoring case, so "Beta" and "beta" compare
		// as 0.
		return text1.toLowerCase().compareToIgnoreCase(text2.toLowerCase());
	}

	public DatatableOptions<T> getOptions() {
		return options;
	}

	public DatatableSorter<T> setOptions(DatatableOptions<T> options) {
		this.options = options;
		return this;
	}


	public Supplier<List<T>> getRecordsSupplier() {
		return recordsSupplier;
	}

	public DatatableSorter<T> setRecordsSupplier(Supplier<List<T>> recordsSupplier) {
		this.recordsSupplier = recordsSupplier;
		return this;
	}

	public Runnable getAfterSortRunner() {
		return afterSortRunner;
	}

	public DatatableSorter<T> setAfterSortRunner(Runnable afterSortRunner) {
		this.afterSortRunner = afterSortRunner;
		return this;
	}

}
