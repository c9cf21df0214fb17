/*
 * Loads tab definitions and permission set tab settings through a Connection and writes edited
 * settings back. Tab definitions are cached in a map keyed by tab name, which getTabByName and
 * getTabs share until clearCache drops it or force rebuilds it. getAssignments bundles the sorted
 * tabs, the given prosets and the queried settings into a TabSecurityInfo. saveAssignments sends
 * changed TabAssignment objects back as deletes, updates and inserts, and records each outcome on
 * the assignment itself.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class TabSecurityHandler {

	private Connection conn;
	private Map<String, TabRecord> entitiesByNameMap;

	public TabSecurityHandler(Connection conn) {
		this.conn = conn;
	}	

	public void clearCache() {
		entitiesByNameMap = null;
	}

	public TabRecord getTabByName(String name, IProgressMonitor monitor) {
		return getTabNameMap(false, monitor).get(name);
	}
	
	private Map<String, TabRecord> getTabNameMap(boolean force, IProgressMonitor monitor) {
		if (entitiesByNameMap == null || force) {
			initEntities(monitor);
		}
		return entitiesByNameMap;
	}

	private void initEntities(IProgressMonitor monitor) {
		Map<String, TabRecord> nameMap = Dtils.newMapIgnoreCase();
		List<TabRecord> tabs = conn.getKnownQueryHandler().getTabDefinitions(true, monitor);
		for (TabRecord tab : tabs) {
			// A later tab whose name equals an earlier key replaces it in the map.
			nameMap.put(tab.getName(), tab);
		}
		// The field is assigned only after the map is filled, so an exception while loading leaves
		// the previous cache in place.
		entitiesByNameMap = nameMap;
	}
	
	public List<TabRecord> getTabs(boolean force, IProgressMonitor monitor) {
		Map<String, TabRecord> map = getTabNameMap(force, monitor);
		return map.values().stream()
				.sorted(TypeUtils.compare(v -> v.getLabel()))
				.collect(Collectors.toList());
	}
	
	public TabSecurityInfo getAssignments(List<Proset> prosets, boolean force, IProgressMonitor monitor) {
		// Because the cache is cleared first, the tab definitions are reloaded on every call,
		// whatever force says.
		clearCache();
		TabSecurityInfo info = new TabSecurityInfo();
		info.setEntities(getTabs(force, monitor));
		info.setProsets(prosets);
		String soql = "select Id, ParentId, Name, Visibility from PermissionSetTabSetting";
		// Settings are fetched by the prosets' permset ids, so one query covers all given prosets
		// at once.
		String prosetIdInClause = Utils.getInClauseString(Dtils.mapValues(prosets, v -> v.getPermsetId()));
		soql += " where ParentId in " + prosetIdInClause;
		SoqlQueryState queryState = conn.executeSoqlAllRows(soql, monitor);
		List<TabAssignment> perms = queryState.getRecords().stream()
				.map(this::createTabAssignment)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		info.setAssignments(perms);
		return info;
	}
	
	private TabAssignment createTabAssignment(SfdcRecord rec) {
		// A Visibility of "DefaultOn" in any letter case maps to true; any other value, including
		// a missing one, maps to false.
		return new TabAssignment(
				rec.getId(), rec.getString("Name"), rec.getString("ParentId"), 
				"DefaultOn".equalsIgnoreCase(rec.getString("Visibility"))).setConnection(conn);
	}

	public void saveAssignments(List<TabAssignment> updates, IProgressMonitor monitor) {
		// Do deleted ones
		SobjectDetails sobject = conn.getSobject("PermissionSetTabSetting", monitor);
		// Only assignments that already exist on the server, having an Id, and are marked deleted
		// are removed; a deleted one with no Id is not sent in any of the three batches.
		List<SfdcRecord> toBeDeleted = updates.stream().filter(assign -> assign.getId() != null && assign.isDeleted())
			.map(assign -> {
				SfdcRecord record = new SfdcRecord().setId(assign.getId());
				// Attaching the assignment lets the result loop copy errors back to the object
				// that produced each record.
				record.setData(assign);
				return record;
			}).collect(Collectors.toList());
		
		if (!toBeDeleted.isEmpty()) {
			conn.deleteRecords(new SfdcRecordSet(sobject, toBeDeleted), monitor);
			
			for (SfdcRecord rec : toBeDeleted) {
				if (!rec.getErrors().isEmpty()) {
					((TabAssignment) rec.getData()).setErrors(rec.getErrors());
				}
			}
		}

		// Do updates
		List<SfdcRecord> toBeUpdated = updates.stream().filter(assign -> assign.getId() != null && !assign.isDeleted())
			.map(assign -> {
				// An update sends only Visibility, so the tab name and parent permission set of an
				// existing setting are left as they were.
				SfdcRecord record = new SfdcRecord();
				record.setId(assign.getId());
				record.updateField("Visibility", assign.isDefaultOn() ? "DefaultOn" : "DefaultOff");
				record.setData(assign);
				return record;
			}).collect(Collectors.toList());
		
		if (!toBeUpdated.isEmpty()) {
			conn.updateRecords(new SfdcRecordSet(sobject, toBeUpdated), monitor);
			
			for (SfdcRecord rec : toBeUpdated) {
				if (!rec.getErrors().isEmpty()) {
					((TabAssignment) rec.getData()).setErrors(rec.getErrors());
				} else {
					((TabAssignment) rec.getData()).setId(rec.getId());
				}
			}
		}

		// Do inserts
		List<SfdcRecord> toBeInserted = updates.stream().filter(assign -> assign.getId() == null && !assign.isDeleted())
			.map(assign -> {
				SfdcRecord record = new SfdcRecord();
				record.setNewValue("ParentId", assign.getProsetId());
				record.setNewValue("Name", assign.getTabName());
				record.setNewValue("Visibility", assign.isDefaultOn() ? "DefaultOn" : "DefaultOff");
				// Inserts carry parent, name and visibility and are flagged new.
				record.setNew(true);
				record.setData(assign);
				return record;
			}).collect(Collectors.toList());

		if (!toBeInserted.isEmpty()) {
			conn.insertRecords(new SfdcRecordSet(sobject, toBeInserted), monitor);
			
			// A successful insert gives the assignment its new Id, so a later save of the same
			// object takes the update or delete path instead of inserting again.
			for (SfdcRecord rec : toBeInserted) {
				if (!rec.getErrors().isEmpty()) {
					((TabAssignment) rec.getData()).setErrors(rec.getErrors());
				} else {
					((TabAssignment) rec.getData()).setId(rec.getId());
				}
			}
		}
		
	}
	
}
