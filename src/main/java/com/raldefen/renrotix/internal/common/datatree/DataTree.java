/*
 * Composite that builds a JFace tree viewer from DataTreeOptions: a plain tree, a tree with a text
 * filter, or a checkbox tree with a filter. It wires content, labels, context menu, double-click,
 * Enter and selection events to the handlers in the options. In checkbox mode, the selection given
 * to handlers is the set of checked elements rather than the highlighted rows, which also drives
 * getSelections, select and unselect. build runs inside the constructor, and createViewer must
 * come before configureViewer because configureViewer uses the viewer and tree fields that
 * createViewer sets.
 */
package com.raldefen.renrotix.internal.common.datatree;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.RfeCheckedFilteredTree;
import com.raldefen.renrotix.internal.common.RfeFilteredTree;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class DataTree<T> extends RfeFillingComposite {

	private DataTreeOptions<T> options;
	/**
	 * viewer is set in every mode; in checkbox mode checkedViewer is set too and refers to the
	 * same viewer object.
	 */
	private TreeViewer viewer;
	private Tree tree;
	private CheckboxTreeViewer checkedViewer;

	public DataTree(Composite parent, DataTreeOptions<T> options) {
		super(parent);
		this.options = options;
		build(this);
	}

	private void build(Composite comp) {
		createViewer(comp);
		configureViewer();
	}

	private void createViewer(Composite tableContainer) {
		// Multi-selection is added unless single selection is requested; the virtual style is set
		// here, but configureViewer later rejects it.
		int styles = SWT.FULL_SELECTION | SWT.BORDER;
		if (!options.isSingleSelection()) {
			styles = styles | SWT.MULTI;
		}
		if (options.isVirtual()) {
			styles = styles | SWT.VIRTUAL;
		}

		DataTreeFilterer<T> filterer = createFilterer();
		// Checkbox mode is checked first, so showFilter only chooses between the other two modes;
		// both filtered variants receive the same filterer.
		if (options.isCheckboxTree()) {
			RfeCheckedFilteredTree viewer = new RfeCheckedFilteredTree(tableContainer, options, styles, filterer, true);
			this.viewer = viewer.getCViewer();
			this.checkedViewer = viewer.getCViewer();
			// Checking or unchecking an item sends the full current list of checked items to the
			// selection handler.
			this.checkedViewer.addCheckStateListener(event -> handleCheckStateChange(event));
		} else if (options.isShowFilter()) {
			this.viewer = new RfeFilteredTree(tableContainer, options, styles, filterer, true).getViewer();
		} else {
			this.viewer = new TreeViewer(tableContainer, styles);
		}

		ColumnViewerToolTipSupport.enableFor(this.viewer);

		this.tree = this.viewer.getTree();
		// The filterer is given the tree once the viewer exists, in every mode.
		filterer.setTree(tree);
		tree.setLayoutData(Utils.newGridDataFilling());
	}

	private void handleCheckStateChange(CheckStateChangedEvent event) {
		if (options.getSelectionHandler() != null) {
			options.getSelectionHandler().accept(getSelections());
		}
	}

	private DataTreeFilterer<T> createFilterer() {
		return new DataTreeFilterer<>(options);
	}

	private void configureViewer() {
		// Hash lookup makes the viewer find items through equals and hashCode, so elements must
		// keep both stable while they are in the tree.
		viewer.setUseHashlookup(true);

		tree.setLinesVisible(true);
		tree.setHeaderVisible(options.isShowHeader());
		tree.setFont(Utils.getGridTextFont());

		// This check runs after the viewer is created, so a virtual option makes the constructor
		// throw.
		if (options.isVirtual()) {
			throw new UnsupportedOperationException("Virtual tree not supported");
		}

		// ContentProvider
		if (options.getContentProvider() != null) {
			viewer.setContentProvider(options.getContentProvider());
		} else {
			// The default content provider expects the input to be a List and takes children from
			// ChildrenProvider elements; any other element is a leaf.
			viewer.setContentProvider(new ITreeContentProvider() {
				@Override
				public boolean hasChildren(Object element) {
					// hasChildren builds the full child array just to test its length.
					if (getChildren(element).length > 0) {
						return true;
					}
					return false;
				}

				@Override
				public Object getParent(Object element) {
					return null;
				}

				@Override
				public Object[] getElements(Object inputElement) {
					return ((List) inputElement).toArray();
				}

				@Override
				public Object[] getChildren(Object parentElement) {
					if (parentElement instanceof ChildrenProvider<?>) {
						return Utils.initList(((ChildrenProvider<?>) parentElement).getChildren()).toArray();
					}
					return new Object[0];
				}
			});
		}

		// LabelProvider
		if (options.getLabelProvider() != null) {
			viewer.setLabelProvider(options.getLabelProvider());
		} else {
			// Label text comes from the options' UI label function (through String.valueOf, so a
			// null result becomes "null"), then the element's own UI label, then toString, and is
			// empty for a null element.
			viewer.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (options.getUiLabelProvider() != null) {
						return String.valueOf(options.getUiLabelProvider().apply((T) element));
					} else if (element instanceof UILabelProvider) {
						return ((UILabelProvider) element).getUILabel();
					}
					return element == null ? "" : element.toString();
				}

				@Override
				public Image getImage(Object element) {
					if (options.getImageProvider() != null) {
						// The image is looked up by the key the image provider returns; with no
						// provider, no icon is drawn.
						return UIResources.getImage(options.getImageProvider().apply((T) element));
					}
					return null;
				}
			});
		}

		// Context menu
		IMenuListener listener = manager -> {
			if (options.getMenuHandler() != null) {
				options.getMenuHandler().accept(new RfeMenuManager(manager));
			}
		};
		// When the menu opens, the options' menu handler runs first, then handleMenuAboutToShow
		// adds shared items for the current selection.
		configureViewerMenu(listener);
		tree.addMouseListener(Utils.mouseDoubleClick(event -> {
			// Double-click opens only when something is selected, which in checkbox mode means
			// something is checked.
			if (options.getOpenHandler() != null && !getSelections().isEmpty()) {
				options.getOpenHandler().accept(getSelections());
			}
		}));

		// Selection events are not forwarded in checkbox mode, where check-state changes notify
		// the handler instead.
		if (!options.isCheckboxTree()) {
			tree.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					if (options.getSelectionHandler() != null) {
						options.getSelectionHandler().accept(getSelections());
					}
				}
			});
		}

		// Enter key to open
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Unlike double-click, Enter calls the open handler even when the selection is
				// empty.
				if (e.keyCode == SWT.CR && options.getOpenHandler() != null) {
					options.getOpenHandler().accept(getSelections());
				}
			}
		});
	}

	public List<T> getSelections() {
		if (options.isCheckboxTree()) {
			// Checkbox mode returns the checked elements, whichever rows are highlighted.
			return Arrays.asList(checkedViewer.getCheckedElements()).stream().map(ele -> (T) ele)
					.collect(Collectors.toList());
		}
		return Utils.getSelections(viewer);
	}

	public List<T> getHighlights() {
		// Always returns the highlighted rows, even in checkbox mode.
		return Utils.getSelections(viewer);
	}

	public T getSelection() {
		return Dtils.firstOrNull(getSelections());
	}

	private void configureViewerMenu(IMenuListener menuListener) {
		Point point = new Point(0, 0);
		viewer.getControl().addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				point.x = e.x;
				point.y = e.y;
			}
		});
		MenuManager mgr = new MenuManager();
		// Removing all items before each show lets the menu be rebuilt from the current selection
		// every time it opens.
		mgr.setRemoveAllWhenShown(true);
		mgr.addMenuListener(manager -> handleMenuAboutToShow(menuListener, point, manager));
		viewer.getControl().setMenu(mgr.createContextMenu(viewer.getControl()));
	}

	private void handleMenuAboutToShow(IMenuListener menuListener, Point point, IMenuManager manager) {
		// An exception while building the menu goes to Utils.handleException with the tree id
		// instead of escaping the menu listener.
		try {
			if (menuListener != null) {
				menuListener.menuAboutToShow(manager);
			}

			RfeMenuManager mgr = new RfeMenuManager(manager);

			@SuppressWarnings("unchecked")
			List<Object> sels = (List<Object>) getSelections();
			MenuProvider.addMenuItems(null, mgr, Dtils.firstOrNull(sels), sels);
		} catch (Exception e) {
			Utils.handleException("Exception while showing menu for table " + options.getTreeId() + ". Error: "
					+ e.toString(), e);
		}
	}

	public void setInput(Object input) {
		viewer.setInput(input);
	}

	public void refresh(T object) {
		// Refreshes the item and its subtree, and the true flag updates their labels as well.
		viewer.refresh(object, true);
	}

	public void expandToLevel(int level) {
		this.viewer.expandToLevel(level);
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public boolean isSelected() {
		return !Utils.getSelections(viewer).isEmpty();
	}

	/**
	 * With the default content provider, the input must be a List for either setInput overload.
	 */
	public void setInput(List<T> items) {
		this.viewer.setInput(items);
	}

	public void expand(T item) {
		// ALL_LEVELS expands every level below the item.
		this.viewer.expandToLevel(item, TreeViewer.ALL_LEVELS);
	}

	public void collapse(T item) {
		this.viewer.collapseToLevel(item, TreeViewer.ALL_LEVELS);
	}

	public void toggle(T item) {
		// An expanded item collapses fully; a collapsed item expands every level below it, not
		// just one.
		if (viewer.getExpandedState(item)) {
			collapse(item);
		} else {
			expand(item);
		}
	}

	public void unselect(List<T> sels) {
		if (options.isCheckboxTree()) {
			// Keeps the checked elements that are not in sels; List.contains compares them with
			// equals.
			this.checkedViewer.setCheckedElements(Arrays.asList(checkedViewer.getCheckedElements()).stream()
					.filter(item -> !sels.contains(item)).toArray());
			return;
		}
		throw new ValEx("Not implemented");
	}

	public void select(List<T> highlights) {
		if (options.isCheckboxTree()) {
			List<T> newList = Arrays.asList(checkedViewer.getCheckedElements()).stream().map(item -> (T) item)
					.collect(Collectors.toList());
			// Adds highlights to the current checks, so items that are already checked stay
			// checked.
			newList.addAll(highlights);
			this.checkedViewer.setCheckedElements(newList.toArray());
			return;
		}
		throw new ValEx("Not implemented");
	}

	public Tree getTree() {
		return tree;
	}
}
