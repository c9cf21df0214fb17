/*
 * Loads and saves list views for one connection by joining two sources: a SOQL query over ListView
 * records for ids and audit fields, and a metadata retrieve of the list view definitions.
 * getListViews runs both at once and matches them on an object-name and developer-name key to
 * build ListViewMgmtEntry rows. saveChanges first deploys renames, then deploys one package
 * holding label changes grouped per object plus deletions. When a step fails, it writes the
 * reported errors back onto the affected entries.
 */
package com.raldefen.renrotix.internal.listviewmgmt;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ListViewsHandler {

	private Connection conn;

	public ListViewsHandler(Connection conn) {
		this.conn = conn;
	}

	public void clearCache() {
	}

	/**
	 * An empty sobjects list means every object. The get indexes follow submission order, so index
	 * 0 is the query map and index 1 is the retrieve result; swapping the submits would swap the
	 * types read back.
	 */
	public List<ListViewMgmtEntry> getListViews(List<String> sobjects, IProgressMonitor monitor) {

		List<ListViewMgmtEntry> lists = new ArrayList<>();

		ParallelExecutor executor = new ParallelExecutor("getListViews", 2);
		executor.submit(() -> getListViewsFromSoqlMap(sobjects, monitor));
		executor.submit(() -> fetchListViewsMetadata(sobjects, monitor));

		executor.await();

		Map<String, SfdcRecord> map = executor.get(0);
		RetrieveResult result = executor.get(1);
		// A null retrieve means no list view component matched, so an empty list is returned even
		// if the query found rows.
		if (result == null) return new ArrayList<>(); // No records!

		// Each retrieved .object file holds the list views of one object. The key sobject + "-" +
		// fullName is built to match the query map's SobjectType-DeveloperName key; for example,
		// Account and AllAccounts give Account-AllAccounts. A view with no matching query row gets
		// a null record.
		Dtils.listFiles(result.getRetrieveDir(), ".object").forEach(file -> {

			CustomObject obj = MetadataUtils.readFile(file, CustomObject.class);
			if (obj.getListViews() == null || obj.getListViews().length == 0) return;

			String sobject = MetadataUtils.getComponentName(file);
			lists.addAll(Arrays.asList(obj.getListViews()).stream().map(listView -> {
				return new ListViewMgmtEntry(sobject, listView, map.get(sobject + "-" + listView.getFullName()));
			}).collect(Collectors.toList()));
		});

		return lists;
	}

	private RetrieveResult fetchListViewsMetadata(List<String> sobjects, IProgressMonitor monitor) {

		// Component full names have the form Object.ViewName, so the part before the first dot is
		// compared, ignoring case, with the requested objects.
		List<MetadataResource> comps = conn.getMetadataHandler().listMetadata(MetadataType.ListView);
		if (!sobjects.isEmpty()){
			comps = comps.stream()
			.filter(comp -> Dtils.containsIgnoreCase(sobjects, StringUtils.substringBefore(comp.getFullName(), ".")))
			.collect(Collectors.toList());
		}

		// Returns null instead of retrieving an empty set; getListViews treats null as no list
		// views.
		if (comps.isEmpty()) return null;
		return conn.getMetadataHandler().retrieve(comps, monitor);
	}

	private Map<String, SfdcRecord> getListViewsFromSoqlMap(List<String> sobjects, IProgressMonitor monitor) {
		String soql = "select Id, NamespacePrefix, SobjectType, Name, DeveloperName, IsSoqlCompatible, LastReferencedDate, LastViewedDate, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from ListView";
		if (!sobjects.isEmpty()) {
			// Utils.getInClauseString turns the object names into an IN list; with no objects the
			// clause is left off and every list view is queried.
			soql += " where sobjecttype in " + Utils.getInClauseString(sobjects);
		}
		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);

		// The map is case-insensitive, so keys built from the query and from the retrieved files
		// match regardless of case. A later row with the same key replaces an earlier one.
		Map<String, SfdcRecord> map = Dtils.newMapIgnoreCase();
		for (SfdcRecord rec : state.getRecords()) {
			map.put(rec.getString("SobjectType") + "-" + rec.getString("DeveloperName"), rec);
		}
		return map;
	}


	/**
	 * Renames must run first, because the label deploy and the error lookups use getFullName,
	 * which is the new name after a rename. Entries already flagged as errored, such as by a
	 * failed rename, are left out of the label deploy.
	 */
	public void saveChanges(List<ListViewMgmtEntry> updates, List<ListViewMgmtEntry> deletes, IProgressMonitor monitor) {

		renameListviews(updates, monitor);

		Map<String, List<ListViewMgmtEntry>> labelChanges = updates.stream()
		.filter(entry -> entry.isLabelChanged() && !entry.isErrored())
		.collect(Collectors.groupingBy(entry -> entry.getSobject()));
		// One package, built for the session's API version, carries all label changes and deletes.
		// Each label change is sent as a CustomObject that holds only that object's changed views.
		MetadataPackage pkg = new MetadataPackage(conn.getSfdcSession().getVersion());
		for (String sobject : labelChanges.keySet()) {
			CustomObject obj = new CustomObject();
			obj.setFullName(sobject);
			obj.setListViews(labelChanges.get(sobject).stream().map(entry -> entry.getListview()).toArray(i -> new ListView[i]));
			pkg.save(MetadataType.CustomObject, obj);
			pkg.add(MetadataType.ListView, labelChanges.get(sobject).stream().map(lv -> lv.getFullName()).collect(Collectors.toList()));;
		}

		for (ListViewMgmtEntry entry : deletes) {
			// Deletes use the old full name, the name the view still has on the server.
			pkg.delete(MetadataType.ListView, new String[]{ entry.getOldFullName() });
		}

		DeployResult deployResult = conn.getMetadataHandler().deploy(pkg.createPackageZipBytes(), monitor);
		if (deployResult.isSuccess()) return;

		// On failure, errors are attached to each entry, looked up by the full name it was deployed under.
		for (ListViewMgmtEntry lv : deletes) {
			lv.setErrors(deployResult.getErrors(lv.getOldFullName()));
		}

		// Only entries that took part in this deploy get its errors; errors already recorded from
		// the rename are left untouched.
		for (ListViewMgmtEntry lv : updates) {
			if (lv.isLabelChanged() && !lv.isErrored()) {
				lv.setErrors(deployResult.getErrors(lv.getFullName()));
			}
		}
	}

	/**
	 * Returns true when nothing needed renaming or the rename call succeeded. Each pair maps an
	 * old full name to a new full name.
	 */
	private boolean renameListviews(List<ListViewMgmtEntry> updates, IProgressMonitor monitor) {
		List<Pair<String, String>> renames =   updates.stream().filter(lv -> lv.isNameChanged())
		.map(lv -> new Pair<String, String>(lv.getOldFullName(), lv.getFullName()))
		.collect(Collectors.toList());

		if (renames.isEmpty()) return true;

		DeployResult result = conn.getMetadataHandler().renameMetadata(MetadataType.ListView, renames);
		if (result.isSuccess()) return true;

		// On failure, every update, renamed or not, is given the errors reported under its new
		// full name.
		for (ListViewMgmtEntry entry : updates) {
			entry.setErrors(result.getErrors(entry.getFullName()));
		}
		return false;
	}

}
