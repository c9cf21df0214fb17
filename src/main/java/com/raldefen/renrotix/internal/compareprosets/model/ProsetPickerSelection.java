/*
 * Keeps one remembered list of picker entries and compares selections as sets, so order and
 * repeated entries do not affect equality or hash.
 */
package com.raldefen.renrotix.internal.compareprosets.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One remembered pick of profiles/permsets. Two selections are equal when they hold the same
 * entries, in any order.
 */
public class ProsetPickerSelection
{
    private List<ProsetPickerEntry> entries = new ArrayList<>();

    public List<ProsetPickerEntry> getEntries()
    {
        return entries;
    }

    public ProsetPickerSelection setEntries(List<ProsetPickerEntry> entries)
    {
        // The given list is stored as is; a null list makes hashCode and equals throw, since
        // HashSet's copy constructor needs a collection.
        this.entries = entries;
        return this;
    }

    @Override
    public int hashCode()
    {
        // For example, [a, b, a] and [b, a] build the same set, so they hash alike.
        return new HashSet<>(entries).hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return new HashSet<>(entries).equals(new HashSet<>(((ProsetPickerSelection) obj).entries));
    }
}
