package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo that shows labels but whose getText and setText work with keys. Items come from a
 * key-to-label map; an ordered map keeps its order and a plain hash map is sorted by label.
 */
public class KeyValueCombo extends Combo {

	private final boolean editable;
	private List<String> keys = new ArrayList<>();
	private List<String> labels = new ArrayList<>();
	private boolean settingText;

	public KeyValueCombo(Composite parent, Map<String, String> items, String selectedKey) {
		this(parent, items, selectedKey, false);
	}

	/**
	 * An editable combo also accepts typed text, which getText returns as is when it matches no
	 * label.
	 */
	public KeyValueCombo(Composite parent, Map<String, String> items, String selectedKey, boolean editable) {
		super(parent, editable ? SWT.DROP_DOWN : SWT.READ_ONLY);
		this.editable = editable;
		setItems(items);
		setText(selectedKey);
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Replaces the items, keeping the current key selected when it is still offered.
	 */
	public void setItems(Map<String, String> items) {
		String current = getSelectionIndex() >= 0 ? keys.get(getSelectionIndex()) : null;
		Map<String, String> map = items == null ? new LinkedHashMap<>() : items;
		List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
		if (!(map instanceof LinkedHashMap) && !(map instanceof SortedMap)) {
			entries.sort((e1, e2) -> Dtils.compareStringsIgnoreCase(e1.getValue(), e2.getValue()));
		}

		List<String> newKeys = new ArrayList<>();
		List<String> newLabels = new ArrayList<>();
		for (Map.Entry<String, String> entry : entries) {
			newKeys.add(entry.getKey());
			newLabels.add(Dtils.firstNotNull(entry.getValue(), entry.getKey()));
		}
		keys = newKeys;
		labels = newLabels;
		setItems(labels.toArray(new String[0]));
		if (current != null) {
			setText(current);
		}
	}

	/**
	 * The selected key. With no selection, the key whose label was typed, or else the typed text.
	 */
	@Override
	public String getText() {
		int index = getSelectionIndex();
		if (keys != null && index >= 0 && index < keys.size()) {
			return keys.get(index);
		}
		String text = super.getText();
		int labelIndex = labels == null ? -1 : labels.indexOf(text);
		return labelIndex >= 0 ? keys.get(labelIndex) : text;
	}

	/**
	 * Selects the item with this key. A blank or unknown key clears the selection; an editable
	 * combo shows an unknown key as typed text.
	 */
	@Override
	public void setText(String key) {
		// SWT may call setText itself while clearing the selection
		if (settingText || keys == null) {
			super.setText(Dtils.emptyIfNull(key));
			return;
		}
		settingText = true;
		try {
			int index = key == null ? -1 : keys.indexOf(key);
			if (index >= 0) {
				select(index);
			} else {
				deselectAll();
				if (editable) {
					super.setText(Dtils.emptyIfNull(key));
				}
			}
		} finally {
			settingText = false;
		}
	}
}
