/*
 * Fetches and saves profile/permset security settings across several connections by splitting the
 * input by connection and running one task per connection on a ParallelExecutor. Each task hands
 * its slice to that connection's own getProsetSecurityHandler(). Fetch tasks call add on a shared
 * Global*Info object from the worker tasks. After await returns, most fetch methods attach the
 * caller's full proset list with setProsets. Save methods use the same grouping and return
 * nothing. The setup-entity, field and tab fetches rethrow a BusinessException on its own when it
 * is the first failure reported.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutionException;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.fields.model.GlobalFieldSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.objects.model.GlobalObjectSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class GlobalProsetSecurityHandler {
	
	/**
	 * Builds the object-security result by merging one ObjectSecurityInfo per connection. The
	 * shared objects list goes to every connection, while each connection receives only its own
	 * prosets.
	 */
	public GlobalObjectSecurityInfo getObjectSecurityDetails(List<Proset> prosets, List<SobjectSummary> objects, IProgressMonitor monitor){
		MultiMap<Connection, Proset> groupedProsets = group(prosets);
		
		GlobalObjectSecurityInfo info = new GlobalObjectSecurityInfo();
		// The executor is sized to the number of distinct connections, not the number of prosets,
		// because there is one task per key.
		ParallelExecutor executor = new ParallelExecutor("Fetch Object Security Details", groupedProsets.size());
		for (Connection conn : groupedProsets.keySet()) {				
			executor.submit(() -> {
				// groupedProsets is read concurrently by the tasks but is not modified after
				// grouping.
				ObjectSecurityInfo resp = conn.getProsetSecurityHandler().getObjectSecurityDetails(groupedProsets.get(conn), objects, monitor);
				info.add(conn, resp);
			});
		}
		
		// await blocks until every submitted task finishes, so info is complete before setProsets
		// runs and before it is returned.
		executor.await();
		
		// The original ungrouped list is stored, so the caller's proset order survives the
		// per-connection grouping.
		info.setProsets(prosets);
		
		return info;
	}

	/**
	 * Groups by getConnection(). For example, prosets A and B on connection X and C on connection
	 * Y give two keys, [A, B] and [C], and so two tasks.
	 */
	private MultiMap<Connection, Proset> group(List<Proset> prosets) {
		return Dtils.toMultiMap(prosets, p -> p.getConnection());
	}

	public void saveObjectSecurityDetails(List<ObjectPermission> perms, IProgressMonitor monitor) {
		// Permission rows are grouped by their own connection, so each connection saves only the
		// changes that belong to it.
		MultiMap<Connection, ObjectPermission> groupedPerms = Dtils.toMultiMap(perms, p -> p.getConnection());
		
		ParallelExecutor executor = new ParallelExecutor("Save Object Security Changes", groupedPerms.size());
		for (Connection conn : groupedPerms.keySet()) {				
			executor.submit(() -> {
				conn.getProsetSecurityHandler().saveObjectSecurityDetails(groupedPerms.get(conn), monitor);
			});
		}
		
		executor.await();
		
	}

	public GlobalSetupEntitySecurityInfo getSetupEntityAssignments(SetupEntityType type,
			List<Proset> prosets, IProgressMonitor monitor) {
		MultiMap<Connection, Proset> groupedProsets = group(prosets);
		
		GlobalSetupEntitySecurityInfo info = new GlobalSetupEntitySecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Setup Entity Details", groupedProsets.size());
		for (Connection conn : groupedProsets.keySet()) {				
			executor.submit(() -> {
				SetupEntitySecurityInfo resp = conn.getProsetSecurityHandler().getSetupEntityAssignments(type, groupedProsets.get(conn), monitor);
				info.add(conn, resp);
			});
		}
		
		try {
			executor.await();
		} catch (ParallelExecutionException e) {
			// Only the first collected exception is checked. If it is a BusinessException, it is
			// thrown by itself so callers see the domain error rather than the wrapper. Otherwise
			// the whole ParallelExecutionException propagates.
			if(e.getExceptions().get(0) instanceof BusinessException) {
				throw (BusinessException)e.getExceptions().get(0);
			}
			throw e;
		}
		
		info.setProsets(prosets);
		
		return info;		
	}

	public void saveSetupEntityAssignments(SetupEntityType type, List<SetupEntityAssignment> assignments,
			IProgressMonitor monitor) {
		// Assignments are partitioned by connection in the same way as prosets are for fetching.
		MultiMap<Connection, SetupEntityAssignment> groupedPerms = Dtils.toMultiMap(assignments, p -> p.getConnection());
		
		// The task title includes the setup entity type's label, so progress text differs for each
		// type.
		ParallelExecutor executor = new ParallelExecutor("Save " + type.getLabel() + " Security Changes", groupedPerms.size());
		for (Connection conn : groupedPerms.keySet()) {				
			executor.submit(() -> {
				conn.getProsetSecurityHandler().saveSetupEntitySecurityDetails(type, groupedPerms.get(conn), monitor);
			});
		}
		
		executor.await();
	}

	public GlobalFieldSecurityInfo getFieldSecurityDetails(List<Proset> prosets, List<String> objects,
			IProgressMonitor monitor) {
		MultiMap<Connection, Proset> groupedProsets = group(prosets);
		
		GlobalFieldSecurityInfo info = new GlobalFieldSecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Field Security Details", groupedProsets.size());
		for (Connection conn : groupedProsets.keySet()) {				
			executor.submit(() -> {
				// Each connection receives the same list of object names but only its own prosets.
				FieldSecurityInfo resp = conn.getProsetSecurityHandler().getFieldAssignments(groupedProsets.get(conn), objects, monitor);
				info.add(conn, resp);
			});
		}
		
		try {
			executor.await();
		} catch (ParallelExecutionException e) {
			if(e.getExceptions().get(0) instanceof BusinessException) {
				throw (BusinessException)e.getExceptions().get(0);
			}
			throw e;
		}
		
		info.setProsets(prosets);
		
		return info;
	}

	public GlobalPermissionsAccessInfo getSystemAppPermissionAssignments(List<Proset> prosets,
			IProgressMonitor monitor) {
		MultiMap<Connection, Proset> groupedProsets = group(prosets);
		
		GlobalPermissionsAccessInfo info = new GlobalPermissionsAccessInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch System/App Permission Security Details", groupedProsets.size());
		for (Connection conn : groupedProsets.keySet()) {				
			executor.submit(() -> {
				// This fetch returns info straight after await, without attaching the proset list.
				PermissionsAccessInfo resp = conn.getProsetSecurityHandler().getSystemAppPermissionSecurityDetails(groupedProsets.get(conn), monitor);
				info.add(conn, resp);
			});
		}
		
		executor.await();
				
		return info;
	}

	public void saveSystemAppPermissionAssignments(List<PermissionsAssignment> assignments,
			IProgressMonitor monitor) {
		MultiMap<Connection, PermissionsAssignment> groupedPerms = Dtils.toMultiMap(assignments, p -> p.getConnection());
		
		// Saves system/app permission assignments, one task per connection, following the same
		// pattern as the other save methods.
		ParallelExecutor executor = new ParallelExecutor("Save System Permission Security Changes", groupedPerms.size());
		for (Connection conn : groupedPerms.keySet()) {				
			executor.submit(() -> {
				conn.getProsetSecurityHandler().saveSystemAppPermissionSecurityDetails(groupedPerms.get(conn), monitor);
			});
		}
		
		executor.await();
	}

	public GlobalTabSecurityInfo getTabAssignments(List<Proset> prosets,
			IProgressMonitor monitor) {

		MultiMap<Connection, Proset> groupedProsets = group(prosets);
		
		GlobalTabSecurityInfo info = new GlobalTabSecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Tab Details", groupedProsets.size());
		for (Connection conn : groupedProsets.keySet()) {				
			executor.submit(() -> {
				TabSecurityInfo resp = conn.getProsetSecurityHandler().getTabAssignments(groupedProsets.get(conn), monitor);
				info.add(conn, resp);
			});
		}
		
		try {
			executor.await();
		} catch (ParallelExecutionException e) {
			// The same first-exception unwrapping as in the setup-entity and field fetches.
			if(e.getExceptions().get(0) instanceof BusinessException) {
				throw (BusinessException)e.getExceptions().get(0);
			}
			throw e;
		}
		info.setProsets(prosets);
		
		return info;		
	}
	
	public void saveTabAssignments(List<TabAssignment> assignments,
			IProgressMonitor monitor) {
		// Tab assignments are partitioned by connection before the parallel save.
		MultiMap<Connection, TabAssignment> groupedPerms = Dtils.toMultiMap(assignments, p -> p.getConnection());
		
		ParallelExecutor executor = new ParallelExecutor("Save Tab Security Changes", groupedPerms.size());
		for (Connection conn : groupedPerms.keySet()) {				
			executor.submit(() -> {
				conn.getProsetSecurityHandler().saveTabSecurityDetails(groupedPerms.get(conn), monitor);
			});
		}
		
		executor.await();
		
	}

	public void saveFieldSecurityDetails(List<FieldPermission> perms, IProgressMonitor monitor) {
		// Field permissions are grouped by connection, and each group is saved by that
		// connection's handler in its own task.
		MultiMap<Connection, FieldPermission> groupedPerms = Dtils.toMultiMap(perms, p -> p.getConnection());
		
		ParallelExecutor executor = new ParallelExecutor("Save Field Security Changes", groupedPerms.size());
		for (Connection conn : groupedPerms.keySet()) {				
			executor.submit(() -> {
				conn.getProsetSecurityHandler().saveFieldSecurityDetails(groupedPerms.get(conn), monitor);
			});
		}
		
		executor.await();		
	}

}
