/*
 * Builds a record table on a JFace tree viewer from DatatableOptions and shows the rows a
 * DatatableModel has searched, filtered and sorted. The constructor must run in a fixed order:
 * saved settings before the model, then the filter box, viewer, columns and viewer wiring, then
 * the first input. New input goes from setInput to the model, and showFilteredRecords later puts
 * the model's filtered list into the viewer, keeping selection and checks. The label providers,
 * sorters and refresh all share rowNumbers, so it is rebuilt before any repaint that follows a new
 * order. Column resizes and moves set columnsChanged, and the column layout is saved only on
 * dispose if that flag is set.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Table (or tree) of records on a JFace tree viewer, configured by DatatableOptions and backed by a
 * DatatableModel that searches, filters and formats the values. It offers an optional filter box,
 * row numbers, header-click sorting, cell editing, checkboxes, colours, tooltips, a context menu,
 * drag and drop and remembered column widths and order.
 * <p>
 * Input without any search, filter or record filterer is shown at once; otherwise the model
 * filters in the background and the rows are shown when it finishes.
 */
public class Datatable<T> extends RfeFillingComposite {

	private final DatatableOptions<T> options;
	private final DatatableModel<T> model;
	private TreeViewer viewer;
	private CheckboxTreeViewer checkboxViewer;
	private Tree tree;
	/**
	 * 1-based row numbers by record, rebuilt whenever the shown rows or their order change.
	 */
	private Map<T, Integer> rowNumbers = new IdentityHashMap<>();
	/**
	 * Tree columns of the record columns, in creation order, so index i here matches index i of
	 * options.getColumns(). The "#" column is not included, which lets setSearchCols pair columns
	 * by index and lets saveColumnSettings skip it.
	 */
	private List<TreeColumn> dataColumns = new ArrayList<>();
	/**
	 * Widths of columns that setSearchCols hid by shrinking them to zero, kept so the same width
	 * comes back when they match again.
	 */
	private Map<TreeColumn, Integer> hiddenColumnWidths = new IdentityHashMap<>();
	/**
	 * Set by any column resize or move. While it is false, dispose saves nothing.
	 */
	private boolean columnsChanged;

	public Datatable(Composite parent, DatatableOptions<T> options) {
		super(parent);
		this.options = options;
		// Saved settings are applied before the model and columns are built from the options.
		if (!options.isIgnoreSavedSettings() && options.getTableId() != null
				&& LicenseLimits.instance.isColumnsPersistenceEnabled()
				&& !SettingsService.INSTANCE.isIgnoreDialogSettings()) {
			DatatableSettingsManager.instance.applySettings(options);
		}
		this.model = new DatatableModel<>(options);

		if (options.isShowFilter()) {
			createFilterBox();
		}
		createViewer();
		createColumns();
		configureViewer();
		// The constructor does not fill rowNumbers, so the "#" column stays blank until setInput,
		// refresh or a sort rebuilds it.
		viewer.setInput(model.getFilteredRecords());
		// The column layout is written once, when this composite is disposed.
		addDisposeListener(e -> saveColumnSettings());
	}

