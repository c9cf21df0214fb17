/*
 * Loads Setup Audit Trail rows for a connection and attaches user details to each.
 * getSetupAuditHistory first resolves the user criteria to user ids through UserService. It then
 * builds a SOQL query from those ids and the optional time range, maps each returned record to a
 * SetupAuditHistoryEntry, and finally refreshes the creating users in the same UserService and
 * copies them onto the entries. The class keeps no state between calls, so the one shared instance
 * serves every widget.
 */
package com.raldefen.renrotix.internal.reports.setupaudithistory;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.reports.setupaudithistory.model.SetupAuditHistoryEntry;
import com.raldefen.renrotix.internal.usersmgmt.UserService;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetupAuditHistoryService {

    public static SetupAuditHistoryService instance = new SetupAuditHistoryService();
    
    public List<SetupAuditHistoryEntry> getSetupAuditHistory(Connection conn, UserSearchCriteriaReq req, 
            IProgressMonitor monitor) {
        UserService service = new UserService(conn);
        // The users matching the criteria decide which CreatedById values are queried. Without
        // user criteria no user filter is added, so every audit row in the time range comes back;
        // criteria that match no user give no rows.
        List<UserRecord> users = service.searchUsers(req, monitor);
        List<String> userIds = Dtils.mapValues(users, it -> it.getId());
        // Without this early return, an empty id list would skip the createdbyid predicate below
        // and widen the search to all users.
        if (userIds.isEmpty() && Dtils.isNotBlank(Dtils.firstNotBlank(req.userName, req.userUsername, req.userProfile, req.userEmail,
                req.userDept, req.userTitle, req.userManager, req.userRole))) {
            return new ArrayList<>();
        }
        
        String soql = "select Action, CreatedDate, CreatedById, DelegateUser, Display, Section, Id, ResponsibleNamespacePrefix from SetupAuditTrail";
        List<String> predicates = new ArrayList<>();
        if (Dtils.isNotBlank(userIds)) {
            predicates.add(new StringBuilder("createdbyid in ").append(Utils.getInClauseString(userIds)).toString());
        }
        if (req.timeStart != null) {
            // Both bounds are inclusive and written as ISO timestamps without milliseconds; for
            // example, with only timeStart set the query ends "from SetupAuditTrail where
            // CreatedDate >= <start> order by createddate desc".
            predicates.add(new StringBuilder("CreatedDate >= ").append(TypeUtils.toIsoStringNoMs(req.timeStart)).toString());
        }
        if (req.timeEnd != null) {
            predicates.add(new StringBuilder("CreatedDate <= ").append(TypeUtils.toIsoStringNoMs(req.timeEnd)).toString());
        }
        if (!predicates.isEmpty()) {
            soql += " where " + Dtils.join(predicates, " and ");
        }
        soql += " order by createddate desc";
        // The order by clause puts the newest entries first, and each record becomes an entry
        // through createSetupLogEntry.
        List<SetupAuditHistoryEntry> items = conn.executeSoqlAllRows(soql, monitor).getRecords().stream()
            .map(this::createSetupLogEntry)
            .collect(Collectors.toList());
        
        if (items.isEmpty()) {
            return items;
        }
        
        // Each creator id is looked up once after deduping, so refreshUsers loads only users who
        // actually appear in the rows; without criteria these can be any users.
        List<String> matchedUserIds = Dtils.dedupe(items.stream().map(it -> it.getUserId()).collect(Collectors.toList()));
        if (!matchedUserIds.isEmpty()) {
            service.refreshUsers(matchedUserIds, monitor);
            items.forEach(it -> {
                it.user = service.getUserOrNull(it.getUserId());
                // Creators that UserService cannot return get a placeholder record holding only a
                // name, so the widget's columns that read entry.user never see null; one specific
                // id gets its own name, and every other missing id is shown as System User.
                if (it.user == null) {
                    it.user = new UserRecord();
                    it.user.setField("name", it.getUserId().equals("0050d0000073awyAAA") ? "FSL" : "System User");
                }
            });
        }
        return items;
    }
    
    /**
     * Maps the queried columns onto an entry; the Display column, not Action, becomes the entry's
     * action text, and Id is selected but not copied.
     */
    private SetupAuditHistoryEntry createSetupLogEntry(SfdcRecord rec) {
        return new SetupAuditHistoryEntry()
                .setAction(rec.getString("Display"))
                .setDelegateUser(rec.getString("DelegateUser"))
                .setNamespace(rec.getString("ResponsibleNamespacePrefix"))
                .setSection(rec.getString("Section"))
                .setTime(rec.getDatetime("CreatedDate"))
                .setUserId(rec.getString("CreatedById"));
    }
    
}
