/*
 * Holds a connection's object summaries with encoding, batch size and retrieval times. Callers get
 * a read-only view of the list and a name lookup through a map; both are built on first use and
 * dropped by clearCache whenever the list is replaced or grows. setConnection stamps the
 * connection and its id onto every summary, and add does the same for each new one.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SobjectsList implements JsonSerializable, ConnectionProvider {
    /**
     * Both timestamps default to the moment of construction.
     */
    private ZonedDateTime retrievedDatetime = ZonedDateTime.now();
    private ZonedDateTime lastRefereshDatetime = ZonedDateTime.now();
    private String encoding;
    private Integer maxBatchSize;
    private List<SobjectSummary> sobjects = new ArrayList<>();
    private List<SobjectSummary> sobjectsUnmodifiable;
    /**
     * Transient and rebuilt on demand. Volatile so that a fully built map becomes visible to other
     * threads; two threads may each build one, and the last to finish is kept.
     */
    private transient volatile Map<String, SobjectSummary> sobjectsMap;
    private transient Connection connection;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(Integer maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public List<SobjectSummary> getSobjects() {
        // A view over the current backing list; clearCache drops it so that a list replaced by
        // setSobjects gets a fresh view.
        if (sobjectsUnmodifiable == null)
            sobjectsUnmodifiable = Collections.unmodifiableList(sobjects);
        return sobjectsUnmodifiable;
    }

    public void setSobjects(List<SobjectSummary> sobjects) {
        this.sobjects = sobjects;
        clearCache();
    }

    public ZonedDateTime getRetrievedDatetime() {
        return retrievedDatetime;
    }

    public SobjectsList setRetrievedDatetime(ZonedDateTime retrievedDatetime) {
        this.retrievedDatetime = retrievedDatetime;
        return this;
    }

    public ZonedDateTime getLastRefereshDatetime() {
        return lastRefereshDatetime;
    }

    public SobjectsList setLastRefereshDatetime(ZonedDateTime lastRefereshDatetime) {
        this.lastRefereshDatetime = lastRefereshDatetime;
        return this;
    }

    public SobjectSummary getSobjectSummary(String sobject) {
        // The name is lowercased before the lookup in a map made by Dtils.newMapIgnoreCase; a null
        // argument throws NullPointerException.
        return getSobjectMap().get(sobject.toLowerCase());
    }

    private Map<String, SobjectSummary> getSobjectMap() {
        Map<String, SobjectSummary> map = sobjectsMap;
        if (map == null) {
            map = Dtils.newMapIgnoreCase();
            // Locks on the same list that add locks on, so no entry is appended while the map is
            // filled.
            synchronized (sobjects) {
                for (SobjectSummary sum : sobjects) {
                    // With duplicate names the later entry replaces the earlier one.
                    map.put(sum.getName(), sum);
                }
            }
            sobjectsMap = map;
        }
        return map;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public SobjectsList setConnection(Connection connection) {
        this.connection = connection;
        // Copies the connection and its id into each summary held now; summaries added later get
        // them through add.
        sobjects.forEach(sobj -> setTransientDetails(connection, sobj));
        return this;
    }

    private void setTransientDetails(Connection connection, SobjectSummary sobj) {
        sobj.setConnection(connection);
        // Reads the id from the connection, so a null connection throws NullPointerException here.
        sobj.setConnectionId(connection.getId());
    }

    public void clearCache() {
        sobjectsMap = null;
        sobjectsUnmodifiable = null;
    }

    public void add(SobjectSummary sum) {
        synchronized (sobjects) {
            sobjects.add(sum);
        }
        // setConnection must have been called first, or setTransientDetails throws on the null
        // connection.
        setTransientDetails(connection, sum);
        // Drops the cached view and map so that the next lookup includes the new entry.
        clearCache();
    }

}
