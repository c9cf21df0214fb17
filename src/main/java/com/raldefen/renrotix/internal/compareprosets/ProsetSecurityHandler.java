/*
 * Acts as a single entry point for reading and saving profile and permission-set security on one
 * connection. The proset handler comes from the connection; the object, setup-entity, system/app
 * permission, tab and field handlers are built here on that same connection. Nearly every method
 * forwards to the matching handler. The field path also keeps a flag so that the connection's
 * object list is reloaded once before the first field fetch. After `clearCache` the flag is reset,
 * so the next field fetch reloads the list again.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.renrotix.internal.compareprosets.fields.FieldSecurityHandler;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.objects.ObjectSecurityHandler;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.renrotix.internal.compareprosets.setupentity.SetupEntitySecurityHandler;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.tabs.TabSecurityHandler;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ProsetHandler;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.testdatagenerator.PermissionsSecurityHandler;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProsetSecurityHandler {

	private Connection conn;

	private ProsetHandler prosetHandler;

	private ObjectSecurityHandler objectHandler;
	
	private SetupEntitySecurityHandler setupEntityHandler;
	
	private PermissionsSecurityHandler permsSecurityHandler;
	
	private TabSecurityHandler tabSecurityHandler;
	
	private FieldSecurityHandler fieldSecurityHandler;
	
	/**
	 * Records whether the connection's sobject list has been force-reloaded since construction or
	 * since the last `clearCache`, so `getFieldAssignments` reloads it only once per cache
	 * lifetime.
	 */
	private boolean objectsListRefreshed = false;

	public ProsetSecurityHandler(Connection conn) {
		this.conn = conn;
		// The proset handler is taken from the connection rather than created here, so
		// `clearCache` clears the connection's own proset handler cache.
		prosetHandler = conn.getProsetHandler();
		objectHandler = new ObjectSecurityHandler(conn);
		setupEntityHandler = new SetupEntitySecurityHandler(conn);
		permsSecurityHandler = new PermissionsSecurityHandler(conn);
		tabSecurityHandler = new TabSecurityHandler(conn);
		fieldSecurityHandler = new FieldSecurityHandler(conn);
	}

	public ObjectSecurityInfo getObjectSecurityDetails(List<Proset> prosets, List<SobjectSummary> objects,
			IProgressMonitor monitor) {
		ObjectSecurityInfo securityInfo = objectHandler.getObjectSecurityDetails(prosets, objects, monitor);
		// Attaches the caller's proset list to the result after the object handler returns, so the
		// result carries the same list that was passed in.
		securityInfo.setProsets(prosets);
		return securityInfo;
	}

	public void saveObjectSecurityDetails(List<ObjectPermission> perms, IProgressMonitor monitor) {
		objectHandler.saveObjectSecurityDetails(perms, monitor);
	}

	/**
	 * Clears the proset, object, setup-entity, permission and tab caches and resets the reload
	 * flag, so the next `getFieldAssignments` call reloads the connection's sobject list.
	 */
	public void clearCache() {
		prosetHandler.clearCache();
		objectHandler.clearCache();
		setupEntityHandler.clearCache();
		permsSecurityHandler.clearCache();
		tabSecurityHandler.clearCache();
		objectsListRefreshed = false;
	}

	public SetupEntitySecurityHandler getSetupEntityHandler() {
		return setupEntityHandler;
	}

	public SetupEntitySecurityInfo getSetupEntityAssignments(SetupEntityType type, List<Proset> prosets,
			IProgressMonitor monitor) {
		return setupEntityHandler.getAssignments(type, prosets, true, monitor);
	}

	public void saveSetupEntitySecurityDetails(SetupEntityType type, List<SetupEntityAssignment> list,
			IProgressMonitor monitor) {
		setupEntityHandler.saveAssignments(type, list, monitor);
	}

	public SetupEntity getSetupEntityByName(SetupEntityType type, String fullName) {
		// Uses a `NullProgressMonitor`, so this lookup reports no progress and cannot be cancelled
		// through a monitor.
		return setupEntityHandler.getSetupEntityByName(type, fullName, new NullProgressMonitor());
	}
	
	/**
	 * The `prospects` parameter carries the list of prosets and is forwarded unchanged.
	 */
	public PermissionsAccessInfo getSystemAppPermissionSecurityDetails(List<Proset> prospects, IProgressMonitor monitor) {
		return permsSecurityHandler.getAssignments(prospects, monitor);
	}
	
	public void saveSystemAppPermissionSecurityDetails(List<PermissionsAssignment> assigns, IProgressMonitor monitor) {
		permsSecurityHandler.saveAssignments(assigns, monitor);
	}

	public TabSecurityInfo getTabAssignments(List<Proset> prosets, IProgressMonitor monitor) {
		return tabSecurityHandler.getAssignments(prosets, true, monitor);
	}

	public void saveTabSecurityDetails(List<TabAssignment> updates, IProgressMonitor monitor) {
		tabSecurityHandler.saveAssignments(updates, monitor);
	}

	/**
	 * Reloads the sobject list on the first call, then passes only names the connection accepts as
	 * valid sobjects to the field handler. For example, given ["Account", "Foo"] where "Foo" fails
	 * `isValidSobject`, only ["Account"] is fetched. An empty input list gives an empty name list.
	 */
	public FieldSecurityInfo getFieldAssignments(List<Proset> prosets, List<String> objects, IProgressMonitor monitor) {
		if (!objectsListRefreshed) {
			// Must run before the filter below, so that `isValidSobject` checks against the
			// freshly loaded list.
			conn.getSobjects(true);
			objectsListRefreshed = true;
		}
		List<String> sobjNames = objects.stream().filter(obj -> conn.isValidSobject(obj)).collect(Collectors.toList());
		return fieldSecurityHandler.getFieldSecurityDetails(prosets, sobjNames, monitor);
	}

	public FieldSecurityHandler getFieldSecurityHandler() {
		return fieldSecurityHandler;
	}

	public ObjectSecurityHandler getObjectHandler() {
		return objectHandler;
	}

	public void saveFieldSecurityDetails(List<FieldPermission> perms, IProgressMonitor monitor) {
		fieldSecurityHandler.saveFieldSecurityDetails(perms, monitor);
	}

}
