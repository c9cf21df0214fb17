/*
 * Builds, as a background job, a case-insensitively sorted list of field paths for one sobject.
 * The list holds the sobject's own field names plus dotted paths through its reference fields into
 * parent sobjects, fetched from the connection, up to parentLevels hops deep. run hands each named
 * top-level reference to buildParentFields, which recurses with a growing prefix. All levels add
 * to one shared set, so duplicate paths collapse. The sorted list goes to the onSuccess callback
 * unless the monitor was cancelled.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job to build the sorted field set of an sobject, including parent relationship fields
 * up to the given number of levels.
 */
public class SobjectFieldSetInitializerJob extends Job {
	private final Connection conn;
	private final SobjectDetails sobject;
	private List<String> fieldSet;
	private Consumer<List<String>> onSuccess;
	private int parentLevels;


	public SobjectFieldSetInitializerJob(Connection conn, SobjectDetails sobject, int parentLevels, Consumer<List<String>> onSuccess) {
		super("Initializing parent fields...");
		this.conn = conn;
		this.sobject = sobject;
		this.onSuccess = onSuccess;
		this.parentLevels = parentLevels;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
			
			Set<String> parentFields = new HashSet<>();
			sobject.getFields().forEach(field -> {
				parentFields.add(field.getName());
				// Only the first target in getReferenceTo is followed, so a polymorphic reference
				// expands into one parent type. With parentLevels 0, only the object's own names
				// are collected.
				if(parentLevels > 0 && field.isReference() && !Dtils.isBlank(field.getRelationshipName())) {
					buildParentFields(parentFields, 1, field.getRelationshipName(), field.getReferenceTo().get(0), monitor);
				}
				
			});
			// The set has no order, hence the sort that follows.
			fieldSet = new ArrayList(parentFields);
			fieldSet.sort((String o1, String o2) -> o1.compareToIgnoreCase(o2));
			// On cancellation the callback is skipped, but the job still reports OK.
			if(!monitor.isCanceled()) {
				onSuccess.accept(fieldSet);
			}
			return Status.OK_STATUS;
	}
	
	
	/**
	 * level counts hops from the root object. For example, with parentLevels 2, a level-1 call
	 * with prefix "Account" adds "Account.Name" and may recurse with prefix "Account.Parent" at
	 * level 2. That call adds "Account.Parent.Name" but goes no deeper, because 2 < 2 fails.
	 */
	private void buildParentFields(Set<String> parentFields, int level, String prefix, String parentSobject, IProgressMonitor monitor) {
		if(monitor.isCanceled()) {
			return;
		}
		// Gives other threads a chance to run between the blocking sobject fetches.
		Thread.yield();
		monitor.subTask("Initializing field set for " + sobject.getName() + "." + prefix + " (" +parentSobject + ")");
		SobjectDetails sobjectDetails = conn.getSobject(parentSobject, monitor);
		for(SobjectField field : sobjectDetails.getFields()) {
			if(monitor.isCanceled()) {
				return;
			}
			parentFields.add(prefix + "." + field.getName());
			// Unlike the top level, deeper references must also pass continueTraversal, so User
			// targets and audit relationships are expanded only at the first hop.
			if(level < parentLevels && field.isReference() && continueTraversal(field)) {
				buildParentFields(parentFields, level + 1, prefix + "." + field.getRelationshipName(), field.getReferenceTo().get(0), monitor);
			}
		}
	}

	/**
	 * Stops recursion into references to User and into blank, LastModifiedBy, CreatedBy or
	 * MasterRecord relationships, all compared ignoring case.
	 */
	private boolean continueTraversal(SobjectField field) {
			String sobject = field.getReferenceTo().get(0);
			
			if(sobject.equalsIgnoreCase("User")) {
				return false;
			}
			String relName = field.getRelationshipName();
			if(Dtils.isBlank(relName) ||
				relName.equalsIgnoreCase("LastModifiedBy") ||
			    relName.equalsIgnoreCase("CreatedBy") ||
			    relName.equalsIgnoreCase("MasterRecord")
			    ) {
				return false;
			}
			
			return true;
	}

}
