/*
 * Carries one event: an Events type plus a map of named parameters, where the payload read by
 * getData sits under Key_Data's name, the key EventService uses when publishing a value.
 */
package com.raldefen.renrotix.internal.event;

import java.util.HashMap;
import java.util.Map;

///
/// Represents a event which has occured in the system or in the plugin
///
public class Event {

    private Events type;

    private Map<String, Object> params = new HashMap<>();

    public Event(Events type) {
        this(type, new HashMap<>());
    }

    /**
     * The map is stored as given, so a null map makes getParam throw.
     */
    public Event(Events type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    public Events getType() {
        return type;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) getParam(Events.Key_Data.name());
    }

    /**
     * A key mapped to null counts as no data.
     */
    public boolean isDataPresent() {
        if (getData() != null) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Event [type=").append(type).append("]").toString();
    }

}