	private void createFilterBox() {
		Text text = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.SINGLE);
		text.setMessage("type here to filter " + options.getRecordsPlural().toLowerCase());
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each edit reruns the row search. setSearchRows ignores a blank query when no search is
		// active.
		text.addModifyListener(e -> setSearchRows(text.getText()));
	}

	private void createViewer() {
		// Virtual tables get SWT.VIRTUAL and the lazy content provider below, so items are created
		// only as they scroll into view.
		int style = SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| (options.isSingleSelection() ? SWT.SINGLE : SWT.MULTI) | (options.isVirtual() ? SWT.VIRTUAL : 0);
		if (options.isCheckboxTree()) {
			checkboxViewer = new CheckboxTreeViewer(this, style);
			viewer = checkboxViewer;
		} else {
			viewer = new TreeViewer(this, style);
		}
		tree = viewer.getTree();
		tree.setLayoutData(Utils.newGridDataFilling());
		tree.setHeaderVisible(options.isShowHeader());
		tree.setLinesVisible(true);
		tree.setFont(Utils.getGridTextFont());
		int rowHeight = options.getDefaultRowHeight();
		// Sets a minimum row height and never lowers it. With a default of 24 and a measured 18
		// the row is 24 high, and a measured 30 stays 30.
		tree.addListener(SWT.MeasureItem, e -> e.height = Math.max(e.height, rowHeight));

		// Hash lookup lets refresh, update and setSelection find a record's item directly. This
		// depends on the records' equals and hashCode.
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(options.isVirtual() ? new DatatableLazyContentProvider<>(options, viewer)
				: new DatatableContentProvider<>(options, model));
		ColumnViewerToolTipSupport.enableFor(viewer);
	}

	private void createColumns() {
		// Row numbers are offered only for flat tables. Trees never get the "#" column.
		if (options.isShowRowNums() && !options.isTree()) {
			TreeViewerColumn numCol = new TreeViewerColumn(viewer, SWT.RIGHT);
			numCol.getColumn().setText("#");
			numCol.getColumn().setWidth(50);
			numCol.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					// Records missing from the identity map, such as any shown before the first
					// rebuild, get an empty cell.
					return Objects.toString(rowNumbers.get(element), "");
				}
			});
		}

		// With no columns configured, one 400-wide "Name" column is added. Its text comes from the
		// label provider, else getUILabel, else the record itself.
		if (options.getColumns().isEmpty()) {
			// Without columns the rows show the options' label and image providers.
			Function<T, String> label = options.getLabelProvider();
			Function<T, String> image = options.getImageProvider();
			options.addColumn(new DatatableCol<T>(options, "Name", DatatableColType.text, 400,
					v -> label != null ? label.apply(v) : v instanceof UILabelProvider ? ((UILabelProvider) v).getUILabel() : v)
					.setImageProvider(image == null ? null : v -> UIResources.getImage(image.apply(v))));
		}

		for (DatatableCol<T> col : options.getColumns()) {
			createColumn(col);
		}
	}

	@SuppressWarnings("unchecked")
	private void createColumn(DatatableCol<T> col) {
		// Any alignment other than right or center, null included, becomes left.
		int align = col.getHalign() == HAlign.right ? SWT.RIGHT : col.getHalign() == HAlign.center ? SWT.CENTER : SWT.LEFT;
		TreeViewerColumn vcol = new TreeViewerColumn(viewer, align);
		TreeColumn tcol = vcol.getColumn();
		tcol.setText(Dtils.emptyIfNull(col.getUILabel()));
		tcol.setWidth(col.getWidth());
		tcol.setMoveable(true);
		dataColumns.add(tcol);

		// The background combines the column's provider, the table-wide one and the options' CRUD
		// colour provider. The foreground has no third source.
		Function<T, Color> bgColor = new DelegatedColorProvider<>(col.getBgColorProvider(), options.getBgColorProvider(),
				options.getCrudColorProvider(), null);
		Function<T, Color> fgColor = new DelegatedColorProvider<>(col.getFgColorProvider(), options.getFgColorProvider(),
				null, null);
		ColumnLabelProvider labelProvider = new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Boolean columns show no text in the cell.
				return col.isBoolean() ? "" : Objects.toString(model.getValue(col, (T) element), "");
			}

			@Override
			public Image getImage(Object element) {
				return model.getImage(col, (T) element);
			}

			@Override
			public Color getBackground(Object element) {
				return bgColor.apply((T) element);
			}

			@Override
			public Color getForeground(Object element) {
				return fgColor.apply((T) element);
			}

			@Override
			public String getToolTipText(Object element) {
				return model.getTooltip(col, (T) element);
			}
		};
		vcol.setLabelProvider(labelProvider);

		// Each column gets its own sorter, which works on the model's filtered list. After a sort,
		// numbers are rebuilt before the refresh so the "#" cells follow the new order.
		new DatatableSorter<T>(viewer, labelProvider, tcol).setOptions(options)
				.setRecordsSupplier(model::getFilteredRecords).setAfterSortRunner(() -> {
					updateRowNumbers();
					viewer.refresh();
				});

		// A cell is editable only when the table and the column both allow editing and a value
		// setter exists. A missing getter falls back to the display value, so the editor starts
		// with what the cell shows.
		if (options.isEditable() && col.isEditable() && col.getEditorValueSetter() != null) {
			if (col.getEditorValueGetter() == null) {
				col.setEditorValueGetter(col.getDisplayValueProvider());
			}
			vcol.setEditingSupport(createCellEditor(col));
		}

		// Moving or resizing any data column marks the layout as changed for saveColumnSettings.
		tcol.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				columnsChanged = true;
			}

			@Override
			public void controlMoved(ControlEvent e) {
				columnsChanged = true;
			}
		});
	}

	/**
	 * Editors are chosen in this order: the column's own editor, a combo when a picklist provider
	 * or non-empty picklist values exist, a checkbox for booleans, and text for everything else.
	 */
	private DatatableCellEditor<T> createCellEditor(DatatableCol<T> col) {
		if (col.getCellEditor() != null) {
			return col.getCellEditor();
		}
		if (col.getPicklistValuesProvider() != null || !Utils.initList(col.getPicklistValues()).isEmpty()) {
			return new DatatableComboEditor<>(viewer, col);
		}
		if (col.isBoolean()) {
			return new DatatableCellEditor<T>(viewer, col, new CheckboxCellEditor(tree)) {
				@Override
				protected Object getValue(Object element) {
					// Only a value that converts to TRUE checks the box. Null or unconvertible
					// values show as unchecked.
					return Boolean.TRUE.equals(TypeUtils.toBoolean(super.getValue(element)));
				}
			};
		}
		return new DatatableTextEditor<>(viewer, col);
	}

	private void configureViewer() {
		// Mouse clicks open an editor on either a single click or a double click, never both. Tab
		// traversal, programmatic calls and F2 always open one.
		boolean singleClick = options.isEditOnSingleClick();
		ColumnViewerEditorActivationStrategy activation = new ColumnViewerEditorActivationStrategy(viewer) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				switch (event.eventType) {
				case ColumnViewerEditorActivationEvent.TRAVERSAL:
				case ColumnViewerEditorActivationEvent.PROGRAMMATIC:
					return true;
				case ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION:
					return singleClick;
				case ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION:
					return !singleClick;
				case ColumnViewerEditorActivationEvent.KEY_PRESSED:
					return event.keyCode == SWT.F2;
				default:
					return false;
				}
			}
		};
		// Tab moves between editable cells across columns and wraps to the neighbouring row.
		TreeViewerEditor.create(viewer, activation, ColumnViewerEditor.TABBING_HORIZONTAL
				| ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.KEYBOARD_ACTIVATION);

		if (checkboxViewer != null) {
			// Without a checked-state provider, the viewer itself holds the check marks.
			// showFilteredRecords then copies them across new input.
			if (options.getCheckedStateProvider() != null) {
				checkboxViewer.setCheckStateProvider(new ICheckStateProvider() {
					@SuppressWarnings("unchecked")
					@Override
					public boolean isChecked(Object element) {
						return Boolean.TRUE.equals(options.getCheckedStateProvider().apply((T) element));
					}

					@Override
					public boolean isGrayed(Object element) {
						return false;
					}
				});
			}
			// Any answer other than TRUE, null included, reverts the box.
			checkboxViewer.addCheckStateListener(event -> {
				@SuppressWarnings("unchecked")
				T element = (T) event.getElement();
				// The listener may veto the change, which puts the box back.
				if (options.getCheckedStateListener() != null
						&& !Boolean.TRUE.equals(options.getCheckedStateListener().apply(element, event.getChecked()))) {
					checkboxViewer.setChecked(element, !event.getChecked());
				}
			});
		}

		// Handlers receive a fresh copy of the highlighted records on every selection change.
		viewer.addSelectionChangedListener(event -> {
			if (options.getSelectionHandler() != null) {
				options.getSelectionHandler().accept(getSelections());
			}
		});
		// Fired for a double-click and for Enter
		viewer.addDoubleClickListener(event -> open());

		// The menu is cleared and rebuilt each time it opens. The options' handler adds its items
		// first, then MenuProvider adds the standard items for the current selection.
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(manager -> {
			try {
				RfeMenuManager mgr = new RfeMenuManager(manager);
				if (options.getMenuHandler() != null) {
					options.getMenuHandler().accept(mgr);
				}
				List<Object> sels = new ArrayList<>(getSelections());
				MenuProvider.addMenuItems(viewer, mgr, Dtils.firstOrNull(sels), sels, options.getCopyOtherMenuManager());
			} catch (Exception e) {
				Utils.handleException("Exception while showing menu for table " + options.getTableId() + ". Error: " + e,
						e);
			}
		});
		tree.setMenu(menuManager.createContextMenu(tree));

		// Drag and drop is enabled only with a DnD provider, as a move within the application
		// through the local selection transfer. One listener serves both drag and drop.
		if (options.getDndProvider() != null) {
			DatatableDndListener<T> dnd = new DatatableDndListener<>(options, this);
			Transfer[] transfers = { LocalSelectionTransfer.getTransfer() };
			viewer.addDragSupport(DND.DROP_MOVE, transfers, dnd);
			viewer.addDropSupport(DND.DROP_MOVE, transfers, dnd);
		}
	}

	/**
	 * Open (double-click or Enter) does nothing when no row is highlighted or no handler is set.
	 */
	private void open() {
		List<T> sels = getSelections();
		if (options.getOpenHandler() != null && !sels.isEmpty()) {
			options.getOpenHandler().accept(sels);
		}
	}

	/**
	 * When there is no search text, no filter and no records filterer, input can be shown directly
	 * without a filtering pass.
	 */
	private boolean isFilteringNeeded() {
		return !model.isSearchEmpty() || model.getFilter() != null || options.getRecordsFilterer() != null;
	}

	/**
	 * Shows the model's filtered rows, keeping the highlighted rows (when the options ask for it) and,
	 * for checkbox tables without a checked-state provider, the checked rows.
	 */
	private void showFilteredRecords() {
		// This can run as a callback after the table is gone, so a disposed tree is skipped.
		if (tree.isDisposed()) {
			return;
		}
		// Selection and checks are read before setInput replaces the items, which would otherwise
		// lose them.
		ISelection selection = options.isPreserveSelectionOnNewInput() ? viewer.getSelection() : null;
		Object[] checked = checkboxViewer != null && options.getCheckedStateProvider() == null
				? checkboxViewer.getCheckedElements()
				: null;

		// Numbers are rebuilt before the input is set so the new rows' labels read the new
		// numbers.
		updateRowNumbers();
		viewer.setInput(model.getFilteredRecords());

		if (checked != null) {
			checkboxViewer.setCheckedElements(checked);
		}
		if (selection != null && !selection.isEmpty()) {
			viewer.setSelection(selection);
		}
	}

	/**
	 * A new map is built and then swapped in. Identity keys give distinct records their own
	 * numbers even when they are equal. For example, filtered records [a, b, c] map to a=1, b=2,
	 * c=3.
	 */
	private void updateRowNumbers() {
		Map<T, Integer> numbers = new IdentityHashMap<>();
		List<T> records = model.getFilteredRecords();
		for (int i = 0; i < records.size(); i++) {
			numbers.put(records.get(i), i + 1);
		}
		rowNumbers = numbers;
	}

	/**
	 * The list is kept (not copied), so a later refresh shows changes made to it. Null shows an
	 * empty table.
	 */
	public void setInput(List<T> input) {
		// Calls that arrive after disposal are ignored.
		if (isDisposed()) {
			return;
		}
		model.setInput(input == null ? new ArrayList<>() : input);
		// Either path ends in showFilteredRecords: after the model's filter pass, or at once when
		// nothing needs filtering.
		if (isFilteringNeeded()) {
			model.filterRecords(this::showFilteredRecords);
		} else {
			showFilteredRecords();
		}
	}

	public void setSearchRows(String query) {
		// The early return happens only when the query is blank and no search is active, so
		// clearing an active search still reruns it.
		if (Dtils.isBlank(query) && model.isSearchEmpty()) {
			return;
		}
		// Cells containing the text are highlighted by the columns' default background.
		options.setFilterText(query);
		// The rows are shown again through the callback once the model's search finishes.
		model.setSearchRows(query, this::showFilteredRecords);
	}

	/**
	 * Narrows the visible columns to those whose label matches the query; blank shows all.
	 */
	public void setSearchCols(String query) {
		// Columns are hidden by setting their width to zero and locking the size, not by removing
		// them. A 120-wide column that stops matching stores 120 and becomes 0. When it matches
		// again, 120 is restored and resizing is allowed again.
		model.setSearchCols(query);
		List<DatatableCol<T>> cols = options.getColumns();
		// The loop stops at the shorter of the two lists. A column already hidden and still not
		// matching keeps its first stored width.
		for (int i = 0; i < cols.size() && i < dataColumns.size(); i++) {
			TreeColumn tcol = dataColumns.get(i);
			boolean visible = model.isFieldMatches(cols.get(i).getUILabel());
			if (!visible && !hiddenColumnWidths.containsKey(tcol)) {
				hiddenColumnWidths.put(tcol, tcol.getWidth());
				tcol.setWidth(0);
				tcol.setResizable(false);
			} else if (visible && hiddenColumnWidths.containsKey(tcol)) {
				tcol.setWidth(hiddenColumnWidths.remove(tcol));
				tcol.setResizable(true);
			}
		}
	}

	public void setFilter(DatatableFilter filter) {
		// Filtering always reruns, even when the new filter is null.
		model.setFilter(filter);
		model.filterRecords(this::showFilteredRecords);
	}

	public DatatableFilter getFilter() {
		return model.getFilter();
	}

	public void refresh() {
		if (tree.isDisposed()) {
			return;
		}
		updateRowNumbers();
		// A virtual viewer needs its child count reset to the new filtered size before the
		// refresh, or rows past the old count would not appear.
		if (options.isVirtual()) {
			viewer.setChildCount(viewer.getInput(), model.getFilteredRecords().size());
		}
		viewer.refresh();
		// The model's status is updated after the viewer has refreshed.
		model.updateStatus();
	}

	/**
	 * Refreshes one record, or each record of a collection, with its children.
	 */
	public void refresh(Object element) {
		// Collections are handled element by element, recursively, so nested collections are
		// refreshed too. Null elements are skipped.
		if (element instanceof Collection) {
			((Collection<?>) element).forEach(this::refresh);
		} else if (element != null && !tree.isDisposed()) {
			// The true flag also updates the labels of existing items, not only the structure.
			viewer.refresh(element, true);
		}
	}

	/**
	 * Repaints one record, or each record of a collection, without re-reading children.
	 */
	public void update(Object element) {
		if (element instanceof Collection) {
			((Collection<?>) element).forEach(this::update);
		} else if (element != null && !tree.isDisposed()) {
			viewer.update(element, null);
		}
	}

	/**
	 * Highlighted rows (not the checked ones in a checkbox table).
	 */
	@SuppressWarnings("unchecked")
	public List<T> getSelections() {
		// Before the viewer exists or after disposal, the result is an empty list rather than an
		// error.
		if (viewer == null || tree.isDisposed()) {
			return new ArrayList<>();
		}
		// Callers get a new list, so changing it does not affect the viewer.
		return new ArrayList<>(((IStructuredSelection) viewer.getSelection()).toList());
	}

	public T getSelection() {
		return Dtils.firstOrNull(getSelections());
	}

	public boolean isSelected() {
		return !getSelections().isEmpty();
	}

	/**
	 * True when exactly one row is highlighted.
	 */
	public boolean isSingleSelection() {
		return getSelections().size() == 1;
	}

	/**
	 * Highlights a record, or the records of a collection, and scrolls to it; null clears.
	 */
	public void setSelection(Object selection) {
		if (selection == null) {
			clearSelection();
		} else if (selection instanceof Collection) {
			// The collection is copied into a list for the selection. The true flag scrolls the
			// first selected record into view.
			viewer.setSelection(new StructuredSelection(new ArrayList<>((Collection<?>) selection)), true);
		} else {
			viewer.setSelection(new StructuredSelection(selection), true);
		}
	}

	public void clearSelection() {
		viewer.setSelection(StructuredSelection.EMPTY);
	}

	@SuppressWarnings("unchecked")
	public List<T> getCheckedSelections() {
		if (checkboxViewer == null) {
			return new ArrayList<>();
		}
		// Returns an empty list for tables without checkboxes.
		return Arrays.stream(checkboxViewer.getCheckedElements()).map(e -> (T) e).collect(Collectors.toList());
	}

	public void setCheckedState(List<T> items, boolean checked) {
		if (checkboxViewer != null) {
			Utils.initList(items).forEach(item -> checkboxViewer.setChecked(item, checked));
		}
	}

	public void expandAll() {
		viewer.expandAll();
	}

	public void expand(T element) {
		// Expands only the direct children of the element.
		viewer.expandToLevel(element, 1);
	}

	public void reveal(T element) {
		viewer.reveal(element);
	}

	public List<T> getAllRecords() {
		return model.getAllRecords();
	}

	public List<T> getFilteredRecords() {
		return model.getFilteredRecords();
	}

	public int getFilteredSize() {
		return model.getFilteredRecords().size();
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public TreeViewer getTreeViewer() {
		return viewer;
	}

	public Tree getTree() {
		return tree;
	}

	@Override
	public boolean setFocus() {
		return tree.setFocus();
	}

	/**
	 * Remembers the labels and widths of the data columns in their shown order, once the user has
	 * resized or moved one.
	 */
	private void saveColumnSettings() {
		// Nothing is saved unless a column was resized or moved, the table has an id, saved
		// settings are not ignored and the license allows column persistence.
		if (!columnsChanged || options.getTableId() == null || options.isIgnoreSavedSettings()
				|| !LicenseLimits.instance.isColumnsPersistenceEnabled()) {
			return;
		}
		List<ColumnSettings> settings = new ArrayList<>();
		// getColumnOrder lists creation indices in the order shown. With "#" at 0 and data columns
		// A and B at 1 and 2, dragging B first gives [2, 0, 1], which saves B then A and skips
		// "#".
		for (int index : tree.getColumnOrder()) {
			TreeColumn tcol = tree.getColumn(index);
			if (dataColumns.contains(tcol)) {
				// A column hidden by the search is saved with its remembered width, not with zero.
				settings.add(new ColumnSettings(tcol.getText(), hiddenColumnWidths.getOrDefault(tcol, tcol.getWidth())));
			}
		}
		DatatableSettingsManager.instance.saveSettings(options, settings);
	}
}
