/*
 * Holds the step and the source and optional target connections for a data copy mapping screen,
 * and answers questions about sobjects on either side. The constructor makes both connections
 * connected, so later calls query them directly. A null target turns every target question into an
 * empty list, an empty map or null. Display labels fetched from a connection are stored in one map
 * per side, so each sobject's label is requested from its connection only once per context.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataCopyUIContext {
    private Map<String, String> srcDisplayLabelMap = Dtils.newMapIgnoreCase();
    private Map<String, String> targetDisplayLabelMap = Dtils.newMapIgnoreCase();
    private Connection srcConn;
    private Connection targetConn;
    private DataloadStep step;

    /**
     * srcConn must be non-null because ensureConnected is called on it; targetConn may be null.
     */
    public DataCopyUIContext(DataloadStep step, Connection srcConn, Connection targetConn) {
        this.step = step;
        this.srcConn = srcConn.ensureConnected();
        this.targetConn = targetConn == null ? null : targetConn.ensureConnected();
    }

    /**
     * The first call for an sobject fetches its UI label from the source connection and stores it,
     * and later calls read the stored value.
     */
    public String getSrcDisplayLabel(String sobject) {
        if (!srcDisplayLabelMap.containsKey(sobject)) {
            srcDisplayLabelMap.put(sobject, srcConn.getSobjectInProgress(sobject).getUILabel());
        }
        return srcDisplayLabelMap.get(sobject);
    }

    public String getTargetDisplayLabel(String sobject) {
        // A blank name or a missing target connection returns null without touching the label map.
        if (!Dtils.isBlank(sobject) && targetConn != null) {
            if (!targetDisplayLabelMap.containsKey(sobject)) {
                targetDisplayLabelMap.put(sobject, targetConn.getSobjectInProgress(sobject).getUILabel());
            }
            return targetDisplayLabelMap.get(sobject);
        } else {
            return null;
        }
    }

    public Connection getSourceConn() {
        return srcConn;
    }

    public Connection getTargetConn() {
        return targetConn;
    }

    /**
     * Without a target this returns an empty list. Otherwise it keeps only target objects that are
     * both createable and updateable and whose category reports lookupable.
     */
    public List<SobjectSummary> getTargetAvailableObjects() {
        if (targetConn == null) {
            return new ArrayList<>();
        }
        return targetConn.getSobjects(false).getSobjects()
                .stream()
                .filter(o -> o.isCreateable() && o.isUpdateable() && o.getObjectCategory().isLookupable())
                .collect(Collectors.toList());
    }

    /**
     * Returns the external lookup fields available for target sobject
     *
     * @param sobject
     * @return Map of external lookup fields
     */
    public Map<String, String> getTargetExternalIdFields(String sobject) {
        if (targetConn == null) {
            return new HashMap<>();
        }
        // The map holds each custom idLookup field name with its label, plus a <default> entry. A
        // target with no such fields therefore still yields one entry, while the no-target branch
        // above returns an empty map without it.
        Map<String, String> fields = Dtils.newMapIgnoreCase();
        for (SobjectField fld : targetConn.getSobjectInProgress(sobject).getFields()) {
            if (fld.isCustom() && fld.isIdLookup()) {
                fields.put(fld.getName(), fld.getUILabel());
            }
        }
        fields.put("<default>", "<default>");
        return fields;
    }

    public DataCopyObject createDataCopyObject(String sobject) {
        DataCopyObject obj = new DataCopyObject(sobject);

        // With no target connection, the object keeps whatever target the DataCopyObject
        // constructor set.
        if (targetConn != null && !targetConn.isValidSobject(sobject)) {
            // If the object is not present in target, the don't assume a default target sobject
            obj.setTarget_sobject(null);
        }

        return obj;
    }

    public DataloadStep getStep() {
        return step;
    }
}
