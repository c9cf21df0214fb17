/*
 * Builds a record tree for an sobject in three steps. It fills an Apex template with the object
 * name, parent field and record id, then runs that Apex through the object's connection. It parses
 * each debug log line holding parentId and id into a HierarchyRecord, linking children to parents
 * through a map keyed by id. A SOQL query then fetches id and name for the children of every
 * parent found plus the root, and attaches each record to its node. The template is read from the
 * classpath once and kept in a static field shared by all instances.
 */
package com.raldefen.renrotix.internal.view.recordhierarchy;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class HierarchyBuilder {
	private boolean debugResponse = false;
	/**
	 * Group 1 is the text after parentId= and group 2 the text after id=, e.g.
	 * "...DEBUG|parentId=, id=001X" gives an empty parent and id 001X.
	 */
	private Pattern hierarchyPattern = Pattern.compile(".*DEBUG\\|.*parentId=(.*), id=(.*)", Pattern.CASE_INSENSITIVE);
	private static String HIERARCHY_APEX_TEMPLATE = null;
	
	private SobjectDetails object = null;
	
	public HierarchyBuilder(final SobjectDetails object) {
		this.object = object;
	}
	
	/**
	 * Builds hierarchy for the parent field of object and Id value.
	 * 
	 * @param String parentFieldName
	 * @param String hierarchyId
	 * @return HierarchyRecord rootRecord
	 */
	public HierarchyRecord buildHierarchy(final String parentFieldName, final String hierarchyId) {
		String apex = this.getTemplate(); // Apex template to execute
		
		apex = StringUtils.replace(apex, "${Object}", this.object.getName());
		apex = StringUtils.replace(apex, "${ParentField}", parentFieldName);
		apex = StringUtils.replace(apex, "${Id}", hierarchyId);
		
		if (debugResponse) 
			System.out.println("Apex being sent " + apex);

		final Connection connection = this.object.getConnection();
		final ExecuteApexResponse response = connection.executeApexInternal(apex);
		HierarchyRecord rootRecord = null;
		
		final Map<String, HierarchyRecord> map = new HashMap<>();
		
		// All parent ids 
		final Map<String, String> parentIds = new HashMap<>();
		
		if (debugResponse) 
			System.out.println(response.getLogText());
		
		// A null log gives no lines, so no root is found and the exception below is thrown.
		final String[] lines = response.getLogText() != null ? response.getLogText().split("\\n") : new String[0];
		
		for (final String line : lines) {
			final Matcher matcher = this.hierarchyPattern.matcher(line);
			
			// For all possible hierarchy records log lines!
			if (matcher.matches()) {
				String parentId = matcher.group(1), hierarchyRecId = matcher.group(2); // Get parent and child ids
				
				// An empty parent id means the record has no parent, so it is handled as a root
				// below.
				if (StringUtils.isEmpty(parentId)) 
					parentId = null; // Replacing parent with null
				
				// Create Hierarchy record and put into temp map
				final HierarchyRecord hierarchyRec = new HierarchyRecord(hierarchyRecId, parentId);
				
				// A repeated id replaces the earlier node in the map, but any links already made
				// to the earlier node stay in the tree.
				map.put(hierarchyRecId, hierarchyRec);
				
				// If not root record then get parent record and make hierarchy
				if (parentId != null && !hierarchyRecId.equalsIgnoreCase(parentId)) {
					// Collects the ids whose children the query below must fetch; the root is
					// added in the else branch too.
					parentIds.put(parentId, parentId); // Put all parent ids
					
					// The parent's log line must come before its child's, because the parent is
					// looked up in the map as soon as the child is read.
					final HierarchyRecord parent = map.get(parentId);
					
					parent.addChild(hierarchyRec);
					hierarchyRec.setParent(parent);
				}
				else {
					rootRecord = hierarchyRec;
					parentIds.put(hierarchyRecId, hierarchyRecId);
				}
			}
		}
		
		if (rootRecord == null) 
			throw new SystemException("Root cannot be identified! ");
		
		// No hierarchy available
		if (map.keySet().size() <= 1) 
			return rootRecord;
		
		// For parents {A, B} and root A the query is "select id, name from Obj where Field in
		// ('A', 'B') or id = 'A'"; key order follows the HashMap and is not fixed.
		final String query = new StringBuilder("select id, name from ").append(this.object.getName())
				.append(" where ").append(parentFieldName).append(" in ('")
				.append(StringUtils.join(parentIds.keySet(), "', '")).append("') or id = '").append(rootRecord.getId())
				.append("'").toString();
		
		final SoqlQueryState state = new SoqlQueryState();
		
		state.setSoql(query);
		
		connection.executeSoql(state, new NullProgressMonitor());
		
		// Keeps fetching further batches of up to 10000 rows until the query state reports done,
		// so large hierarchies get every name.
		while (!state.isDone()) {
			connection.executeSoqlNextBatch(state, 10000, 1, new NullProgressMonitor());
		}
		
		state.getRecords().forEach(rec -> {
			HierarchyRecord h = map.get(rec.getId());
			
			// Rows whose id is not in the parsed tree are ignored; nodes with no matching row keep
			// a null record.
			if (h != null) 
				h.setRecord(rec);
		});
		
		return rootRecord;
	}
	
	/**
	 * Returns Hierarchy Builder APEX template
	 * 
	 * @return String
	 */
	public String getTemplate() {
		// Loads the template on the first call only; later calls and other instances reuse the
		// cached text.
		if (HIERARCHY_APEX_TEMPLATE == null) {
			final InputStream in = getClass().getClassLoader().getResourceAsStream("com/raldefen/renrotix/internal/view/recordhierarchy/hierarchy-builder.apex");
			
			try {
				HIERARCHY_APEX_TEMPLATE = IOUtils.toString(in, StandardCharsets.UTF_8);
				
				in.close();
			}
			catch (final Throwable t) {
				// Any failure to read or close the resource is rethrown as a SystemException
				// carrying the original cause.
				throw new SystemException(t.getMessage(), t);
			}
		}
		
		return HIERARCHY_APEX_TEMPLATE;
	}
}
