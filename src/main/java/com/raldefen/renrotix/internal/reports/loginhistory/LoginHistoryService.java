/*
 * Builds the login history report for a connection. It resolves the user search criteria to user
 * ids, queries LoginHistory with the id and time predicates, maps each row to a LoginHistoryEntry
 * and filters by login status. It then refreshes the matched users through the same UserService,
 * so that each entry can carry its user record. The UserService created in each call holds the
 * users that getUserOrNull reads back, so refreshUsers must run before the entries are attached.
 */
package com.raldefen.renrotix.internal.reports.loginhistory;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.reports.loginhistory.model.LoginHistoryEntry;
import com.raldefen.renrotix.internal.usersmgmt.UserService;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class LoginHistoryService {
    /**
     * Shared instance used by LoginHistoryWidget; the class has no fields, so callers share no
     * state.
     */
    public static LoginHistoryService instance = new LoginHistoryService();

    public List<LoginHistoryEntry> getLoginHistory(Connection conn, UserSearchCriteriaReq req, IProgressMonitor monitor) {
    	UserService service = new UserService(conn);
        List<UserRecord> users = service.searchUsers(req, monitor);
        // Ids of the users matching the criteria. The list is empty either when no user criteria
        // were set or when the criteria matched nobody, and the next check tells these cases
        // apart.
        List<String> userIds = Dtils.mapValues(users, it-> it.getId());
        // User criteria that match nobody give no entries.
        if (userIds.isEmpty() && Dtils.isNotBlank(Dtils.firstNotBlank(req.userName, req.userUsername, req.userProfile, req.userEmail,
                req.userDept, req.userTitle, req.userManager, req.userRole))) {
            return new ArrayList<>();
        }
        
    	// Selects the login attributes plus the LoginGeo relationship fields that createEntry
    	// reads by their dotted names.
    	String soql ="select ApiType, ApiVersion, Application, Browser, ClientVersion, LoginTime, Id, LoginGeoId, LoginType, LoginUrl,  " + 
        		"Platform, SourceIp, Status, CipherSuite, TlsProtocol, UserId, LoginGeo.Country, LoginGeo.Subdivision, " + 
        		"LoginGeo.City, LoginGeo.PostalCode, LoginGeo.Latitude, LoginGeo.Longitude from LoginHistory";
    	
    	List<String> predicates = new ArrayList<String>();
    	// Without user criteria the UserId predicate is dropped and the query covers all users.
    	if (Dtils.isNotBlank(userIds)) {
    		predicates.add("UserId in " + Utils.getInClauseString(userIds));
    	}
    	
    	if (req.timeStart != null) {
    		// Times are written as ISO literals without milliseconds. Both bounds are inclusive,
    		// and a null timeEnd leaves the range open at the end.
    		predicates.add("LoginTime >= " + TypeUtils.toIsoStringNoMs(req.timeStart));
    	}
    	
    	if (req.timeEnd != null) {
    		predicates.add("LoginTime <= " + TypeUtils.toIsoStringNoMs(req.timeEnd));
    	}
    	
    	if (!predicates.isEmpty()) {
    		soql += " where " + Dtils.join(predicates, " and ");
    	}
    	
    	// Returns the newest rows first, capped at 100000, so a result of exactly that size may be
    	// cut off, as the search dialog warns.
    	soql +=" order by LoginTime desc limit 100000";

        // Status filtering happens later, in memory, so the row cap applies before it; a
        // 100000-row result filtered to failures can end up much smaller.
        List<LoginHistoryEntry> items = conn.executeSoqlAllRows(soql, monitor)
                .getRecords()
                .stream()
                .map(rec -> createEntry(rec))
                .collect(Collectors.toList());
        
        // If items are empty, skip the rest of processing
        if (items.isEmpty()) return items;
        
        // Filter out items for Success/Failure status
        if (!Dtils.equalsIgnoreCase(req.status, "Both")) {
        	// Any status other than Both selects one side. "success" keeps entries whose status
        	// equals success ignoring case; any other value, such as Failure, keeps every other
        	// non-null status.
        	boolean successOnly = req.status.equalsIgnoreCase("success");
        	items = items.stream().filter(it -> isStatusMatch(successOnly, it.getStatus())).collect(Collectors.toList());
        }
        
        // Get the unique user ids and fetch those users and set in results
        List<String> matchedUserIds = Dtils.dedupe(items.stream().map(it -> it.getUserId()).collect(Collectors.toList()));
        
        // The ids are deduplicated, so refreshUsers receives each user once even when that user
        // logged in many times.
        if (!matchedUserIds.isEmpty()) {
        	service.refreshUsers(matchedUserIds, monitor);
        	
        	// Attach the refreshed user records to the entries
        	items.forEach(it -> it.user = service.getUserOrNull(it.getUserId())); 
        }
        
        return items;
    }

	/**
	 * Entries with a null status are dropped under either choice.
	 */
	private boolean isStatusMatch(boolean successOnly, String lhStatus) {
		if (lhStatus == null) return false;
		return successOnly ? lhStatus.equalsIgnoreCase("success") : !lhStatus.equalsIgnoreCase("success");
	}
    
    private LoginHistoryEntry createEntry(SfdcRecord rec) {
        LoginHistoryEntry entry = new LoginHistoryEntry();

        entry.setTime(rec.getDatetime("LoginTime"));
        entry.setIp(rec.getString("SourceIp"));
        entry.setType(rec.getString("LoginType"));
        entry.setStatus(rec.getString("Status"));
        entry.setBrowser(rec.getString("Browser"));
        entry.setPlatform(rec.getString("Platform"));
        // trimNa turns N/A and blank values of these four fields into null.
        entry.setApplication(trimNa(rec.getString("Application")));
        entry.setClientVersion(trimNa(rec.getString("ClientVersion")));
        entry.setApiType(trimNa(rec.getString("ApiType")));
        entry.setApiVerison(trimNa(rec.getString("ApiVersion")));
        entry.setLoginUrl(rec.getString("LoginUrl"));
        entry.setCommunity(rec.getString(""));
        entry.setTlsProtocol(rec.getString("TlsProtocol"));
        entry.setTlsCipher(rec.getString(""));

        entry.setCountryCode(rec.getString(""));
        entry.setCountry(rec.getString("LoginGeo.Country"));
        entry.setState(rec.getString("LoginGeo.Subdivision"));
        entry.setCity(rec.getString("LoginGeo.City"));
        entry.setPostalCode(rec.getString("LoginGeo.PostalCode"));
        entry.setLat(TypeUtils.toDouble(rec.getString("LoginGeo.Latitude")));
        entry.setLon(TypeUtils.toDouble(rec.getString("LoginGeo.Longitude")));

        entry.setUserId(rec.getString("UserId"));

        return entry;
    }

    /**
     * Returns null for blank input or for the exact, case-sensitive text N/A, and returns the
     * value unchanged otherwise; for example, n/a is kept.
     */
    private String trimNa(String value) {
    	if (Dtils.isBlank(value)) return null;
        return value.equals("N/A") ?  null : value;
    }
    
}
