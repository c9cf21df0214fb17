/*
 * Loads report folders and their reports from a connection for the report-management screens.
 * getRootFolders queries every report folder that has a developer name, sorts the folders by name,
 * links each one under its parent and returns only those without a parent. fetchChildReports
 * queries one folder's reports in parallel with dashboard components and scheduled jobs. It then
 * tags each report with the dashboard that uses it and its schedule, and attaches the reports to
 * the folder. The dashboard list, the schedule list and the custom-report-id check are cached
 * across calls until clearCache resets them.
 */
package com.raldefen.renrotix.internal.reportsmgmt;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.reportsmgmt.model.ReportRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReportMgmtHandler {
	private Connection conn;
	private List<SfdcRecord> dashboards;
	private List<SfdcRecord> schedules;
	/**
	 * Boxed so that null means the field check has not been done yet; isCustomReportIdEnabled
	 * fills it on first use.
	 */
	private Boolean customReportIdEnabled;

	public ReportMgmtHandler(Connection conn) {
		this.conn = conn;
	}

	public List<? extends SfdcRecord> getRootFolders(IProgressMonitor monitor) {
		String soql = "select AccessType, CreatedBy.Name, CreatedDate, Id, ParentId, DeveloperName, "
				+ "LastModifiedBy.Name, LastModifiedDate, Name, NamespacePrefix, IsReadonly from Folder where type = 'Report' and DeveloperName != null";
		List<FolderRecord> folders = conn.executeSoqlAllRows(soql, monitor).getRecords().stream()
				.map(rec -> (FolderRecord) rec).sorted(TypeUtils.compare(v -> v.getName())).collect(Collectors.toList());
		Map<String, FolderRecord> reportsMap = new HashMap<>();
		// The id map covers all folders before any linking starts, so a child is attached even
		// when its parent sorts after it by name.
		folders.forEach(rec -> reportsMap.put(rec.getId(), rec));
		List<FolderRecord> rootFolders = new ArrayList<>();
		for (FolderRecord rec : folders) {
			if (Dtils.isBlank(rec.getParentId())) {
				rootFolders.add(rec);
				// Root folders are flagged here, and ReportMgmtFolderWidget uses the flag to
				// decide whether to show the naming hint and the access combos.
				rec.setRootFolder(true);
			} else
				reportsMap.get(rec.getParentId()).addChild(rec);
		}
		return rootFolders;
	}

	public void save(List<SfdcRecord> records, IProgressMonitor monitor) {
	}

	private void updateReports(Map<String, SfdcRecord> fullNamesMap, List<SfdcRecord> updatedRecs,
			IProgressMonitor monitor) {
	}

	private void deleteReports(List<ReportRecord> deletedRecs, IProgressMonitor monitor) {
		if (deletedRecs.isEmpty())
			return;

		MetadataPackage pkg = new MetadataPackage();
		// All listed reports are removed by full name in a single metadata deploy.
		pkg.delete(MetadataType.Report, Dtils.map(deletedRecs, rec -> rec.getFullName()));
		DeployResult result = conn.getMetadataHandler().deploy(pkg, monitor);
		if (!result.isSuccess()) {
			for (ReportRecord rec : deletedRecs) {
				// If the deploy fails, each record gets only the errors reported for its own full
				// name, so failures can be shown per row.
				rec.setErrors(result.getErrors(rec.getFullName()));
			}
			return;
		}
	}

	public void clearCache() {
		dashboards = null;
		schedules = null;
		customReportIdEnabled = null;
	}

	public boolean isCustomReportIdEnabled() {
		if (customReportIdEnabled == null)
			customReportIdEnabled = conn.getSobjectInProgress("DashboardComponent").isValidField("CustomReportId");
		return customReportIdEnabled;
	}

	public void fetchChildReports(FolderRecord folder, IProgressMonitor monitor) {
		// A folder without an id gets an empty child list and is marked as retrieved, so no query
		// runs for it.
		if (Dtils.isBlank(folder.getId())) {
			folder.setChildren(new ArrayList<>());
			folder.setReportsRetrieved(true);
			return;
		}
		Map<String, ReportRecord> reportsMap = new HashMap<>();

		// The executor is created with 3, and at most three tasks are submitted below: this
		// folder's reports, plus dashboard components and schedules when they are not already
		// cached.
		ParallelExecutor executor = new ParallelExecutor("Fetch Report Details", 3);
		List<ReportRecord> entries = new ArrayList<>();
		executor.submit(() -> {
			String soql = new StringBuilder(
					"select CreatedById, CreatedBy.Name, CreatedDate, Description, FolderName, Format, LastModifiedById,")
							.append(" LastModifiedBy.Name, LastModifiedDate, LastRunDate, NamespacePrefix, OwnerId, Id, Name, DeveloperName")
							.append(" from Report where ownerid = '").append(folder.getId()).append("'").toString();
			entries.addAll(
					conn.executeSoqlAllRows(soql, monitor).getRecords().stream().map(rec -> processRecord(rec))
							.sorted(TypeUtils.compare(v -> v.getName())).collect(Collectors.toList()));
			// reportsMap is filled inside the worker task and read only after executor.await, so
			// the linking loops below must stay after the await.
			entries.forEach(rec -> reportsMap.put(rec.getId(), rec));
		});

		if (dashboards == null)
			executor.submit(() -> {
				String soql = new StringBuilder("select DashboardId, Dashboard.FolderName, Dashboard.DeveloperName")
						.append(isCustomReportIdEnabled() ? ", CustomReportId" : "").append(" from DashboardComponent")
						.toString();
				dashboards = conn.executeSoqlAllRows(soql, monitor).getRecords();
			});

		if (schedules == null)
			executor.submit(() -> {
				String soql = "select Id, CreatedBy.Name, CronExpression, CronJobDetail.Name from CronTrigger where CronJobDetail.JobType = '8'";
				schedules = conn.executeSoqlAllRows(soql, monitor).getRecords();
			});
		// await blocks until every submitted query has finished, so dashboards and schedules are
		// set before the loops read them.
		executor.await();

		// A dashboard component counts only when its CustomReportId names a report in this folder.
		// When several components point at the same report, the last one in the list wins. For
		// example, a component on dashboard Sales/Weekly writes that report's dashboard name as
		// "Sales/Weekly".
		for (SfdcRecord dash : dashboards) {
			String reportId = dash.getString("CustomReportId");
			if (Dtils.isNotBlank(reportId) && reportsMap.containsKey(reportId)) {
				ReportRecord rrec = reportsMap.get(reportId);
				rrec.setDashboardId(dash.getString("DashboardId"));
				rrec.setDashboardName(
						dash.getString("Dashboard.FolderName") + "/" + dash.getString("Dashboard.DeveloperName"));
			}
		}

		for (SfdcRecord schedule : schedules) {
			// The scheduled job's name is passed through convertTo18CharId before the lookup, so
			// it can match the report ids used as keys in the map.
			String reportId = Utils.convertTo18CharId(schedule.getString("CronJobDetail.Name"));
			if (Dtils.isNotBlank(reportId) && reportsMap.containsKey(reportId)) {
				ReportRecord rrec = reportsMap.get(reportId);
				rrec.setScheduledBy(schedule.getString("CreatedBy.Name"));
				rrec.setScheduledCron(schedule.getString("CronExpression"));
			}
		}

		// Reports are added to the folder only after the dashboard and schedule fields are filled,
		// so callers never receive reports without that data.
		folder.setReportsRetrieved(true);
		folder.addChildren(entries);
	}

	private ReportRecord processRecord(SfdcRecord rec) {
		ReportRecord rrec = (ReportRecord) rec;
		// The last activity date is the later of last run and last modified, and the modified date
		// when the report has never run. For example, a run at 10:00 after a modification at 09:00
		// gives 10:00, while a run at 08:00 gives 09:00. A run at exactly the modification time
		// counts as the run date.
		rrec.setLastActivityDate(rrec.getLastRunDate() != null && !rrec.getLastRunDate().isBefore(rrec.getModifiedDate())
				? rrec.getLastRunDate()
				: rrec.getModifiedDate());
		if (Dtils.isNotBlank(rrec.getFolder()))
			rrec.setFolder(rrec.getFolder().replace("Public Reports", "unfiled$public"));
		// saved() is called after the derived date and the folder rewrite, so those adjusted
		// values are part of the state it records.
		rrec.saved();
		return rrec;
	}

}
