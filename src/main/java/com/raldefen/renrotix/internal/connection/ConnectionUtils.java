/*
 * Static helpers shared by connection actions: deleting or editing a connection after user
 * confirmation, finding the connection that applies to the current selection or editor, running
 * work once a connection is logged in, and building a plain-text record preview tooltip.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreview;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;

public class ConnectionUtils {

	public static void deleteConnection(Connection conn, Runnable onSuccess) {
		if(conn == null) return;
		
		if (Utils.openQuestion("Delete Connection?", "You are deleting connection [" + conn.getName() + "].\n\n"
		+ "On deletion, connection would be disconnected, removed from Explorer and cached data like debug logs etc., "
		+ "related to connection would be deleted.\n\nAre you sure you want to delete the connection?")) {
			// Editors on the connection are closed and it is disconnected before its stored data
			// is deleted; onSuccess runs only when the user confirms.
			Utils.closeEditors(conn);
			
			if (conn.isConnected()) {
				conn.disconnect();
			}

			Utils.runInProgressDialog("Deleting connection " + conn.getName(), IProgressMonitor.UNKNOWN, monitor -> {
				ConnectionService.INSTANCE.deleteConnection(conn, monitor);
			});
			
			Utils.syncExec(onSuccess);
		}
	}

	
	public static void editConnection(Connection conn, Runnable onSuccess) {
		if(conn == null) return;

		ConnectionEditorDialog dialog = new ConnectionEditorDialog(Utils.getMainShell());
		
		if (Utils.isOk(dialog.openForEdit(conn.getConnConfig()))) {
			Utils.syncExec(onSuccess);
		}
	}


	/**
	 * Looks at the first selected element, then at the active editor, before the fallback below;
	 * null is returned only when no connection exists at all.
	 */
	public static Connection getConnection() {
		Connection conn = null;
		
		ISelectionService service = Utils.getSelectionService();
		ISelection selection = service.getSelection();
		if (selection instanceof IStructuredSelection) {
			Object selectedObject = ((IStructuredSelection) selection).getFirstElement();
			if (selectedObject instanceof Connection) {
				conn = (Connection) selectedObject;
			} else if (selectedObject instanceof ConnectionProvider) {
				conn = ((ConnectionProvider) selectedObject).getConnection();
			}
		}

		if (conn == null) {
			// Check if conn is specified in active editor
			IEditorPart editor = Utils.getActiveEditor();
			if (editor instanceof ConnectionProvider) {
				conn = ((ConnectionProvider) editor).getConnection();
			}
		}

		// Fall back to any connected connection, else the first one.
		if (conn == null) {
			if (ConnectionService.INSTANCE.getConnections().isEmpty()) {
				return null;
			}
			conn = ConnectionService.INSTANCE.getConnections().stream().filter(c -> c.isConnected()).findAny()
					.orElse(ConnectionService.INSTANCE.getConnections().get(0));
		}

		return conn;
	}
	
	
	/**
	 * A connected connection runs the runnable at once on the calling thread; otherwise a login
	 * job is scheduled with the runnable as its success action and no failure action, so nothing
	 * runs if the login is cancelled.
	 */
	public static void ensureConnected(Connection conn, Runnable runnable) {
		if(conn.isConnected()) {
			runnable.run();
		} else {
			Utils.scheduleJob(new ConnectionLoginJob(conn, runnable, null));
		}
	}

	/**
	 * Get Preview for a id as tooltip to display
	 * @param conn connection to load the preview from
	 * @param id Salesforce record id
	 * @return tooltip text, or null if no preview is available
	 */
	public static String getRecordPreviewTooltip(Connection conn, String id) {
		// Free licences and a null connection get no tooltip, as does any id that is blank or
		// fails Utils.isSalesforceId.
		if (LicenseLimits.instance.isFree() || conn == null) 
			return null;

		if (Dtils.isBlank(id) || !Utils.isSalesforceId(id))
			return null; 

		List<RecordPreview> previews = conn.getRecordPreviewHandler().getRecordPreviews(Dtils.listOf(id), false, new NullProgressMonitor());
		if (previews.isEmpty())
			return null;
		
		RecordPreview preview = previews.get(0);
		List<String> keys = preview.getValues().keySet().stream().sorted().collect(Collectors.toList());
		
		List<String> rows = new ArrayList<>();
		rows.add(preview.getSobject());
		// For an sobject named Account the header is "Account" over a line of 9 dashes, its length
		// plus two.
		rows.add(StringUtils.repeat('-', preview.getSobject().length() + 2));

		if (keys.contains("Name"))
			rows.add("Name: " + preview.getValue("Name"));
		
		if (keys.contains("Id"))
			rows.add("Id: " + preview.getValue("Id"));
		
		rows.add("");

		// Name and Id are already shown at the top, so they are dropped from the sorted keys; the
		// rest follow in name order, each only when its value is not null.
		keys.remove("Id");
		keys.remove("Name");
		

		for (String key : keys) {
			if(preview.getValue(key) != null) 
				rows.add(key + ": " + preview.getValue(key));
		}

		return Dtils.join(rows, "\n");
	}

}
