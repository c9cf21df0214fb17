/*
 * Reads and writes the boolean permission fields of Profile and PermissionSet records through a
 * Connection. The list of permission fields is described once per sobject and cached lazily until
 * clearCache runs. getAssignments queries the chosen records and expands each one into one
 * PermissionsAssignment per permission field, with profiles placed before permission sets.
 * saveAssignments goes the other way: it folds assignments into one update record per proset,
 * writes profiles and then permission sets, and copies any record's errors back onto the
 * assignments it came from.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class PermissionsSecurityHandler {
    private Connection conn;
    
    /**
     * Case-insensitive maps from field name to field, holding the permission fields only; null
     * means not yet built.
     */
    private Map<String, SobjectField> permsetPermissionFieldsMap;
    private Map<String, SobjectField> profilePermissionFieldsMap;

    public PermissionsSecurityHandler(Connection conn) {
        this.conn = conn;
    }
    
    /**
     * Drops both caches so the next getter call describes the sobjects again.
     */
    public void clearCache() {
        permsetPermissionFieldsMap = null;
        profilePermissionFieldsMap = null;
    }

    /**
     * The lock is the handler itself, so two threads calling at once cannot both build the map.
     */
    public synchronized Map<String, SobjectField> getPermsetPermissionFieldsMap() {
        if (permsetPermissionFieldsMap == null) {
            permsetPermissionFieldsMap = buildFieldsMap("PermissionSet");
        }

        return permsetPermissionFieldsMap;
    }

    public synchronized Map<String, SobjectField> getProfilePermissionFieldsMap() {
        if (profilePermissionFieldsMap == null) {
            profilePermissionFieldsMap = buildFieldsMap("Profile");
        }

        return profilePermissionFieldsMap;
    }

    /**
     * Keeps only fields whose names start with "permissions" in any letter case, such as
     * PermissionsApiEnabled. Keys keep the described spelling, but lookups ignore case.
     */
    private Map<String, SobjectField> buildFieldsMap(String sobjName) {
        Map<String, SobjectField> fieldsMap = Dtils.newMapIgnoreCase();
        SobjectDetails sobj = conn.getSobjectInProgress(sobjName, true);
        for (SobjectField fld : sobj.getFields()) {
            if (fld.getName().toLowerCase().startsWith("permissions")) {
                fieldsMap.put(fld.getName(), fld);
            }
        }
        return fieldsMap;
    }

    /**
     * Both field maps are loaded first so the returned info carries them. Each query then sees
     * only the prosets that passed its isProfile or isPermset filter.
     */
    public PermissionsAccessInfo getAssignments(List<Proset> prosets, IProgressMonitor monitor) {
        PermissionsAccessInfo info = new PermissionsAccessInfo();
        
        info.setPermsetPermissionFieldsMap(getPermsetPermissionFieldsMap());
        info.setProfilesPermissionFieldsMap(getProfilePermissionFieldsMap());
        info.setProsets(prosets);
        
        List<PermissionsAssignment> assigns = new ArrayList<>();
        
        assigns.addAll(getAssignments(Dtils.filter(prosets, (proset) -> proset.getType().isProfile()), ProsetType.profile, monitor));
        assigns.addAll(getAssignments(Dtils.filter(prosets, (proset) -> proset.getType().isPermset()), ProsetType.permset, monitor));
        
        info.setAssignments(assigns);
        
        return info;
    }

    /**
     * Selects id plus every cached permission field, in the map's key order. When prosets is
     * given, an Id in clause limits the query to prosets whose type equals type; when it is null,
     * every record of the sobject is read.
     */
    private List<PermissionsAssignment> getAssignments(List<Proset> prosets, ProsetType type, IProgressMonitor monitor) {
        Map<String, SobjectField> fieldsMap = type.isProfile() ? getProfilePermissionFieldsMap() :
                getPermsetPermissionFieldsMap();

        String soql = new StringBuilder()
                .append("select id, ")
                .append(Dtils.join(Dtils.listOf(fieldsMap.keySet()), ", "))
                .append(" from ")
                .append(type.isProfile() ? "Profile" : "PermissionSet")
                .toString();
        
        if (prosets != null) {
            soql += " where Id in " + Utils.getInClauseString(prosets.stream()
                    .filter((p) -> p.getType() == type)
                    .map((p) -> p.getId())
                    .collect(Collectors.toList())); 
        }

        List<PermissionsAssignment> assigns = new ArrayList<>();
        
        SoqlQueryState queryState = conn.executeSoqlAllRows(soql, monitor);
        // Produces records times fields assignments: 2 profiles and 3 permission fields give 6,
        // each holding the record id, the field name and its current value.
        for (SfdcRecord rec : queryState.getRecords()) {
            for (String field : fieldsMap.keySet()) {
                assigns.add(
                        new PermissionsAssignment(type, rec.getId(), field, rec.getBoolean(field).booleanValue()).setConnection(conn));
            }
        }
        return assigns;
    }
    
    /**
     * Groups assignments by proset id within each type, so several changes to one proset become a
     * single update record. The maps ignore case, so ids that differ only in letter case merge.
     * Any type other than profile goes to the permission set group.
     */
    public void saveAssignments(List<PermissionsAssignment> assigns, IProgressMonitor monitor) {
        Map<String, SfdcRecord> profileUpdates = Dtils.newMapIgnoreCase();
        Map<String, SfdcRecord> permSetUpdates = Dtils.newMapIgnoreCase();
        
        for (PermissionsAssignment assign: assigns) {
            Map<String, SfdcRecord> updatesMap = assign.getProsetType() == ProsetType.profile ? 
                    profileUpdates : permSetUpdates;
            
            SfdcRecord rec = updatesMap.get(assign.getProsetId());
            if (rec == null) {
                rec = new SfdcRecord();
                // The record's data slot carries the assignments that fed it, so errors can be
                // mapped back to them after saving.
                rec.setData(new ArrayList<PermissionsAssignment>());
                rec.setId(assign.getProsetId());
                updatesMap.put(assign.getProsetId(), rec);
            }
            // A later assignment to the same field of the same proset calls updateField again with
            // its own value.
            rec.updateField(assign.getField(), assign.isEnabled());
            ((List<PermissionsAssignment>)rec.getData()).add(assign);
        }
        
        // Profiles are written before permission sets, each group as one batch.
        saveChanges("Profile", profileUpdates, monitor);
        saveChanges("PermissionSet", permSetUpdates, monitor);
    }

    /**
     * An empty group is skipped, so no update call is made for it. After the batch update, every
     * assignment of an errored record receives that record's errors, and assignments of records
     * without errors are left unchanged.
     */
    private void saveChanges(String sobj, Map<String, SfdcRecord> updates, IProgressMonitor monitor) {
        if (updates.isEmpty()) {
            return;
        }
        
        conn.updateRecords(new SfdcRecordSet(conn.getSobject(sobj, monitor), Dtils.listOf(updates.values())), monitor);
        for (SfdcRecord rec: updates.values()) {
            if (rec.isErrored()) {
                for (PermissionsAssignment assign: ((List<PermissionsAssignment>)rec.getData())) {
                    assign.setErrors(rec.getErrors());
                }
            }
        }
    }
}
