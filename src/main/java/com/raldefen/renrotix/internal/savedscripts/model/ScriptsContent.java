/*
 * Holds the list of saved scripts as a JSON-serializable object; setItems stores the list after
 * passing it through Utils.initList, and the setter returns this so calls chain.
 */
package com.raldefen.renrotix.internal.savedscripts.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ScriptsContent implements JsonSerializable {

    private List<SavedScript> items = new ArrayList<>();

    public List<SavedScript> getItems() {
        return items;
    }

    public ScriptsContent setItems(List<SavedScript> items) {
        this.items = Utils.initList(items);
        return this;
    }
}
