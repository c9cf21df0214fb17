/*
 * A title-area dialog that lets the user pick items from a ListSelectionWidget. createDialogArea
 * builds the widget from the options, so widget stays null until the dialog opens. okPressed
 * validates the widget's selection and stores a copy only when it passes. setAvailableItems
 * updates the options and, while the widget is alive, the widget too.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionWidget;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog around a ListSelectionWidget. OK checks the selection against the options (empty allowed,
 * maximum count) and keeps it for getSelection. In single mode a double-click confirms.
 */
public class ListSelectionDialog2<T> extends RfeTitleAreaDialog {

	private final String title;
	private final String message;
	private final ListSelectionOptions<T> options;
	private ListSelectionWidget<T> widget;
	private List<T> selection = new ArrayList<>();

	public ListSelectionDialog2(Shell parentShell, String title, String message, ListSelectionOptions<T> options) {
		super(parentShell, ListSelectionDialog2.class.getSimpleName(), true);
		this.title = title;
		this.message = message;
		// Null options fall back to default options, so the later calls on options never see null.
		this.options = options == null ? new ListSelectionOptions<>() : options;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 600);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Only the shell text falls back; setTitle below still receives the caller's title, even
		// when it is null.
		newShell.setText(title == null ? "Select Items" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(title);
		setMessage(message);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(Utils.newGridLayout(1, 0, 0));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The listener is written into the caller's options object, so it stays there if those
		// options are reused. The widget is built afterwards so that it picks the listener up.
		if (!options.isMulti() && options.getDoubleClickListener() == null) {
			options.setDoubleClickListener(this::okPressed);
		}
		widget = new ListSelectionWidget<>(container, options);
		widget.setLayoutData(new GridData(GridData.FILL_BOTH));
		return area;
	}

	@Override
	protected void okPressed() {
		// Copied so that later changes in the widget cannot alter the stored result.
		List<T> selected = new ArrayList<>(widget.getSelectedItems());
		// Returning before super.okPressed keeps the dialog open with the message shown. Example:
		// with a maximum of 3 and 4 items chosen, the message reads "Select at most 3 items".
		if (selected.isEmpty() && !options.isEmptyIsOk()) {
			setErrorMessage("Select at least one item");
			return;
		}
		// A maximum of zero or less means there is no limit.
		if (options.getMaxSelections() > 0 && selected.size() > options.getMaxSelections()) {
			setErrorMessage("Select at most " + options.getMaxSelections() + " items");
			return;
		}
		selection = selected;
		super.okPressed();
	}

	/**
	 * Replaces the offered items, also while the dialog is open (e.g. when they finish loading).
	 */
	public void setAvailableItems(List<T> items) {
		options.setAvailableItems(items);
		// Before the dialog area exists, or once it is disposed, only the options change.
		if (widget != null && !widget.isDisposed()) {
			widget.setAvailableItems(items);
		}
	}

	/**
	 * The items chosen when OK was pressed; empty before that or after cancel.
	 */
	public List<T> getSelection() {
		return selection;
	}
}
