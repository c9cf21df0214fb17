package com.raldefen.dataloader.common.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The field mapping of a step, an ordered list of entries. getEntries returns the live list.
 */
public class DataloadMapping {
	private List<DataloadMappingEntry> entries = new ArrayList<>();

	public List<DataloadMappingEntry> getEntries() {
		return entries;
	}

	/**
	 * A null list is stored as an empty one.
	 */
	public DataloadMapping setEntries(List<DataloadMappingEntry> entries) {
		this.entries = entries == null ? new ArrayList<>() : entries;
		return this;
	}

	public DataloadMappingEntry getEntry(int index) {
		return entries.get(index);
	}

	public DataloadMapping addEntry(DataloadMappingEntry entry) {
		entries.add(entry);
		return this;
	}

	/**
	 * Entries are equal by id, so an edited copy removes the original.
	 */
	public DataloadMapping delete(DataloadMappingEntry entry) {
		entries.remove(entry);
		return this;
	}

	public DataloadMapping deleteAll() {
		entries.clear();
		return this;
	}

	/**
	 * Calls the consumer with each entry and its 0-based position.
	 */
	public void forEachEntry(BiConsumer<Integer, DataloadMappingEntry> consumer) {
		for (int i = 0; i < entries.size(); i++) {
			consumer.accept(i, entries.get(i));
		}
	}

	/**
	 * Sorts by order (stable, so equal orders keep their positions) and renumbers the entries 1, 2,
	 * 3...
	 */
	public DataloadMapping resetOrdersAndSort() {
		entries.sort(Comparator.comparingInt(DataloadMappingEntry::getOrder));
		for (int i = 0; i < entries.size(); i++) {
			entries.get(i).setOrder(i + 1);
		}
		return this;
	}
}
