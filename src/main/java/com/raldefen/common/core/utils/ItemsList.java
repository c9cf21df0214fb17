package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of items backing a list widget. With unique set, items that the comparator finds
 * equal to one already present are skipped. The move methods take the selected indices and return
 * where those items ended up, so the selection can follow them.
 */
public class ItemsList<T> {
	private final List<T> items = new ArrayList<>();
	private final Comparator<T> comparator;
	private final boolean unique;

	public ItemsList(Comparator<T> comparator, boolean unique) {
		this.comparator = comparator;
		this.unique = unique;
	}

	public ItemsList<T> add(T item) {
		if (!unique || items.stream().noneMatch(it -> comparator.compare(it, item) == 0)) {
			items.add(item);
		}
		return this;
	}

	public ItemsList<T> add(T[] newItems) {
		return add(Arrays.asList(newItems));
	}

	public ItemsList<T> add(Collection<? extends T> newItems) {
		newItems.forEach(this::add);
		return this;
	}

	public List<T> getItems() {
		return items;
	}

	public T[] getItemsArray(T[] array) {
		return items.toArray(array);
	}

	public T get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	public void remove(T item) {
		items.removeIf(it -> comparator.compare(it, item) == 0);
	}

	public void remove(int[] indices) {
		int[] sorted = indices.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			items.remove(sorted[i]);
		}
	}

	public void sortAsc() {
		items.sort(comparator);
	}

	public void sortDesc() {
		items.sort(comparator.reversed());
	}

	public int[] moveTop(int[] indices) {
		return moveTo(indices, 0);
	}

	public int[] moveBottom(int[] indices) {
		return moveTo(indices, items.size() - indices.length);
	}

	/**
	 * Each selected item swaps with the one above it, unless that one is selected too and could
	 * not move, e.g. [0, 2] stays at 0 and moves 2 to 1.
	 */
	public int[] moveUp(int[] indices) {
		int[] sorted = indices.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < sorted.length; i++) {
			int limit = i == 0 ? 0 : sorted[i - 1] + 1;
			if (sorted[i] > limit) {
				items.add(sorted[i] - 1, items.remove(sorted[i]));
				sorted[i]--;
			}
		}
		return sorted;
	}

	public int[] moveDown(int[] indices) {
		int[] sorted = indices.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			int limit = i == sorted.length - 1 ? items.size() - 1 : sorted[i + 1] - 1;
			if (sorted[i] < limit) {
				items.add(sorted[i] + 1, items.remove(sorted[i]));
				sorted[i]++;
			}
		}
		return sorted;
	}

	// Takes the selected items out, keeping their order, and puts them back as one block at start.
	private int[] moveTo(int[] indices, int start) {
		int[] sorted = indices.clone();
		Arrays.sort(sorted);
		List<T> moved = new ArrayList<>();
		for (int index : sorted) {
			moved.add(items.get(index));
		}
		remove(sorted);
		items.addAll(start, moved);
		int[] newIndices = new int[moved.size()];
		for (int i = 0; i < newIndices.length; i++) {
			newIndices[i] = start + i;
		}
		return newIndices;
	}
}
