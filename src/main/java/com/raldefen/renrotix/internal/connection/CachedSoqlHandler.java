/*
 * Runs SOQL queries over one Connection for per-object metadata (triggers, workflow rules,
 * validation rules, page layouts) and for org-wide tab definitions and folders, and keeps each
 * result list in one shared map. Each public getter builds a key and queries only when that key is
 * absent or force is true. It then stores the list and returns the stored value, so repeat calls
 * reuse the same list until clearCache or a forced call replaces it. Every value placed inside a
 * query string goes through escapeSoql first, and rows from executeSoqlAllRows are cast to the
 * record type of each getter.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.renrotix.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.connection.model.query.ValidationRuleRecord;
import com.raldefen.renrotix.internal.connection.model.query.WorkflowRuleRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Caches commonly used SOQL Queries and deal with Sfdc tooling.
 *
 */
public class CachedSoqlHandler {
	private Connection conn;
	/**
	 * Shared store of result lists. Keys are the object name plus a type suffix, e.g.
	 * "Account.ApexTrigger" and "Account.Layout", or a fixed name such as "TabDefinition" or
	 * "folders", so the different kinds for one object never collide.
	 */
	private Map<String, Object> cache = new StringMap();

	public CachedSoqlHandler(Connection conn) {
		this.conn = conn;
	}

	public List<ApexTriggerRecord> getApexTriggers(String sobjName, boolean force, IProgressMonitor monitor) {		
		String cacheKey = sobjName + ".ApexTrigger";
		// A forced call queries again and overwrites the stored list; otherwise a stored list,
		// even an empty one, is returned without a query because only key presence is checked.
		if(!cache.containsKey(cacheKey) || force) {
			cache.put(cacheKey, queryApexTriggers(sobjName, monitor));
		}
		return (List<ApexTriggerRecord>) cache.get(cacheKey);
	}

	private List<ApexTriggerRecord> queryApexTriggers(String sobjName, IProgressMonitor monitor) {
		String soql = "select UsageAfterDelete, UsageAfterInsert, UsageAfterUndelete, UsageAfterUpdate, ApiVersion,"
				+ " UsageBeforeDelete, UsageBeforeInsert, UsageBeforeUpdate, CreatedById, CreatedBy.Name, CreatedDate,"
				+ " TableEnumOrId, IsValid, UsageIsBulk, LastModifiedById, LastModifiedBy.Name,"
				+ " LastModifiedDate, Name, NamespacePrefix, LengthWithoutComments, Status, SystemModstamp, Id from ApexTrigger"
				+ " where TableEnumOrId = '" + escapeSoql(sobjName) + "'" + " order by Name";

		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
		// The cast throws ClassCastException for any returned record that is not an
		// ApexTriggerRecord.
		return state.getRecords().stream().map(rec -> (ApexTriggerRecord) rec).collect(Collectors.toList());
	}
	
	public List<WorkflowRuleRecord> getWorkflowRules(String sobjName, boolean force, IProgressMonitor monitor) {		
		String cacheKey = sobjName + ".WorkflowRule";
		if(!cache.containsKey(cacheKey) || force) {
			cache.put(cacheKey, queryWorkflowRules(sobjName, monitor));
		}
		return (List<WorkflowRuleRecord>) cache.get(cacheKey);
	}
	
	private List<WorkflowRuleRecord> queryWorkflowRules(String sobjName, IProgressMonitor monitor) {
		String soql = "select TableEnumOrId, Name, NamespacePrefix, Id, CreatedById,"
				+ " CreatedBy.Name, CreatedDate, LastModifiedById, LastModifiedBy.Name,"
				+ " LastModifiedDate from WorkflowRule where TableEnumOrId = '" + escapeSoql(sobjName) + "'"
				+ " order by Name";

		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
		// Each rule needs one more query for its metadata, so the records are enriched on a
		// parallel stream; for 20 rules that is 21 SOQL calls in all.
		return state.getRecords().parallelStream()
			.map(rec -> enrichWorkflowRule(conn, rec, monitor))
			.collect(Collectors.toList());
	}
	
	/**
	 * Reads the rule's metadata JSON and copies its active value onto the record as the field
	 * active; when the id query returns no row, the record is returned unchanged. The record is
	 * changed in place and then cast, so it must already be a WorkflowRuleRecord.
	 */
	private WorkflowRuleRecord enrichWorkflowRule(Connection conn, SfdcRecord rec, IProgressMonitor monitor) {
		String soql = "select metadata from WorkflowRule where id = '" + escapeSoql(rec.getId()) + "'";
		SoqlQueryState state = conn.executeSoql(soql, monitor);
		if(!state.getRecords().isEmpty()) {
			String metadataVal = state.getRecords().get(0).getString("metadata");
			Map<String, Object> jsonMap = JsonMapper.INSTANCE.toObject(metadataVal);
			rec.updateField("active", jsonMap.get("active"));
		}		
		return (WorkflowRuleRecord) rec;		
	}

	public List<ValidationRuleRecord> getValidationRules(String sobjName, boolean force, IProgressMonitor monitor) {		
		String cacheKey = sobjName + ".ValidationRule";
		if(!cache.containsKey(cacheKey) || force) {
			cache.put(cacheKey, queryValidationRules(sobjName, monitor));
		}
		return (List<ValidationRuleRecord>) cache.get(cacheKey);
	}
	
