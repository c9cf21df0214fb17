/*
 * A checkbox tree dialog for picking items from ItemPickerOptions, with a filter box above the
 * tree and Select All and Unselect All buttons. The available items, minus the ignored ones, are
 * sorted once in the constructor. Each edit of the filter re-filters that sorted list and resets
 * the viewer. Selections live in selectedItemsSet, which the check listener and the buttons
 * update, so items hidden by the filter stay selected and getSelection returns them all.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.sfsql.utils.WildCardCompare;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

public class ItemPickerDialog<T> extends CheckedTreeSelectionDialog {

	private Set<T> selectedItemsSet;
	private List<T> selectionBackup;
	private ArrayList<T> itemsSorted;
	private CheckboxTreeViewer viewer;
	private String pattern;
	private boolean patternModified;
	private List<T> itemsToSet;
	private ItemPickerOptions<T> options;
	private Comparator<T> comparator;

	public ItemPickerDialog(Shell parent, ItemPickerOptions<T> options) {
		super(parent, new ItemPickerDataProvider<T>(options), new ItemPickerDataProvider<T>(options));
		this.options = options;
		// A null preselection starts an empty set; otherwise the preselected items are copied into
		// it.
		this.selectedItemsSet = options.getSelectedItems() == null ? new HashSet()
				: Sets.newHashSet(options.getSelectedItems());
		if (options.getComparator() != null) {
			this.comparator = options.getComparator();
		} else {
			// Without a comparator, items are ordered by Dtils.compareStringsIgnoreCase on their
			// label-provider text, or on String.valueOf when no label provider is set.
			this.comparator = (Comparator<T>) (o1, o2) -> {
				return Dtils.compareStringsIgnoreCase(getComparatorValue(options, o1), getComparatorValue(options, o2));
			};
		}
		this.itemsSorted = sortItems(getAvailableItems(options));
		setInitialSelections(selectedItemsSet.toArray());
		setContainerMode(true);
		setExpandedElements(options.getAvailableItems().toArray());
		// An empty check set disables OK and reports an error; any checked item enables OK again.
		setValidator(selection -> {
			if (selection == null || selection.length == 0) {
				getButton(OK).setEnabled(false);
				return new Status(IStatus.ERROR, ItemPickerDialog.class.getName(), "Select at least one item");
			} else {
				getButton(OK).setEnabled(true);
			}
			return Status.CANCEL_STATUS;
		});
		setTitle(Dtils.firstNotBlank(options.getTitle(), "Select Items"));
		setMessage(Dtils.firstNotBlank(options.getMessage(), "Select items and click 'Ok'"));
		// Runs before the viewer exists, so the list is handed to the dialog as its initial input.
		setInput();
	}

	protected List<T> getAvailableItems(ItemPickerOptions<T> options) {
		// getIgnoredItems must not be null; ignored items are dropped by contains, so their equals
		// decides what is removed.
		if (options.getIgnoredItems().isEmpty()) {
			return Lists.newArrayList(options.getAvailableItems());
		} else {
			return options.getAvailableItems().stream().filter(item -> !options.getIgnoredItems().contains(item))
					.collect(Collectors.toList());
		}
	}

	protected String getComparatorValue(ItemPickerOptions<T> options, T value) {
		if (options.getLabelProvider() != null) {
			return options.getLabelProvider().getText(value);
		} else {
			return String.valueOf(value);
		}
	}

	private ArrayList<T> sortItems(List<T> items) {
		ArrayList<T> itemsSorted = Lists.newArrayList(items);
		if (comparator == null) {
			return itemsSorted;
		}
		itemsSorted.sort(comparator);
		return itemsSorted;
	}

	protected Composite createSelectionButtons(Composite composite) {
		Composite buttonComp = new Composite(composite, SWT.NONE);
		buttonComp.setLayout(createButtonsLayout());

		Button selectAll = new Button(buttonComp, SWT.NONE);
		selectAll.setText("Select All");
		selectAll.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Only the currently filtered items are affected: with ten items and a filter
				// showing three, Select All adds just those three to the set.
				selectedItemsSet.addAll(itemsToSet);
				viewer.setCheckedElements(itemsToSet.toArray());
			}
		});

		Button unselectAll = new Button(buttonComp, SWT.NONE);
		unselectAll.setText("Unselect All");
		unselectAll.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Removes only the filtered items from the set, so selections hidden by the filter
				// survive.
				selectedItemsSet.removeAll(itemsToSet);
				viewer.setCheckedElements(new Object[0]);
			}
		});

		createAdditionalButtons(buttonComp);

		return buttonComp;
	}

	protected void createAdditionalButtons(Composite buttonComp) {
	}

	private GridLayout createButtonsLayout() {
		GridLayout layout = new GridLayout();
		// Four columns keep Select All, Unselect All and up to two additional buttons on one row.
		layout.numColumns = 4;
		layout.marginWidth = 0;
		return layout;
	}

	protected void setInput() {
		itemsToSet = getItemsToSet();
		// A blank pattern shows every sorted item; otherwise each item's label text, or
		// String.valueOf without a label provider, must match the wildcard pattern.
		if (Dtils.isNotBlank(pattern)) {
			WildCardCompare compare = new WildCardCompare(pattern);
			itemsToSet = itemsToSet.stream().filter(obj -> {
				String textToMatch = null;
				if (options.getLabelProvider() == null) {
					textToMatch = String.valueOf(obj);
				} else {
					textToMatch = options.getLabelProvider().getText(obj);
				}

				return compare.matches(textToMatch);
			}).collect(Collectors.toList());
		}
		if (viewer == null) {
			setInput(itemsToSet);
		} else {
			// The set is backed up before the viewer input is replaced and merged back afterwards,
			// and its members are then checked again in the rebuilt tree.
			selectionBackup = Lists.newArrayList(selectedItemsSet);
			viewer.setInput(itemsToSet);
			if (selectionBackup != null) {
				selectedItemsSet.addAll(selectionBackup);
				selectionBackup = null;
			}
			viewer.setCheckedElements(selectedItemsSet.toArray());
		}
	}

	private List<T> getItemsToSet() {
		return itemsSorted;
	}

	@Override
	protected void okPressed() {
		// Any pending backup is merged before the base class closes the dialog.
		if (selectionBackup != null) {
			selectedItemsSet.addAll(selectionBackup);
			selectionBackup = null;
		}
		super.okPressed();
	}

	public List<T> getSelection() {
		// Returns a new list copied from the set, so its order follows the HashSet, not the sorted
		// display order.
		return Lists.newArrayList(selectedItemsSet);
	}

	protected Label createMessageArea(Composite composite) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(Dtils.firstNotBlank(options.getTitle(), "Select Items"));
		label.setFont(composite.getFont());

		Text text = new Text(composite, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL | SWT.SINGLE);
		text.setMessage("type here to filter items");
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Every edit stores the text as the pattern and rebuilds the tree input.
		text.addModifyListener(e -> {
			pattern = text.getText();
			setInput();
		});

		return label;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(600, 500);
	}

	@Override
	protected void updateOKStatus() {
		getTreeViewer().getCheckedElements();
		super.updateOKStatus();
	}

	@Override
	protected CheckboxTreeViewer createTreeViewer(Composite parent) {
		viewer = super.createTreeViewer(parent);
		// Keeps the set in step with each user check or uncheck; setInput and the buttons later
		// use this viewer reference.
		viewer.addCheckStateListener(event -> {
			T element = (T) event.getElement();

			if (event.getChecked()) {
				selectedItemsSet.add(element);
			} else {
				selectedItemsSet.remove(element);
			}
		});

		return viewer;
	}
}
