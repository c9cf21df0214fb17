/*
 * Singleton that keeps the list of schema report profiles, read from the workspace's profiles file
 * when the instance is created. addProfile, editProfile and deleteProfiles each write the whole
 * list back through save. getProfiles returns the live list, so edits made in place to a profile
 * persist only once one of these calls runs.
 */
package com.raldefen.renrotix.internal.schemareport2;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SchemaMetadataService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.schemareport2.model.SchemaReportProfile;
import com.raldefen.renrotix.internal.schemareport2.model.SchemaReportProfiles;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SchemaReportService {
	public static SchemaReportService instance = new SchemaReportService();
	WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	/**
	 * Read only once, when the singleton is built. Later changes to the file on disk are not
	 * picked up.
	 */
	private SchemaReportProfiles profiles = workspace.readObjectIgnoreErrors(workspace.getSchemaReportProfilesFile(), SchemaReportProfiles.class);
	
	private SchemaReportService() {
		
	}

	public void getSchemaReport(Connection conn, List<String> sobjects, 
		SchemaReportProfile profile, IProgressMonitor monitor) {
		
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<SchemaReportProfile> getProfiles() {
		return profiles.entries;
	}
	
	public void addProfile(SchemaReportProfile profile) {
		profiles.entries.add(profile);
		save();
	}
	
	/**
	 * Saves the whole list. It relies on the profile already being one of the entries and already
	 * edited in place, for example by the profile dialog.
	 */
	public void editProfile(SchemaReportProfile profile) {
		save();
	}
	
	private void save() {
		workspace.saveObject(workspace.getSchemaReportProfilesFile(), profiles);
	}
	
	/**
	 * Removes entries whose id matches any given profile and rebuilds the list. Two given profiles
	 * with the same id make Collectors.toMap throw IllegalStateException before anything is
	 * removed. The parameter shadows the field, hence this.profiles.
	 */
	public void deleteProfiles(List<SchemaReportProfile> profiles) {
		Map<String, SchemaReportProfile> idToProfile = profiles.stream()
				.collect(Collectors.toMap(profile -> profile.id, profile -> profile));
		this.profiles.entries = this.profiles.entries.stream().filter(entry -> !idToProfile.containsKey(entry.id))
				.collect(Collectors.toList());
		save();
	}

	/**
	 * Builds a new unsaved profile named Default with class defaults on each call.
	 */
	public List<SchemaReportProfile> getStandardProfiles() {
		SchemaReportProfile profile = new SchemaReportProfile();
		profile.name = "Default";
		return Dtils.listOf(profile);
	}

	public void buildReport(Connection conn, List<SobjectSummary> sobjs, SchemaReportProfile profile, 
			IProgressMonitor monitor) {
	}
	
	private void buildObjects(Connection conn, List<SobjectSummary> objects, SchemaReportProfile profile,
			IProgressMonitor monitor) {
		List<Field> objectColumns = SchemaMetadataService.instance.getObjectColumns();
		if (!profile.objectColumns.isEmpty()) {
			List<Field> columns = objectColumns.stream().filter(col -> profile.objectColumns.contains(col.getName()))
					.collect(Collectors.toList());
		} else {
			List<Field> columns = objectColumns;
		}
		objects.stream().sorted(TypeUtils.compare(v -> v.getName())).forEach(obj -> {
			com.raldefen.common.core.model.Record objectRec = new com.raldefen.common.core.model.Record();
		});
	}
}
