/*
 * Loads setup entities of one type from the connected org, builds the proset assignment data for
 * them and writes assignment changes back. Entities are cached per type in an id map and a name
 * map that initEntities fills together, loading lazily on first use or again when forced.
 * getAssignments checks that the org supports the type, clears the whole cache, reloads the
 * entities and queries SetupEntityAccess rows for the given prosets. saveAssignments sends
 * deletions first and insertions second, then records per-record errors or new ids on the
 * assignment objects it was given.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetupEntitySecurityHandler
{    
    private Connection conn;
    
    /**
     * Keyed by entity type; the inner maps come from Dtils.newMapIgnoreCase so keys match
     * regardless of case, and both outer maps always gain the same types at the same time.
     */
    private Map<SetupEntityType, Map<String, SetupEntity>> entitiesByIdMap = new HashMap<>();
    private Map<SetupEntityType, Map<String, SetupEntity>> entitiesByNameMap = new HashMap<>();

    public SetupEntitySecurityHandler(Connection conn) {
        this.conn = conn;
    }
    
    /**
     * Empties every type, so the next lookup of any type queries the org again.
     */
    public void clearCache() {
        entitiesByIdMap.clear();
        entitiesByNameMap.clear();
    }
    
    public SetupEntity getSetupEntity(SetupEntityType entityType, String id, IProgressMonitor monitor) {
        return getSetupEntityIdMap(entityType, false, monitor).get(id);
    }
    
    public SetupEntity getSetupEntityByName(SetupEntityType entityType, String fullName, IProgressMonitor monitor) {
        return getSetupEntityNameMap(entityType, false, monitor).get(fullName);
    }

    public Map<String, SetupEntity> getSetupEntityIdMap(SetupEntityType entityType, boolean force, IProgressMonitor monitor) {
        // Passing force reloads the type even when it is already cached, replacing both of its
        // maps.
        if(!entitiesByIdMap.containsKey(entityType) || force) {
            initEntities(entityType, monitor);
        }
        
        return entitiesByIdMap.get(entityType);
    }
    
    private Map<String, SetupEntity> getSetupEntityNameMap(SetupEntityType entityType, boolean force, IProgressMonitor monitor) {
        if(!entitiesByNameMap.containsKey(entityType) || force) {
            initEntities(entityType, monitor);
        }
        
        return entitiesByNameMap.get(entityType);
    }
    
    /**
     * Always builds fresh maps and replaces any cached ones; a type with no name field gets empty
     * maps, which still count as cached, so it is not queried again.
     */
    private void initEntities(SetupEntityType entityType, IProgressMonitor monitor) {
        
        Map<String, SetupEntity> idMap = Dtils.newMapIgnoreCase();
        Map<String, SetupEntity> nameMap = Dtils.newMapIgnoreCase();
        
        if(Dtils.isNotBlank(entityType.getNameField())) {
            // The query selects id, the name field, then the namespace and label fields only if
            // the type defines them, from the table named by the type's enum name.
            String soql = "select id, " + entityType.getNameField();
            
            if(Dtils.isNotBlank(entityType.getNamespaceField())) {
                soql += ", " + entityType.getNamespaceField();
            }
            
            if(Dtils.isNotBlank(entityType.getLabelField())) {
                soql += ", " + entityType.getLabelField();
            }
            
            soql += " from " + entityType.name();
            
            // When two records share an id or a full name, ignoring case, the later one overwrites
            // the earlier in that map.
            conn.executeSoqlAllRows(soql, monitor).getRecords().stream()
                .map(rec -> createSetupEntity(entityType, rec))
                .forEach(ent -> { idMap.put(ent.getId(), ent); nameMap.put(ent.getFullName(), ent); });            
        }
      
        entitiesByIdMap.put(entityType, idMap);
        entitiesByNameMap.put(entityType, nameMap);
        
    }

    /**
     * Label and namespace are set only when the type names those fields; otherwise they stay
     * unset.
     */
    private SetupEntity createSetupEntity(SetupEntityType type, SfdcRecord rec)
    {
        SetupEntity entity = new SetupEntity();
        
        entity.setId(rec.getId());
        entity.setName(rec.getString(type.getNameField()));
        entity.setType(type);
        
        if(Dtils.isNotBlank(type.getLabelField())) {
            entity.setLabel(rec.getString(type.getLabelField()));
        }
        
        if(Dtils.isNotBlank(type.getNamespaceField())) {
            entity.setNamespace(rec.getString(type.getNamespaceField()));
        }
        
        return entity;
    }
    
    public List<SetupEntity> getSetupEntities(SetupEntityType type, boolean force, IProgressMonitor monitor) {
        Map<String, SetupEntity> map = getSetupEntityIdMap(type, force, monitor);
        return map.values().stream().sorted(TypeUtils.compare(v -> v.getLabel())).collect(Collectors.toList());
    }
    
    /**
     * Returns entities sorted by label, the prosets, and one assignment per matching
     * SetupEntityAccess row.
     */
    public SetupEntitySecurityInfo getAssignments(SetupEntityType type, List<Proset> prosets, boolean force, IProgressMonitor monitor) {

        // The sobject describe serves as a probe: any failure is reported as the org not
        // supporting this entity type.
        try {
            conn.getSobject(type.name(), monitor);
        }
        catch(Exception e) {
            throw new BusinessException("The org [" + conn.getName() + "] doesn't support " + type.getPluralLabel());
        }
        
        // Clearing first means the entity list is always reloaded here, whatever force is.
        clearCache();
        
        SetupEntitySecurityInfo info = new SetupEntitySecurityInfo();
        info.setEntities(getSetupEntities(type, force, monitor));
        // The stored proset list falls back to the connection's full proset list only when the
        // argument is null.
        info.setProsets(Dtils.firstNotNull(prosets, conn.getProsetHandler().getProsets()));

        // Rows are limited to this entity type and to parents whose ids are the prosets' permset
        // ids.
        String soql = "select ParentId, SetupEntityId, Id from SetupEntityAccess where SetupEntityType = '" + type.name() + "'";
        String prosetIdInClause = Utils.getInClauseString(Dtils.mapValues(prosets, v -> v.getPermsetId()));

        soql += " and ParentId in " + prosetIdInClause;

        SoqlQueryState queryState = conn.executeSoqlAllRows(soql, monitor);
        List<SetupEntityAssignment> perms = queryState.getRecords().stream().map(this::createSetupEntityAssignment).filter(Objects::nonNull).collect(Collectors.toList());
        info.setAssignments(perms);

        return info;
    }

    private SetupEntityAssignment createSetupEntityAssignment(SfdcRecord rec)
    {
        // The record id, SetupEntityId and ParentId become the assignment's id, entity id and
        // proset id; setConnection returns the assignment itself.
        return new SetupEntityAssignment(rec.getId(), rec.getString("SetupEntityId"), rec.getString("ParentId")).setConnection(conn);
    }
    
    /**
     * Deleted assignments with an id are deleted, and assignments without an id that are not
     * deleted are inserted; a deleted one without an id and a kept one with an id cause no call.
     */
    public void saveAssignments(SetupEntityType type, List<SetupEntityAssignment> updates, IProgressMonitor monitor) {
        
        SobjectDetails sobject = conn.getSobject("SetupEntityAccess", monitor);
 
        List<SfdcRecord> toBeDeleted = updates.stream()
            .filter(assign -> assign.isDeleted() && assign.getId() != null)
            .map(assign -> { 
                SfdcRecord rec = new SfdcRecord().setId(assign.getId());
                // The assignment rides along as record data so per-record results can be written
                // back to it after the call.
                rec.setData(assign);
                return rec;
                })
            .collect(Collectors.toList());
        
        // An empty list skips the call to the org entirely.
        if(!toBeDeleted.isEmpty()) {            
            conn.deleteRecords(new SfdcRecordSet(sobject, toBeDeleted), monitor);
            
            // Errors from failed deletions are copied onto their assignments; successful deletions
            // leave them unchanged.
            for(SfdcRecord rec : toBeDeleted) {
                if(!rec.getErrors().isEmpty()) {
                    ((SetupEntityAssignment) rec.getData()).setErrors(rec.getErrors());                    
                }                
            }                
        }
        
        List<SfdcRecord> toBeInserted = updates.stream()
            .filter(assign -> assign.getId() == null && !assign.isDeleted())
            .map(assign -> { 
                SfdcRecord rec = new SfdcRecord();
                // ParentId gets the assignment's proset id, the same field getAssignments filters
                // on.
                rec.setNewValue("ParentId", assign.getProsetId());
                rec.setNewValue("SetupEntityId", assign.getSetupEntityId());
                
                rec.setNew(true);
                rec.setData(assign);
                return rec;
                })
            .collect(Collectors.toList());
        
            
        if(!toBeInserted.isEmpty()) {            
            conn.insertRecords(new SfdcRecordSet(sobject, toBeInserted), monitor);
            
            // A successful insert copies the new record id onto the assignment, so saving again
            // does not insert it a second time; a failed one keeps a null id and receives the
            // errors.
            for(SfdcRecord rec : toBeInserted) {
                if(!rec.getErrors().isEmpty()) {
                    ((SetupEntityAssignment) rec.getData()).setErrors(rec.getErrors());
                }                
                else {
                    ((SetupEntityAssignment) rec.getData()).setId(rec.getId());
                }
            }                
        }
    }

}
