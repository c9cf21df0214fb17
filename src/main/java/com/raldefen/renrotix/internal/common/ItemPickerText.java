/*
 * A summary field plus a "..." button for choosing a list of items. The constructor copies the
 * starting selection from the options, and updateText renders it through textProvider into the
 * read-only field and its tooltip. The button opens an ItemPickerDialog built from the same
 * options object. On OK, setSelectedItems reorders the result and writes it back into both the
 * field and the options, so the widget's selection and the options' selected items stay equal.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Read-only text summarising the chosen items, with a button that opens an ItemPickerDialog to
 * change them.
 */
public class ItemPickerText<T> extends Composite {

	private final Function<List<T>, String> textProvider;
	private final ItemPickerOptions<T> options;
	private final Text text;
	private List<T> selection;

	public ItemPickerText(Composite parent, Function<List<T>, String> textProvider, ItemPickerOptions<T> options) {
		super(parent, SWT.NONE);
		this.textProvider = textProvider;
		this.options = options;
		// ArrayList's copy constructor gives the widget its own list, separate from the one the
		// options handed in.
		this.selection = new ArrayList<>(Utils.initList(options.getSelectedItems()));

		setLayout(Utils.newGridLayout(2, 0, 0));
		text = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button button = new Button(this, SWT.PUSH);
		button.setText("...");
		button.setToolTipText("Select items");
		button.addSelectionListener(Utils.newSelectionAdapter(e -> pickItems()));
		updateText();
	}

	@Override
	protected void checkSubclass() {
	}

	private void pickItems() {
		// The dialog is built from these shared options, so it must receive the current selection
		// before it is constructed.
		options.setSelectedItems(selection);
		ItemPickerDialog<T> dialog = new ItemPickerDialog<>(getShell(), options);
		// Cancelling skips this, so the selection and text stay as they were.
		if (Utils.isOk(dialog.open())) {
			setSelectedItems(dialog.getSelection());
		}
	}

	private void updateText() {
		text.setText(textProvider.apply(selection));
		// The tooltip repeats the whole summary, so text too long for the field can still be read.
		text.setToolTipText(text.getText());
	}

	public void setAvailableItems(List<T> items) {
		options.setAvailableItems(items);
	}

	/**
	 * Kept in the order of the available items; items not available are kept at the end.
	 */
	public void setSelectedItems(List<T> items) {
		List<T> chosen = Utils.initList(items);
		// Example: available [a, b, c] and items [x, c, a] give [a, c] here, then x is appended to
		// make [a, c, x]. A repeated item is kept once, because the contains check sees it already
		// added.
		List<T> ordered = options.getAvailableItems().stream().filter(chosen::contains).collect(Collectors.toList());
		chosen.stream().filter(item -> !ordered.contains(item)).forEach(ordered::add);
		selection = ordered;
		options.setSelectedItems(selection);
		updateText();
	}

	public List<T> getSelection() {
		// Returns the live list, not a copy.
		return selection;
	}
}
