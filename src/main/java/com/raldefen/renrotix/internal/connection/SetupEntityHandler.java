/*
 * Lazily loads and caches setup entities per SetupEntityType and tab definitions for one
 * connection. Entities are fetched with a SOQL query built from the type's name, namespace and
 * label fields. They are stored in two maps per type, one keyed by id and one by full name, both
 * created with Dtils.newMapIgnoreCase. Tabs are loaded inside a progress dialog into a name-keyed
 * map. Each cache is filled on first access and dropped by clearCache.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads details about setup entities from Salesforce
 * 
 *
 */
public class SetupEntityHandler {
	
	private Connection conn;
	/**
	 * A type counts as loaded when it is a key in entitiesByIdMap. Both per-type maps are always
	 * filled together.
	 */
	private Map<SetupEntityType, Map<String,SetupEntity>> entitiesByIdMap = new HashMap<>();
	private Map<SetupEntityType, Map<String,SetupEntity>> entitiesByNameMap = new HashMap<>();
	/**
	 * Holds null until tabs are first loaded; a null value makes the next access load them again.
	 */
	private Map<String, TabRecord> tabsByNameMap;
	
	public SetupEntityHandler(Connection conn) {
		this.conn = conn;
	}
	
	public TabRecord getTabByName(String name) {
		return getTabNameMap(false).get(name);
	}


	/**
	 * Passing force reloads the tabs even when they are already cached.
	 */
	private Map<String, TabRecord> getTabNameMap(boolean force) {
		if (tabsByNameMap == null || force) {
			initEntities();
		}
		return tabsByNameMap;
	}
	
	private void initEntities() {
		// The map is built locally and assigned only at the end, so other code never sees a
		// half-filled tabsByNameMap, and a failed load leaves the previous value in place.
		Utils.runInProgressDialog("Initializing Tab Definitions...", IProgressMonitor.UNKNOWN, monitor -> {
		
			Map<String, TabRecord> nameMap = Dtils.newMapIgnoreCase(); 
			// When two tabs share a name, the later one overwrites the earlier one.
			for (TabRecord tab : conn.getKnownQueryHandler().getTabDefinitions(true, monitor)) 
				nameMap.put(tab.getName(), tab);
			
			tabsByNameMap = nameMap;
		});
	}

	public SetupEntity getSetupEntityById(SetupEntityType type, String id, IProgressMonitor monitor) {
		return getSetupEntitiesMap(type, monitor).get(id);
	}

	private Map<String,SetupEntity> getSetupEntitiesMap(SetupEntityType type, IProgressMonitor monitor) {
		// A type is loaded only once, and even an empty result is cached, so later calls don't
		// query again.
		if (!entitiesByIdMap.containsKey(type))  {
			initEntities(type, monitor);
		}
		return entitiesByIdMap.get(type);
	}

	public List<SetupEntity> getSetupEntities(SetupEntityType type, IProgressMonitor monitor) {
		return Dtils.listOf(getSetupEntitiesMap(type, monitor).values());
	}

	/**
	 * Types without a name field are never queried and are cached as empty maps.
	 */
	private void initEntities(SetupEntityType entityType, IProgressMonitor monitor) {
		
		Map<String, SetupEntity> entitiesIdMap = Dtils.newMapIgnoreCase();
		Map<String, SetupEntity> entitiesNameMap = Dtils.newMapIgnoreCase();
		
		try {
			
			if (Dtils.isNotBlank(entityType.getNameField())) {
	
				// For example, a type whose name field is Name and label field is Label, with no
				// namespace field, produces "select id, Name, Label from " followed by the enum
				// constant's name.
				String soql = "select id, " + entityType.getNameField();
				if (Dtils.isNotBlank(entityType.getNamespaceField()))
					soql += ", " + entityType.getNamespaceField();
				
				if (Dtils.isNotBlank(entityType.getLabelField()))
					soql += ", " + entityType.getLabelField();
				
				soql += " from " + entityType.name();
				
				// When two records share an id or a full name, the later record overwrites the
				// earlier one in that map.
				conn
				.executeSoqlAllRows(soql, monitor)
				.getRecords()
				.stream()
				.map(rec -> createSetupEntity(entityType, rec))
				.forEach(ent -> {
					entitiesIdMap.put(ent.getId(), ent);
					entitiesNameMap.put(ent.getFullName(), ent);
				});
			}
		} catch (Exception e) {
			// A failure whose message contains "not found" is swallowed, and the type is cached
			// with whatever was collected so far. Any other failure, or one with a null message,
			// is rethrown, and nothing is cached for that type.
			if (e.getMessage() == null || ! e.getMessage().contains("not found")) 
				throw e;
		}
		
		entitiesByIdMap.put(entityType, entitiesIdMap);
		entitiesByNameMap.put(entityType, entitiesNameMap);
	}

	/**
	 * Label and namespace are read only when the type defines those fields, which matches the
	 * columns the query selected.
	 */
	private SetupEntity createSetupEntity(SetupEntityType type, SfdcRecord rec) {
		SetupEntity entity = new SetupEntity();
		entity.setId(rec.getId());
		entity.setName(rec.getString(type.getNameField()));
		entity.setType(type);
		if (Dtils.isNotBlank(type.getLabelField()))
			entity.setLabel(rec.getString(type.getLabelField()));
		
		if (Dtils.isNotBlank(type.getNamespaceField()))
			entity.setNamespace(rec.getString(type.getNamespaceField()));
		
		return entity;
	}

	/**
	 * Clears all three caches so the next lookup reloads from the server.
	 */
	public void clearCache() {
		entitiesByIdMap.clear();
		entitiesByNameMap.clear();
		tabsByNameMap = null;
	}

	public List<TabRecord> getTabsDefinitions(boolean force) {
		return Dtils.listOf(getTabNameMap(force).values());
	}

	/**
	 * The id and name maps are filled together, so checking the id map is enough to know the name
	 * map for this type is loaded.
	 */
	public SetupEntity getSetupEntityByName(SetupEntityType type, String key, IProgressMonitor monitor) {
		if (!entitiesByIdMap.containsKey(type))  {
			initEntities(type, monitor);
		}
		return entitiesByNameMap.get(type).get(key);
	}
}
