package com.raldefen.renrotix.internal.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

///
/// Controls the subscriptions. Could be used in views/components to have similar usage as eclipse
/// events for blocks where we i.e subscribe and forget.
///
public class EventSubscriptions {

    /**
     * Ids from every subscribe call, kept so one unsubscribe call releases them all.
     */
    private List<String> subIds = new ArrayList<>();

    /**
     * Subscribes to the given event type
     */
    public EventSubscriptions subscribe(Events event, Consumer<Event> consumer) {
        this.subIds.add(EventService.instance.subscribe(event, consumer));
        return this;
    }

    /**
     * One subscription per listed type, all sharing the same consumer.
     */
    public EventSubscriptions subscribe(List<Events> events, Consumer<Event> consumer) {
        events.forEach(event -> this.subIds.add(EventService.instance.subscribe(event, consumer)));
        return this;
    }

    /**
     * Unsubscribes from the subscribed events
     */
    public void unsubscribe() {
        // The id list is not cleared, so a second call only repeats removals that find nothing.
        EventService.instance.unsubscribe(this.subIds);
    }
}
