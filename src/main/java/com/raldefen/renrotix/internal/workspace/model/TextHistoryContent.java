/*
 * Keeps a list of texts for each type, newest first, and keys each list by the lower-cased type.
 * getHistory creates a missing list and returns the live list that addToHistory and clearHistory
 * change.
 */
package com.raldefen.renrotix.internal.workspace.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextHistoryContent {
    private Map<String, List<String>> history = Dtils.newMapIgnoreCase();


    public void addToHistory(String type, String text) {
        List<String> typeItems = getHistory(type);
        // Removing an equal entry before inserting it at index 0 moves a repeated text to the
        // front instead of adding it twice.
        typeItems.remove(text);
        typeItems.add(0, text);
    }

    public List<String> getHistory(String type) {
        List<String> typeItems = history.get(type.toLowerCase());
        if (typeItems == null) {
            typeItems = new ArrayList<>();
            history.put(type.toLowerCase(), typeItems);
        }
        return typeItems;
    }

    public void clearHistory(String type) {
        this.getHistory(type).clear();
    }
}
