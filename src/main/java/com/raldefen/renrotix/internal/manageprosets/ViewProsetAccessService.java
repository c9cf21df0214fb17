/*
 * Builds flat ProsetAccess rows describing what the given profiles and permission sets can access.
 * The list overload submits one ParallelExecutor task per resource type, collects results into a
 * synchronized list, waits, then sorts them. The single-type overload routes the request:
 * setup-entity types go to SetupEntityAccess, objects and fields go to their permission queries,
 * and system permissions and tabs go to the security handler. The SOQL-based paths share the
 * private getAccess. It runs the query over all rows, matches each record's ParentId to a proset
 * by permset id, drops unmatched or null rows, and sets the name and type on the rest.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetAccess;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ViewProsetAccessService {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static ViewProsetAccessService instance = new ViewProsetAccessService();

	private ViewProsetAccessService() {
	}
	public List<ProsetAccess> getAccess(Connection conn, List<Proset> prosets, List<ProsetResourceType> types, IProgressMonitor monitor) {
		
		// Synchronized because the per-type tasks add to it from different threads.
		List<ProsetAccess> access = Collections.synchronizedList(new ArrayList<ProsetAccess>());

		ParallelExecutor exe = new ParallelExecutor("Fetch Access", types.size());
		
		types.forEach(type->
		exe.submit(() -> {
			access.addAll(
					getAccess(conn, prosets, type, monitor)
					);
			return null;
		}));
		
		// Sorting before await returns could miss rows still being added by running tasks.
		exe.await();

		// The key joins the type and name, so "Field-Industry" sorts before "Object-Account", and
		// rows of one type stay together.
		access.sort(TypeUtils.compare(it->it.resourceType+"-"+it.resourceName));
		
		return access;
	}

	public List<ProsetAccess> getAccess(Connection conn, List<Proset> prosets, ProsetResourceType type, IProgressMonitor monitor) {

		// TabSet has a setup entity but is excluded here so it reaches getTabAccess. Because this
		// check comes first, any other type with a setup entity never reaches the later branches.
		if(type.getSetupEntity()!=null && type != ProsetResourceType.TabSet) {
			return getSetupEntityAccess(conn, prosets, type.getSetupEntity(), monitor);
		}else if(type == ProsetResourceType.Object) {
			return getObjectAccess(conn, prosets, monitor);
		}else if(type == ProsetResourceType.Field) {
			return getFieldAccess(conn, prosets, monitor);
		}else if(type == ProsetResourceType.SystemPerm) {
			return getSystemPermAccess(conn, prosets, monitor);
		}else if(type == ProsetResourceType.TabSet) {
			return getTabAccess(conn, prosets, monitor);
		}else {
			// Any type not covered by the branches above throws instead of returning an empty
			// list.
			throw new BusinessException("Getting access for type " + type + " is not supported!");
		}
	}
	private List<ProsetAccess> getSystemPermAccess(Connection conn, List<Proset> prosets, IProgressMonitor monitor) {

		PermissionsAccessInfo info = conn.getProsetSecurityHandler().getSystemAppPermissionSecurityDetails(prosets, monitor);
		// System-permission assignments are matched by proset Id, while every other path matches
		// by permset id.
		Map<String, Proset> prosetsByPermId = Dtils.toMap(prosets, it->it.getId());
		
		return info.getAssignments().stream()
		.map(assign -> {
			ProsetAccess access = new ProsetAccess();
			
			Proset proset = prosetsByPermId.get(assign.getProsetId());
			// Assignments for records outside the given list become null and are removed by the
			// filter below.
			if(proset!=null) {
				access.name = proset.getName();
				access.type = proset.getType().getLabel();
				access.resourceType = "System Permission";
				access.resourceName = assign.getField();
				access.access = "Assigned";
				return access;
			}
			return null;
		})
		.filter(Objects::nonNull).collect(Collectors.toList());
	}
	private List<ProsetAccess> getTabAccess(Connection conn, List<Proset> prosets, IProgressMonitor monitor) {
		
		TabSecurityInfo info = conn.getProsetSecurityHandler().getTabAssignments(prosets, monitor);
		
		// Tab assignments are matched by permset id.
		Map<String, Proset> prosetsByPermId = Dtils.toMap(prosets, it->it.getPermsetId());
		
		return info.getAssignments().stream()
		.map(assign -> {
			ProsetAccess access = new ProsetAccess();
			
			Proset proset = prosetsByPermId.get(assign.getProsetId());
			if(proset!=null) {
				access.name = proset.getName();
				access.type = proset.getType().getLabel();
				access.resourceType = "Tab";
				access.resourceName = Dtils.stripPrefix(assign.getTabName(), "standard-");
				access.access = assign.isDefaultOn() ? "Default On" : "Default Off";
				return access;
			}
			return null;
		})
		.filter(Objects::nonNull).collect(Collectors.toList());
	}

	private List<ProsetAccess> getFieldAccess(Connection conn, List<Proset> prosets, IProgressMonitor monitor) {

		Map<String, Proset> prosetsByPermId = Dtils.toMap(prosets, it->it.getPermsetId());
		
		String soql = "select PermissionsEdit, Field, Id, ParentId, PermissionsRead, SobjectType from FieldPermissions where ParentId in " + 
				Dtils.joinAsInClause(Dtils.mapValues(prosets, p->p.getPermsetId()));
		
		return getAccess(conn, soql, prosetsByPermId, rec->{
			ProsetAccess access = new ProsetAccess();
			access.accesId = rec.getId();
			access.resourceType = "Field";
			// StringUtils.substringAfter keeps the text after the first dot, so "Account.Industry"
			// becomes "Industry"; the object name goes into parent instead.
			access.resourceName = StringUtils.substringAfter(rec.getString("Field"), ".");
			access.parent = rec.getString("SobjectType");
			// Edit takes precedence over Read; a row with neither flag gets an empty access
			// string.
			access.access = rec.getBoolean("PermissionsEdit") ? "Edit" : (rec.getBoolean("PermissionsRead") ? "Read" : "");
			return access;
		}, monitor);
	}

	private List<ProsetAccess> getSetupEntityAccess(Connection conn, List<Proset> prosets, SetupEntityType type, IProgressMonitor monitor) {
		
		Map<String, Proset> prosetsByPermId = Dtils.toMap(prosets, it->it.getPermsetId());
		
		// The enum name of the setup entity type is placed in the query as a quoted literal,
		// restricting rows to that one entity type.
		String soql = "select ParentId, SetupEntityId, Id from SetupEntityAccess " + 
				"where SetupEntityType = '" + type.name() + "' and ParentId in " + 
				Utils.getInClauseString(Dtils.mapValues(prosets, v->v.getPermsetId()));
		
		return getAccess(conn, soql, prosetsByPermId, rec->{
			
			// Each record triggers its own entity lookup. A missing entity returns null, and the
			// shared getAccess then drops that row.
			SetupEntity entity = conn.getProsetSecurityHandler().getSetupEntityHandler().getSetupEntity(type, rec.getString("SetupEntityId"), monitor);
			if(entity==null) return null;
			
			ProsetAccess access = new ProsetAccess();
			access.accesId = rec.getId();
			// The resource type shown is the enum name itself rather than a display label.
			access.resourceType = type.name();
			access.resourceName = entity.getFullName();
			access.access = "Assigned";
			return access;
		}, monitor);
	}

	private List<ProsetAccess> getObjectAccess(Connection conn, List<Proset> prosets, IProgressMonitor monitor) {
		Map<String, Proset> prosetsByPermId = Dtils.toMap(prosets, it->it.getPermsetId());
		
		String soql = "select Id, ParentId, PermissionsCreate, PermissionsDelete, PermissionsEdit, PermissionsModifyAllRecords, " + 
				"PermissionsRead, PermissionsViewAllRecords, SobjectType " + 
				"from ObjectPermissions";
		soql += " where ParentId in " + Dtils.joinAsInClause(Dtils.mapValues(prosets, v->v.getPermsetId()));
		
		return getAccess(conn, soql, prosetsByPermId, rec->{
			// The row contents come from AccessUtils.createObjectAccess; name and type are filled
			// in afterwards by getAccess.
			return AccessUtils.createObjectAccess(rec);
		}, monitor);
	}

	private List<ProsetAccess> getAccess(Connection conn, String soql, Map<String, Proset> prosetsByPermId, Function<SfdcRecord, ProsetAccess> handler, IProgressMonitor monitor) {
	
		// Fetches every result row for the query, and each row is then mapped on the calling
		// thread.
		SoqlQueryState result = conn.executeSoqlAllRows(soql, monitor);
		return result.getRecords().stream()
		.map(rec -> {
		
			// Records whose ParentId matches none of the given permset ids are skipped.
			Proset proset = prosetsByPermId.get(rec.getString("ParentId"));
			if(proset == null) {
				return null;
			}

			// Handlers need not set name or type, because they are filled in here from the matched
			// proset; a null from the handler skips the row.
			ProsetAccess access = handler.apply(rec);
			if(access!=null) {
				access.name = proset.getName();
				access.type = proset.getType().getLabel();
			}
			return access;
		})
		.filter(Objects::nonNull)
		.collect(Collectors.toList());
	}


	
}
