/*
 * Adds user-detail columns to a datatable whose rows supply a user id. Each column's value
 * function looks the user up through the connection's users handler every time it is evaluated.
 * addUserNameColumn adds only the name, and addUserOtherColumns adds the other profile, role,
 * license, manager and contact columns.
 */
package com.raldefen.renrotix.internal.reports.loginhistory;

import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;

import org.eclipse.core.runtime.NullProgressMonitor;

public class HistoryUtils {
	public static void addUserNameColumn(Connection conn, DatatableOptions<? extends UserIdProvider> options) {
		options.addColumn("Name", DatatableColType.text, 200, value -> getUser(conn, value).getName());
	}
	
	public static void addUserOtherColumns(Connection conn, DatatableOptions<? extends UserIdProvider> options) {
    	// Each lambda calls getUser separately, so one row causes one lookup per column. A missing
    	// user yields an empty UserRecord rather than null, so the getters run on a blank record.
    	options.addColumn("Active", DatatableColType.boolean_, 50, value -> getUser(conn, value).getActive());
    	options.addColumn("Title", DatatableColType.text, 250, value -> getUser(conn, value).getTitle());
        options.addColumn("Department", DatatableColType.text, 100, value -> getUser(conn, value).getDepartment());
        options.addColumn("Division", DatatableColType.text, 100, value -> getUser(conn, value).getDivision());
        options.addColumn("Profile", DatatableColType.text, 100, value -> getUser(conn, value).getProfileName());
        options.addColumn("Role", DatatableColType.text, 100, value -> getUser(conn, value).getRoleName());
        options.addColumn("Usertype", DatatableColType.text, 200, value -> getUser(conn, value).getUserType());
        options.addColumn("License", DatatableColType.text, 200, value -> getUser(conn, value).getLicense());
        options.addColumn("Manager", DatatableColType.text, 200, value -> getUser(conn, value).getManagerName());
        options.addColumn("Email", DatatableColType.text, 300, value -> getUser(conn, value).getEmail());
        options.addColumn("Username", DatatableColType.text, 100, value -> getUser(conn, value).getUsername());
        options.addColumn("Employee Number", DatatableColType.text, 100, value -> getUser(conn, value).getEmployeeNumber());
        options.addColumn("Company", DatatableColType.text, 100, value -> getUser(conn, value).getCompany());
        options.addColumn("Last Login Date", DatatableColType.datetime, 100, value -> getUser(conn, value).getLastlogindate());
    }
	

    /**
     * Passes a NullProgressMonitor because the column value functions have no monitor to hand on.
     * When the handler returns null, an empty UserRecord is returned so callers can chain getters
     * without a null check.
     */
    private static UserRecord getUser(Connection conn, UserIdProvider value) {
		UserRecord user = conn.getUsersHandler().getUser(value.getUserId(), new NullProgressMonitor());
		if (user == null) {
	        return new UserRecord();
	    }
	    return user;
	}

}
