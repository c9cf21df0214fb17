/*
 * Shows a list of items in a Datatable with a toolbar for search, a Show Selected toggle, bulk
 * select and unselect actions, and a status count. In multi mode the table is a checkbox tree and
 * selectedItems is the model: check events, menu actions and reset all edit that list, then push
 * it back to the viewer with setCheckedElements. In single mode there is no checkbox viewer, so
 * the menu actions return at once and the selection is read from the highlighted row when asked
 * for. availableItems holds the rows fed to the table and is rebuilt by search, the toggle and
 * setAvailableItems before setInput redraws.
 */
package com.raldefen.renrotix.internal.common.widgets;

import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.initList;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;

import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class ListSelectionWidget<T> extends RfeMarginComposite {

	/**
	 * Working list of chosen items; multi mode changes it in place, while single mode replaces it
	 * from the viewer in getSelectedItems.
	 */
	private List<T> selectedItems;
	/**
	 * A copy of the selection as given, which Reset Selection restores.
	 */
	private List<T> initialSelection;
	/**
	 * Rows currently handed to the table after search filtering or show-selected mode; options
	 * keeps the full list.
	 */
	private List<T> availableItems;

	private TreeViewer viewer;
	/**
	 * Set only when the Datatable built a checkbox tree, as it is told to in multi mode; null
	 * marks single-selection mode throughout the class.
	 */
	private CheckboxTreeViewer cviewer;
	private ListSelectionOptions<T> options;
	private Datatable<T> datatable;
	private RfeToolBar tb;
	private boolean showSelected;

	public ListSelectionWidget(Composite parent, List<T> allItems, List<T> selectedItems) {
		this(parent, allItems, selectedItems, Utils::getDisplayLabel);
	}

	public ListSelectionWidget(Composite parent, List<T> allItems, List<T> selectedItems,
			Function<T, String> labelProvider) {

		this(parent, new ListSelectionOptions<T>().setAvailableItems(allItems).setSelectedItems(selectedItems)
				.setLabelProvider(labelProvider));

	}

	public ListSelectionWidget(Composite parent, ListSelectionOptions<T> options) {

		super(parent, SWT.NONE);

		options = firstNotNull(options, new ListSelectionOptions<T>());

		this.options = options;

		selectedItems = initList(options.getSelectedItems());
		initialSelection = listOf(selectedItems);
		availableItems = listOf(options.getAvailableItems());

		// The toolbar must exist before setInput, which reads the search text from it.
		createToolbar();

		// Caller-supplied table options are changed in place: multi mode gets a checkbox tree,
		// single mode gets single-row selection, and the built-in filter is off because the
		// toolbar search filters instead.
		DatatableOptions<T> doptions = options.getDatatableOptions();
		doptions.setShowRowNums(false);
		doptions.setShowFilter(false);
		doptions.setCheckboxTree(options.isMulti());
		doptions.setShowHeader(true);
		doptions.setSingleSelection(!options.isMulti());

		// A single Name column is added only when the caller defined none; its text and image come
		// from the label and image providers.
		if (doptions.getColumns().isEmpty())
			doptions.addColumn("Name", DatatableColType.text, 800, v -> {
				return this.options.getLabelProvider().apply(v);
			},

					v -> {
						return this.options.getImageProvider().apply(v);
					});

		datatable = new Datatable<T>(this, doptions);

		viewer = datatable.getTreeViewer();

		if (viewer instanceof CheckboxTreeViewer)
			cviewer = (CheckboxTreeViewer) datatable.getTreeViewer();

		if (doptions.getColumns().isEmpty()) {
			viewer.setLabelProvider(
					Utils.newLabelProvider(item -> this.options.getLabelProvider().apply((T) item),
							item -> this.options.getImageProvider().apply((T) item))

			);
		}

		// Rows are loaded before the stored selection is applied to them.
		setInput();

		setSelection();

		// Double-click runs the caller's action only in single mode, where a click picks one row
		// rather than toggling a check.
		if (!options.isMulti() && options.getDoubleClickListener() != null)
			viewer.getTree().addMouseListener(Utils.mouseDoubleClick(e -> {
				this.options.getDoubleClickListener().run();
			}));

		updateStatus();

	}

	private void createToolbar() {

		tb = new RfeToolBar(this);

		if (options.getToolbarConsumer() != null) {
			options.getToolbarConsumer().accept(tb);
			tb.separator();
		}

		tb.addSearchRows(this::search);
		tb.buttonToggle(null, "Show Selected", "Show only selected items", showSelected, null,
				(val) -> toggleShowSelected());

		tb.addMenu("Select/Unselect", null, mgr -> {

			mgr.add("Select All", () -> selectAll());
			mgr.add("Select Highlighted", () -> selectHighlighted());
			mgr.separator();
			mgr.add("Unselect All", () -> selectNone());
			mgr.add("Unselect Highlighted", () -> unselectHighlighted());
			mgr.separator();
			mgr.add("Reset Selection", () -> resetSelection());
		});

		tb.separator();
		tb.addStatus();

	}

	/**
	 * Refills the same working list from the saved initial selection, rather than swapping lists,
	 * then rechecks those rows.
	 */
	private void resetSelection() {

		if (cviewer == null)
			return;

		selectedItems.clear();
		selectedItems.addAll(initialSelection);
		cviewer.setCheckedElements(initList(selectedItems).toArray());

		updateStatus();

	}

	/**
	 * Works on rows highlighted in the tree, not on checked ones, removing each from the selection
	 * and clearing its check.
	 */
	private void unselectHighlighted() {

		if (cviewer == null)
			return;

		ITreeSelection selection = cviewer.getStructuredSelection();

		for (Object obj : selection.toList()) {
			@SuppressWarnings("unchecked")
			T t = (T) obj;
			unselect(t);
			cviewer.setChecked(obj, false);
			updateStatus();
		}

	}

	private void selectHighlighted() {

		if (cviewer == null)
			return;

		ITreeSelection selection = cviewer.getStructuredSelection();

		for (Object obj : selection.toList()) {
			@SuppressWarnings("unchecked")
			T t = (T) obj;
			select(t);
			cviewer.setChecked(obj, true);
			updateStatus();
		}
	}

	/**
	 * Iterates a copy because in show-selected mode availableItems is the very list unselect
	 * shrinks; only shown rows are removed, so selected items hidden by a search stay selected.
	 */
	private void selectNone() {
		if (cviewer == null)
			return;
		List<T> availableValues = listOf(availableItems);

		for (T t : availableValues) {
			unselect(t);
		}

		cviewer.setCheckedElements(selectedItems.toArray());
		updateStatus();

	}

	/**
	 * Only shown rows are added: with search text "ab", just items whose search label contains ab
	 * become selected.
	 */
	private void selectAll() {
		if (cviewer == null)
			return;
		List<T> availableValues = listOf(availableItems);

		for (T t : availableValues) {
			select(t);
		}

		cviewer.setCheckedElements(selectedItems.toArray());
		updateStatus();
	}

	/**
	 * Show-selected mode makes availableItems the selectedItems list itself and passes null search
	 * text; switching back restores the full list and reapplies the toolbar search.
	 */
	private void toggleShowSelected() {
		showSelected = !showSelected;
		// in show-selected mode the table lists only the selected items
		if (showSelected) {
			availableItems = selectedItems;
			setInput(null);
		} else {
			availableItems = listOf(options.getAvailableItems());
			setInput();
		}
	}

	@SuppressWarnings("unchecked")
	private void setSelection() {

		if (cviewer != null) {
			// Null entries are dropped before checking.
			cviewer.setCheckedElements(selectedItems.stream().filter(Objects::nonNull).toArray());
			cviewer.addSelectionChangedListener(e -> {

				updateStatus();
			});

			// Check events keep selectedItems in step with the tree; plain selection changes only
			// refresh the count.
			cviewer.addCheckStateListener(event -> {
				if (event.getChecked())
					select(event.getElement());
				else
					unselect((T) event.getElement());

			});
		} else if (viewer != null)
			viewer.setSelection(new StructuredSelection(selectedItems));
	}

	private void unselect(T t) {
		selectedItems.remove(t);
	}

	@SuppressWarnings("unchecked")
	private void select(Object elem) {
		T t = (T) elem;
		if (!selectedItems.contains(t))
			selectedItems.add(t);
	}

	/**
	 * Copies every checked row into selectedItems before the table input changes; it only adds,
	 * never removes.
	 */
	private void updateSelection() {

		if (cviewer == null)
			return;

		for (Object obj : cviewer.getCheckedElements()) {
			@SuppressWarnings("unchecked")
			T t = (T) obj;

			select(t);
			cviewer.setChecked(obj, true);

		}
		updateStatus();

	}

	/**
	 * Counts against the full option list, so 3 checked of 10 options reads Selected 3 of 10 Items
	 * even while a search shows 4 rows.
	 */
	private void updateStatus() {

		if (cviewer != null)
			tb.setStatus("Selected " + selectedItems.size() + " of " + options.getAvailableItems().size() + " Items");
		else
			tb.setStatus("Showing " + options.getAvailableItems().size() + " Items");
	}

	private void setInput() {
		setInput(tb.getSearchDataQuery());
	}

	/**
	 * Syncs checks into the model, loads the non-null rows, applies the search text, then
	 * reapplies check marks from selectedItems.
	 */
	private void setInput(String searchText) {

		updateSelection();

		datatable.setInput(availableItems.stream().filter(Objects::nonNull).collect(Collectors.toList()));
		datatable.setSearchRows(searchText);
		layout(true);

		// With exactly one row shown in single mode, that row is highlighted so it becomes the
		// selection.
		if (availableItems.size() == 1 && !options.isMulti()) {
			datatable.setSelection(availableItems.get(0));
		}

		if (cviewer != null)
			cviewer.setCheckedElements(selectedItems.toArray());

		updateStatus();

	}

	private void search(String val) {

		if (isBlank(val))
			availableItems = listOf(options.getAvailableItems());
		else {
			// Matching is a case-insensitive substring test on the trimmed term: " Foo " keeps an
			// item whose search label is myfoobar.
			val = val.toLowerCase().trim();
			String lval = val;
			availableItems = options.getAvailableItems().stream()
					.filter(item -> options.getSearchLabelProvider().apply(item).toLowerCase().contains(lval))
					.collect(Collectors.toList());
		}

		setInput();

		if (cviewer != null)
			cviewer.setCheckedElements(selectedItems.stream().filter(Objects::nonNull).toArray());

	}

	/**
	 * Multi mode returns the live working list; single mode reads the first highlighted row,
	 * giving zero or one element.
	 */
	public List<T> getSelectedItems() {

		if (cviewer != null)
			return selectedItems;

		selectedItems = getSelectionsInternal();
		return selectedItems;
	}

	private List<T> getSelectionsInternal() {
		List<T> selectedItems;
		if (cviewer != null)
			selectedItems = (List<T>) listOf(cviewer.getCheckedElements());
		else
			selectedItems = (List<T>) listOf(viewer.getStructuredSelection().getFirstElement());

		return selectedItems.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	/**
	 * Replaces the option list and redraws; in single mode the stored selection is then reapplied
	 * as the highlight.
	 */
	public void setAvailableItems(List<T> newItems) {
		this.options.setAvailableItems(newItems);
		this.availableItems = listOf(this.options.getAvailableItems());
		setInput();
		if (cviewer == null)
			setSelection();
	}

	/**
	 * Keeps the caller's list itself as the working list, so later check changes edit it, and
	 * stores a copy as the reset target.
	 */
	public ListSelectionWidget<T> setSelectedItems(List<T> selectedItems) {
		this.options.setSelectedItems(selectedItems);
		this.selectedItems = selectedItems;
		this.initialSelection = listOf(selectedItems);

		if (cviewer != null) {
			cviewer.setCheckedElements(selectedItems.toArray());
			updateStatus();
		} else
			datatable.setSelection(selectedItems);

		return this;

	}

	/**
	 * Empties the working list only; check marks and the status are not refreshed here.
	 */
	public void clearSelection() {
		selectedItems.clear();
	}

	public void showSelected() {
		// Forces the toggle into show-selected mode whatever its prior state.
		showSelected = false;
		toggleShowSelected();
	}
}
