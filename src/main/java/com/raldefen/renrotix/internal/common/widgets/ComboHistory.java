/*
 * Editable combo box that remembers entered text per history type through the shared
 * TextHistoryService. Its list shows the default values, then the recorded history, then a
 * clear-history entry. Every read or write of the text records it in history. Losing focus records
 * the typed text and rebuilds the list. Picking the clear entry wipes that type's history and
 * rebuilds the list from the defaults alone.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.TextHistoryService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboHistory extends Combo {
	private static final String CLEAR_HISTORY_ITEM = "----- Clear History -----";
	private static TextHistoryService textHistoryService = TextHistoryService.instance;

	/**
	 * History key passed on every TextHistoryService call, so combos built with the same type
	 * share one history.
	 */
	private String type = null;

	public ComboHistory(Composite parent, String type, List<String> defaultValues) {
		super(parent, SWT.NONE);
		this.type = type;
		setLayout(new FillLayout(SWT.HORIZONTAL));

		setItems(type, defaultValues);

		addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				textHistoryService.addTextHistory(type, getText());
				// The text is captured before the list is rebuilt and put back afterwards, so the
				// typed value stays in the field.
				String text = getText();
				setItems(type, defaultValues);
				setText(text);
			}

			@Override
			public void focusGained(FocusEvent e) {

			}
		});

		addSelectionListener(Utils.newSelectionAdapter(e -> {
			// The clear entry is an ordinary list item, so it is recognised by comparing the
			// selected text with the marker string.
			if (getText().equals(CLEAR_HISTORY_ITEM)) {
				setText("");
				textHistoryService.clearTextHistory(type);
				setItems(type, defaultValues);
			}
		}));
	}

	/**
	 * Defaults come first; each history value is removed and appended again, so it shows only
	 * once. Example: defaults [a,b], history [b,c] gives [a,b,c,marker].
	 */
	private void setItems(String type, List<String> defaultValues) {
		List<String> values = new ArrayList<>();
		values.addAll(Dtils.initList(defaultValues));
		for (String val : textHistoryService.getTextHistory(type)) {
			values.remove(val);
			values.add(val);
		}
		values.add(CLEAR_HISTORY_ITEM);
		setItems(values.toArray(new String[values.size()]));
	}

	/**
	 * SWT rejects subclasses of its widgets unless checkSubclass is overridden like this.
	 */
	@Override
	protected void checkSubclass() {
	}

	@Override
	public void setText(String string) {
		super.setText(string);
		textHistoryService.addTextHistory(this.type, string);
	}

	public void clearHistory() {
		textHistoryService.clearTextHistory(this.type);
	}

	@Override
	public String getText() {
		String string = super.getText();
		textHistoryService.addTextHistory(this.type, string);
		return string;
	}
}
