/*
 * A JSON-serializable test-data profile: an id, a name, a locale, a creation time and an ordered
 * list of column entries. The row operations take table row indexes and map them onto positions in
 * the entry list. Setters return this so calls can be chained.
 */
package com.raldefen.renrotix.internal.testdatagenerator.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestDataProfile implements JsonSerializable {
    private String id;
    private String name;
    private String locale;
    private ZonedDateTime createdAt;
    private List<TestDataProfileEntry> entries = new ArrayList<>();

    public String getName() {
        return name;
    }

    public TestDataProfile setName(String name) {
        this.name = name;
        return this;
    }

    public List<TestDataProfileEntry> getEntries() {
        return entries;
    }

    public TestDataProfile setEntries(List<TestDataProfileEntry> entries) {
        this.entries = entries;
        return this;
    }

    public String getId() {
        return id;
    }

    public TestDataProfile setId(String id) {
        this.id = id;
        return this;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public TestDataProfile setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public void clearEntries() {
        entries.clear();
    }

    /**
     * The result is rebuilt by keeping every index that is not selected. Example: with four
     * entries and rows [1, 3] selected, entries 0 and 2 remain in their original order. Unknown
     * indexes are simply ignored.
     */
    public void deleteEntries(List<Integer> selectedRows) {
        List<TestDataProfileEntry> newEntries = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (!selectedRows.contains(i)) {
                newEntries.add(entries.get(i));
            }
        }

        // The field gets a new list object, so a list obtained earlier from getEntries no longer
        // reflects the profile.
        entries = newEntries;
    }

    /**
     * The copies are made with the copy constructor and appended at the end, in selection order. A
     * row selected twice is copied twice, and an index that is out of range throws from
     * entries.get. The stream is fully collected before addAll changes the list.
     */
    public void duplicate(List<Integer> selectedRows) {
        entries.addAll(
                selectedRows.stream()
                        .map(i -> new TestDataProfileEntry(entries.get(i)))
                        .collect(Collectors.toList()));
    }

    public void addNew() {
        entries.add(new TestDataProfileEntry());
    }

    /**
     * Any index at or beyond the size returns null instead of throwing. A negative index still
     * reaches entries.get and throws.
     */
    public TestDataProfileEntry getEntry(int rowIndex) {
        if (rowIndex < entries.size()) {
            return entries.get(rowIndex);
        }

        return null;
    }

    /**
     * Returns the field names in entry order, leaving out entries that have no field set.
     */
    public List<String> getFields() {
        return entries.stream()
                .map(entry -> entry.getField())
                .filter(field -> Objects.nonNull(field))
                .collect(Collectors.toList());
    }

    public String getLocale() {
        return locale;
    }

    public TestDataProfile setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    /**
     * The field name is trimmed with the null-safe StringUtils.trim before it is stored.
     */
    public void add(String field, String type) {
        entries.add(
                new TestDataProfileEntry()
                        .setField(StringUtils.trim(field))
                        .setType(type));
    }

    @Override
    public String toString() {
        return "TestDataProfile [id=" + id + ", name=" + name + ", locale=" + locale + ", createdAt=" + createdAt
                + ", entries="
                + entries + "]";
    }
}
