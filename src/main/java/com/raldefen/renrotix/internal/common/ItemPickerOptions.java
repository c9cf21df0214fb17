/*
 * Holds the picker's settings as mutable fields that are read back through getters. Lists are kept
 * by reference, not copied, so later changes to a list that was passed in show up in the picker.
 */
package com.raldefen.renrotix.internal.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Settings for ItemPickerDialog and ItemPickerText. Setters return this so calls can be chained.
 */
public class ItemPickerOptions<T> {

	private String title;
	private String message;
	/**
	 * The three lists start empty, not null.
	 */
	private List<T> availableItems = new ArrayList<>();
	private List<T> selectedItems = new ArrayList<>();
	private List<T> ignoredItems = new ArrayList<>();
	/**
	 * Null shows String.valueOf of each item.
	 */
	private ILabelProvider labelProvider;
	/**
	 * Null sorts by label, ignoring case.
	 */
	private Comparator<T> comparator;

	public String getTitle() {
		return title;
	}

	public ItemPickerOptions<T> setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public ItemPickerOptions<T> setMessage(String message) {
		this.message = message;
		return this;
	}

	public List<T> getAvailableItems() {
		return availableItems;
	}

	public ItemPickerOptions<T> setAvailableItems(List<T> availableItems) {
		// Null becomes a new empty list, so getAvailableItems never returns null; setIgnoredItems
		// does the same.
		this.availableItems = availableItems == null ? new ArrayList<>() : availableItems;
		return this;
	}

	public List<T> getSelectedItems() {
		return selectedItems;
	}

	public ItemPickerOptions<T> setSelectedItems(List<T> selectedItems) {
		// Unlike the other two list setters, this one stores null as is, so getSelectedItems
		// returns null after setSelectedItems(null).
		this.selectedItems = selectedItems;
		return this;
	}

	public List<T> getIgnoredItems() {
		return ignoredItems;
	}

	public ItemPickerOptions<T> setIgnoredItems(List<T> ignoredItems) {
		this.ignoredItems = ignoredItems == null ? new ArrayList<>() : ignoredItems;
		return this;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public ItemPickerOptions<T> setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public Comparator<T> getComparator() {
		return comparator;
	}

	public ItemPickerOptions<T> setComparator(Comparator<T> comparator) {
		this.comparator = comparator;
		return this;
	}
}
