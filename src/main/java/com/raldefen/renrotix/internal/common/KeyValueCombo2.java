/*
 * A composite around a KeyValueCombo that adds a veto and a callback to user selection. lastKey
 * holds the last accepted key and is the rollback target. handleSelection runs on each selection
 * event: a rejected key restores lastKey, and an accepted one is stored and passed to
 * selectionConsumer. Programmatic setText refreshes lastKey without consulting the handler or the
 * consumer.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.model.Pair;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Key/label combo in a composite that also takes its items as (key, label) pairs, reports each
 * selected key to a consumer and can veto a selection: a rejected choice puts the previous key
 * back.
 */
public class KeyValueCombo2 extends Composite {

	private final KeyValueCombo combo;
	private Consumer<String> selectionConsumer;
	private Predicate<String> canSelectHandler;
	private String lastKey;

	public KeyValueCombo2(Composite parent, List<Pair<String, String>> items, String selectedKey) {
		// toMap builds a LinkedHashMap, and KeyValueCombo keeps that map's order, so items appear
		// in list order.
		this(parent, toMap(items), selectedKey, false);
	}

	public KeyValueCombo2(Composite parent, Map<String, String> items, String selectedKey) {
		this(parent, items, selectedKey, false);
	}

	public KeyValueCombo2(Composite parent, Map<String, String> items, String selectedKey, boolean editable) {
		super(parent, SWT.NONE);
		setLayout(Utils.newGridLayout(1, 0, 0));
		combo = new KeyValueCombo(this, items, selectedKey, editable);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// This is null when selectedKey matches no item, and a veto then clears the selection.
		lastKey = getSelection();
		// This listener is registered before any added through addSelectionListener, so SWT runs
		// it first. Those later listeners still get vetoed events.
		combo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> handleSelection()));
	}

	@Override
	protected void checkSubclass() {
	}

	private static Map<String, String> toMap(List<Pair<String, String>> pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		if (pairs != null) {
			// For a repeated key, the last pair's label wins, but the key keeps its first
			// position.
			pairs.forEach(pair -> map.put(pair.getLeft(), pair.getRight()));
		}
		return map;
	}

	private void handleSelection() {
		String key = getSelection();
		// A null key means no selection and is never checked. A vetoed selection restores lastKey
		// and does not call the consumer.
		if (canSelectHandler != null && key != null && !canSelectHandler.test(key)) {
			combo.setText(lastKey);
			return;
		}
		lastKey = key;
		if (selectionConsumer != null) {
			selectionConsumer.accept(key);
		}
	}

	public String getText() {
		return combo.getText();
	}

	public void setText(String key) {
		combo.setText(key);
		// lastKey is re-read rather than set to key, so an unknown key leaves it null.
		lastKey = getSelection();
	}

	/**
	 * The selected key, or null when no item is selected.
	 */
	public String getSelection() {
		// The index check matters because combo.getText returns typed text in an editable combo
		// even when nothing is selected.
		return combo.getSelectionIndex() < 0 ? null : combo.getText();
	}

	public KeyValueCombo2 setSelectionConsumer(Consumer<String> selectionConsumer) {
		this.selectionConsumer = selectionConsumer;
		return this;
	}

	public KeyValueCombo2 setCanSelectHandler(Predicate<String> canSelectHandler) {
		this.canSelectHandler = canSelectHandler;
		return this;
	}

	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}

	public void addModifyListener(ModifyListener listener) {
		combo.addModifyListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	@Override
	public boolean setFocus() {
		return combo.setFocus();
	}
}
