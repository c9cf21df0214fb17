/*
 * Wraps a list of DmlJob items. add appends to whichever list setItems last installed, starting
 * from an empty ArrayList.
 */
package com.raldefen.renrotix.internal.dmljobs.model;

import java.util.ArrayList;
import java.util.List;

public class DmlJobs {
    private List<DmlJob> items = new ArrayList<>();

    public List<DmlJob> getItems() {
        return items;
    }

    public DmlJobs setItems(List<DmlJob> items) {
        this.items = items;
        return this;
    }

    public void add(DmlJob result) {
        items.add(result);
    }

}
