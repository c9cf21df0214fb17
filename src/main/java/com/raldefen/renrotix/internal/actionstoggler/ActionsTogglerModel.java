/*
 * Keeps the items loaded for the actions grid and tracks which ones the user has switched on or
 * off. Items are collected with add. initInitialState then sorts them and snapshots each one's
 * state. Rows shown in the grid come from a separate filtered view of the master list, so every
 * rowIndex method indexes that view. Edits change the live items, and isUpdated compares them
 * against the snapshot. That is why initInitialState must run after the last add and before any
 * row or update query.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ActionsTogglerModel {

	/**
	 * Directory handed in by the caller; the widget deletes it when a refresh throws this model
	 * away.
	 */
	private File retrieveDir;
	/**
	 * Deep copies of each item keyed by internal id, ignoring case; stays null until
	 * initInitialState runs.
	 */
	private Map<String, ActionsTogglerItem> initialStateMap;
	/**
	 * Master list of every loaded item, in label order once initInitialState has run.
	 */
	private List<ActionsTogglerItem> allItems = new ArrayList<>();
	/**
	 * Rows currently shown; this is the same list object as allItems whenever no query or
	 * updated-only filter applies.
	 */
	private List<ActionsTogglerItem> items = new ArrayList<>();
	private boolean showOnlyUpdated;
	private String query;
	
	/**
	 * If two items share an internal id (case ignored), the later one's snapshot replaces the
	 * earlier.
	 */
	public void initInitialState() {
		// For comparing against for the updated state check
		initialStateMap = Dtils.newMapIgnoreCase();

		// Sort items by UI label
		allItems = allItems.stream()
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
				.collect(Collectors.toList());

		// The view starts unfiltered; the caller applies any saved search with filter afterwards.
		items = allItems;

		for (ActionsTogglerItem item : allItems) {
			// A deep copy keeps the snapshot fixed while setActive later changes the live item.
			initialStateMap.put(item.getInternalId(), JsonMapper.INSTANCE.deepClone(item));
		}

	}

	public List<ActionsTogglerItem> getItems() {
		return items;
	}
	public File getRetrieveDir() {
		return retrieveDir;
	}
	public ActionsTogglerModel setRetrieveDir(File retrieveDir) {
		this.retrieveDir = retrieveDir;
		return this;
	}
	public ActionsTogglerModel add(ActionsTogglerItem item) {
		// Adds lock the list itself, so items can be added from more than one thread before
		// initInitialState runs.
		synchronized (allItems) {
			allItems.add(item);
		}
		return this;
	}
	/**
	 * Index into the filtered view, so the same row number can mean a different item after filter
	 * changes.
	 */
	public ActionsTogglerItem getItem(int rowIndex) {
		return items.get(rowIndex);
	}
	public boolean isUpdated(int rowIndex) {
		ActionsTogglerItem currentItem = getItem(rowIndex);
		return isUpdated(currentItem);
	}
	private boolean isUpdated(ActionsTogglerItem currentItem) {
		ActionsTogglerItem initItem = initialStateMap.get(currentItem.getInternalId());
		// Items with no snapshot, such as ones added after initInitialState, never count as
		// updated.
		if (initItem == null) {
			return false;
		}
		// XOR is true only when the flags differ: snapshot active and now inactive gives true, and
		// switching it back gives false again.
		return currentItem.isActive() ^  initItem.isActive();
	}
	public String getTooltip(int rowIndex) {
		return null;
	}

	public void filter(String query) {
		this.query = query;
		filterItems();
	}

	/**
	 * Applies the text query first and the updated-only check second, so a row must pass both. The
	 * view is rebuilt only here, so toggling a row does not remove it from an updated-only view
	 * until the next filter call.
	 */
	private void filterItems() {
		if (Dtils.isBlank(query)) {
			items = allItems;
		} else {
			// Trimmed and lower-cased so that, for example, " Acc " matches a label such as
			// "Account Trigger".
			String lquery = query.trim().toLowerCase();
			// Match query against the UI label
			items = allItems.stream()
					.filter(item -> item.getUILabel().toLowerCase().contains(lquery))
					.collect(Collectors.toList());
		}
		
		if (showOnlyUpdated) {
			items = items.stream()
					.filter(item -> isUpdated(item))
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Counts every loaded item by type name, ignoring the filter. For example, two items of type A
	 * and one of type B give "2 <label of A>s, 1 <label of B>s", sorted by type name with case
	 * ignored. An empty list gives an empty string.
	 */
	public String getTypeCountString() {
		Map<String, Integer> counts = new HashMap<>();
		for (ActionsTogglerItem item : allItems) {
			Integer count = counts.get(item.getType().name());
			if (count == null) {
				count = 1;
			} else {
				count = count + 1;
			}
			counts.put(item.getType().name(), count);
		}
		return counts.keySet().stream()
				.sorted(Dtils::compareStringsIgnoreCase)
				.map(type -> counts.get(type) + " " + Utils.toLabel(type) + "s")
				.collect(Collectors.joining(", "));
	}

	public boolean hasErrors(int rowIndex) {
		return getItem(rowIndex).hasErrors();
	}
	
	public List<String> getErrors(int rowIndex) {
		return getItem(rowIndex).getErrors();
	}
	
	/**
	 * Copies back only the active flag from the snapshot; other fields of the live item stay as
	 * they are.
	 */
	public void reset(Integer rowIndex) {
		ActionsTogglerItem currentItem = getItem(rowIndex);
		ActionsTogglerItem initItem = initialStateMap.get(currentItem.getInternalId());
		currentItem.setActive(initItem.isActive());
	}
	
	public boolean anyUpdated() {
		for (ActionsTogglerItem item : allItems) {
			if (isUpdated(item)) {
				return true;
			}
		}
		return false;
	}
	
	public void clearErrors() {
		for (ActionsTogglerItem item : allItems) {
			item.clearErrors();
		}
	}

	/**
	 * Re-snapshots each item that has no errors, so it stops counting as updated after a save.
	 * Items with errors keep the old snapshot and stay flagged as changed.
	 */
	public void clearUpdateFlags() {
		for (ActionsTogglerItem item : allItems) {
			if (!item.hasErrors()) {
				initialStateMap.put(item.getInternalId(), JsonMapper.INSTANCE.deepClone(item));
			}
		}
	}

	public boolean hasAnyErrors() {
		for (ActionsTogglerItem item : allItems) {
			if (item.hasErrors()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works over all items, not only the filtered view.
	 */
	public List<ActionsTogglerItem> getUpdatedItems() {
		return allItems.stream()
				.filter(item -> isUpdated(item))
				.collect(Collectors.toList());
	}

	public List<ActionsTogglerItem> getAllItems() {
		return allItems;
	}

	public boolean isShowOnlyUpdated() {
		return showOnlyUpdated;
	}

	public ActionsTogglerModel setShowOnlyUpdated(boolean showOnlyUpdated) {
		this.showOnlyUpdated = showOnlyUpdated;
		filterItems();
		return this;
	}
}
