/*
 * Keeps the most recent picker selections, newest first, capped at 100. Adding a selection moves
 * it to the front and removes earlier copies.
 */
package com.raldefen.renrotix.internal.compareprosets.model;

import java.util.ArrayList;
import java.util.List;

public class ProsetPickerHistory
{
    private List<ProsetPickerSelection> entries = new ArrayList<>();

    public void add(List<ProsetPickerEntry> sels)
    {
        ProsetPickerSelection entry = new ProsetPickerSelection().setEntries(sels);
        // Removes every earlier selection equal to the new one, so each appears at most once.
        while (entries.indexOf(entry) >= 0)
            entries.remove(entry);
        entries.add(0, entry);
        // Past 100 the oldest selection, at the end, is dropped; the 101st add drops one entry.
        if (entries.size() > 100)
        {
            entries.remove(entries.size() - 1);
        }
    }

    public List<ProsetPickerSelection> getSelections()
    {
        // Returns the live list, newest first, not a copy.
        return this.entries;
    }

    public void clear()
    {
        entries.clear();
    }
}