	private List<ValidationRuleRecord> queryValidationRules(String sobjName, IProgressMonitor monitor) {
		String soql = "select Active, CreatedById, CreatedBy.Name, CreatedDate, Description,"
				+ " EntityDefinitionId, ErrorDisplayField, ErrorMessage, LastModifiedById,"
				+ " LastModifiedBy.Name, LastModifiedDate, ManageableState, NamespacePrefix,"
				+ " ValidationName, Id from ValidationRule"
				+ " where EntityDefinitionId = '" + escapeSoql(sobjName) + "'"
				+ " order by ValidationName";
		
		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
		return state.getRecords().stream().map(rec -> (ValidationRuleRecord) rec).collect(Collectors.toList());
	}
	
	public List<PageLayoutRecord> getPageLayouts(String sobjName, boolean force, IProgressMonitor monitor) {		
		String cacheKey = sobjName + ".Layout";
		if(!cache.containsKey(cacheKey) || force) {
			cache.put(cacheKey, queryPageLayouts(sobjName, monitor));
		}
		return (List<PageLayoutRecord>) cache.get(cacheKey);
	}
	
	private List<PageLayoutRecord> queryPageLayouts(String sobjName, IProgressMonitor monitor) {
		// For standard objects - DurableId = sobjName, for custom object - need to query entitydefinition record
		String queryId = sobjName;
		// Names containing a double underscore, such as Invoice__c, are treated as custom objects
		// whose layouts are keyed by an id rather than by name; any other name, e.g. Account, is
		// used as it is.
		if(sobjName.indexOf("__") >= 0) {
			SobjectDetails sobj = conn.getSobject(sobjName, monitor);
			queryId = sobj.getId();
			
			// If the Sobject has no id, look up the entitydefinition record
			if(Dtils.isBlank(queryId)) {
				String soql = "select DurableId from entitydefinition where QualifiedApiName = '" + escapeSoql(sobjName) + "'";
				SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
				if(!state.getRecords().isEmpty()) {
					// Only the first row's DurableId is used; if no row matches, queryId stays
					// blank and the check below throws.
					queryId = state.getRecords().get(0).getString("durableid") ;
				}
			}
		}
		
		// A blank id here means the custom object had neither an id nor an entitydefinition row,
		// or sobjName was itself blank; a BusinessException is thrown instead of running the
		// query.
		if(Dtils.isBlank(queryId)) {
			throw new BusinessException("Could not query page layouts for Sobject [" + sobjName + "]");
		}
		
		String soql = "select CreatedById, CreatedBy.Name, CreatedDate, EntityDefinitionId,"
				+ " TableEnumOrId, LastModifiedById, LastModifiedBy.Name, LastModifiedDate,"
				+ " LayoutType, ManageableState, NamespacePrefix, Id, Name, ShowSubmitAndAttachButton"
				+ " from Layout where TableEnumOrId = '" + escapeSoql(queryId) + "'"
				+ " order by Name";
				
		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
		return state.getRecords().stream().map(rec -> (PageLayoutRecord) rec).collect(Collectors.toList());
	}
	
	public List<TabRecord> getTabDefinitions(boolean force, IProgressMonitor monitor) {		
		String cacheKey = "TabDefinition";
		if(!cache.containsKey(cacheKey) || force) {
			cache.put(cacheKey, queryTabDefinitions(monitor));
		}
		return (List<TabRecord>) cache.get(cacheKey);
	}
	
	/**
	 * Returns the raw record list; getTabDefinitions casts it to List<TabRecord> without checking
	 * any element.
	 */
	private List queryTabDefinitions(IProgressMonitor monitor) {
		String soql = "select IsAvailableInAloha, IsAvailableInLightning, IsCustom, Label,"
				+ " Name, SobjectName, DurableId, Id, Url from TabDefinition order by Label";
				
		return conn.executeSoqlAllRows(soql, monitor).getRecords();
	}
	
	/**
	 * Drops every stored list, so the next call to each getter queries again even when force is
	 * false.
	 */
	public void clearCache() {
		cache.clear();
	}

	public List<SfdcRecord> getFolders(boolean force, IProgressMonitor monitor) {		
		String cacheKey = "folders";
		String soql = "select AccessType, Id, ParentId, DeveloperName, Name, NamespacePrefix, IsReadonly, Type from Folder";
				
		// The Folder query has no where clause, so the one "folders" key holds every Folder row
		// returned.
		return (List<SfdcRecord>) getCachedResults(cacheKey, force, soql, monitor);
	}

	/**
	 * Generic query-or-reuse step used by getFolders: it follows the same rule as the typed
	 * getters but stores the raw record list under the given key.
	 */
	private Object getCachedResults(String cacheKey, boolean force, String soql, IProgressMonitor monitor) {
		if(!cache.containsKey(cacheKey) || force) {
			SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
			cache.put(cacheKey, state.getRecords());
		}
		return cache.get(cacheKey);
	}

	// Escapes a value for use inside a quoted SOQL string literal
	private static String escapeSoql(String value) {
		if(value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; e.g. O'Brien becomes O\'Brien and a\b becomes a\\b. A null value
		// stays null and would be concatenated into the query as the text null.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
