/*
 * Routes events from publishers to subscribers registered per Events type, through the one shared
 * instance. subscribe stores each Consumer under a random id in a per-type map and returns that
 * id, which unsubscribe later removes from every type. publish calls the matching consumers one by
 * one on the caller's thread, logging and skipping any that throw, while publishAsync hands the
 * same work to a pool of three daemon threads. Once close has run, both publish paths drop events
 * with a warning.
 */
package com.raldefen.renrotix.internal.event;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///
/// A simple central service used to communicate between various widgets. We simply use a Pub-Sub
/// model by Publishing an event from one module. And UI can listen to that event and handle it.
///
public class EventService {

    private static final Logger logger = LoggerFactory
        .getLogger(EventService.class.getName());

    public static EventService instance = new EventService();

    /**
     * Outer map is keyed by event type, inner map by subscription id. Both are concurrent maps, so
     * iteration in publish tolerates subscribe and unsubscribe running on other threads.
     */
    private Map<Events, Map<String, Consumer<Event>>> subsByType = new ConcurrentHashMap<>();

    /**
     * Daemon threads do not keep the JVM alive. With three threads, async events may be delivered
     * out of publish order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactoryBuilder().setNameFormat("EventService-%d").setDaemon(true).build());

    private AtomicBoolean closed = new AtomicBoolean(false);

    private EventService() {
    }

    public String subscribe(Events type, Consumer<Event> consumer) {
        Map<String, Consumer<Event>> subs = this.subsByType.get(type);
        if (subs == null) {
            subs = new ConcurrentHashMap<String, Consumer<Event>>();
            // putIfAbsent followed by a re-read means two threads racing on a new type both end up
            // using whichever map was stored first.
            this.subsByType.putIfAbsent(type, subs);
            subs = this.subsByType.get(type);
        }
        String id = Utils.randomUuid();
        // Subscribing the same consumer twice yields two ids, so it is called twice per event.
        subs.put(id, consumer);
        return id;
    }

    public EventService publish(Event event) {

        if (this.closed.get()) {
            logger.warn("EventService is closed so not processing the event " + event);
            return this;
        }

        Map<String, Consumer<Event>> subs = this.subsByType.get(event.getType());
        if (subs != null) {
            // Consumers run in no defined order, and the catch lets later consumers still receive
            // the event after one throws.
            for (Consumer<Event> consumer : subs.values()) {
                try {
                    consumer.accept(event);
                } catch (Exception e) {
                    LoggerService.INSTANCE.trackError("Error while publishing event " + event.getType() + " to " + consumer, e);
                }
            }
        }

        return this;
    }

    public EventService publish(Events type) {
        return publish(new Event(type));
    }

    public EventService publish(Events type, Object value) {
        return publish(new Event(type, Dtils.mapOf(Events.Key_Data.name(), value)));
    }

    public EventService publishAsync(Events type, Object value) {

        if (this.closed.get()) {
            logger.warn("EventService is closed so not processing the event " + type);
            return this;
        }

        // The task goes through publish(Event), so the closed flag is checked again when the task
        // actually runs.
        Dtils.runQuietly(() -> executor.submit(() -> {
            publish(new Event(type, Dtils.mapOf(Events.Key_Data.name(), value)));
        }));

        return this;
    }

    public EventService unsubscribe(String id) {
        // The id is removed from every type's map; an unknown id changes nothing.
        this.subsByType.values().forEach(subsById -> subsById.remove(id));
        return this;
    }

    public EventService unsubscribe(List<String> subIds) {
        subIds.forEach(id -> unsubscribe(id));
        return this;
    }

    public void close() {
        // The flag is set first so new publishes are refused, then running tasks are interrupted
        // and close waits up to 30 seconds for them.
        this.closed.set(true);
        this.executor.shutdownNow();
        Dtils.runQuietly(() -> this.executor.awaitTermination(30, TimeUnit.SECONDS));
    }

    public void logActiveSubscriptions() {

        if (this.subsByType.isEmpty()) {
            return;
        }

        logger.info("Active event subscriptions are: ");
        for (Events type : this.subsByType.keySet()) {
            // Inner maps are never removed from subsByType, so types left empty by unsubscribe are
            // skipped here.
            if (!this.subsByType.get(type).isEmpty()) {
                logger.info(type + ": " + this.subsByType.get(type));
            }
        }
    }
}
