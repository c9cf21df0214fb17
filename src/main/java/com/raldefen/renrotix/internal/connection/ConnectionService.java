package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.renrotix.internal.connection.model.OAuthInitResponse;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.deployments.DeploymentService;
import com.raldefen.renrotix.internal.dmljobs.DmlJobsService;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.masterpassword.MasterPasswordService;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recentobjects.RecentObjectsService;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.internal.workspace.ProjectService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.model.AuthType;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.graphics.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The saved Salesforce connections. Each connection lives in its own workspace folder (named after
 * the connection) whose connection.json holds its config. Passwords and OAuth tokens are kept in
 * the config encrypted with the master password.
 */
public class ConnectionService {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionService.class);

	public static final ConnectionService INSTANCE = new ConnectionService();

	private static final String CONNECTION_FILE = "connection.json";
	private static final String PASSWORD = "password";
	private static final String ACCESS_TOKEN = "accessToken";
	private static final String REFRESH_TOKEN = "refreshToken";

	private final WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private List<Connection> connections;

	private ConnectionService() {
	}

	// ---------------------------------------------------------------- Connections

	/**
	 * Read from the workspace folders on first use, sorted by name.
	 */
	public synchronized List<Connection> getConnections() {
		if (connections == null) {
			connections = new CopyOnWriteArrayList<>();
			File[] dirs = new File(Utils.getWorkspacePath()).listFiles(File::isDirectory);
			for (File dir : dirs == null ? new File[0] : dirs) {
				if (dir.getName().startsWith(".") || isReservedName(dir.getName())) {
					continue;
				}
				ConnectionConfig config = workspace.readObjectIgnoreErrors(new File(dir, CONNECTION_FILE), ConnectionConfig.class);
				if (config != null) {
					// The folder name wins over a differently cased saved name
					connections.add(new Connection(config.setName(dir.getName())));
				}
			}
			connections.sort(null);
		}
		return connections;
	}

	/**
	 * Ordered by the configured sort order, then by name.
	 */
	public List<Connection> sortConnections() {
		return getConnections().stream()
				.sorted(Comparator.comparingInt((Connection conn) -> conn.getConnConfig().getSortOrder()).thenComparing(conn -> conn))
				.collect(Collectors.toList());
	}

	public List<Connection> getConnectedConnections() {
		return sortConnections().stream().filter(Connection::isConnected).collect(Collectors.toList());
	}

	public List<Connection> getConnectionsExcept(Connection conn) {
		return sortConnections().stream().filter(other -> !other.equals(conn)).collect(Collectors.toList());
	}

	/**
	 * Names match ignoring case. Null when there is no such connection.
	 */
	public Connection getConnectionByName(String name) {
		return name == null ? null
				: getConnections().stream().filter(conn -> name.equalsIgnoreCase(conn.getName())).findFirst().orElse(null);
	}

	public Connection getConnectionByNameCheck(String name) {
		Connection conn = getConnectionByName(name);
		if (conn == null) {
			throw new BusinessException("Connection [" + name + "] not found. It might have been renamed or deleted.");
		}
		return conn;
	}

	public Connection getConnectionById(String id) {
		return id == null ? null
				: getConnections().stream().filter(conn -> id.equalsIgnoreCase(conn.getId())).findFirst().orElse(null);
	}

	/**
	 * The id itself when the connection no longer exists.
	 */
	public String getConnectionNameById(String id) {
		Connection conn = getConnectionById(id);
		return conn == null ? id : conn.getName();
	}

	/**
	 * The connection of the current selection or active editor, else a connected one, else the
	 * first one.
	 */
	public Connection getCurrentConnection() {
		return Utils.syncCall(() -> ConnectionUtils.getConnection());
	}

	/**
	 * The connection the given object belongs to, falling back to the current connection.
	 */
	public Connection getCurrentConnection(Object selected) {
		Connection conn = selected instanceof ConnectionProvider ? ((ConnectionProvider) selected).getConnection() : null;
		return conn != null ? conn : getCurrentConnection();
	}

	public Color getConnectionColor(String name) {
		Connection conn = getConnectionByName(name);
		return conn == null ? null : conn.getSwtColor();
	}

	public Color getConnectionColorById(String id) {
		Connection conn = getConnectionById(id);
		return conn == null ? null : conn.getSwtColor();
	}

	/**
	 * Source connections: workspace projects that point at a local metadata folder.
	 */
	public List<SfdcFileConn> getSourceConnections() {
		return ProjectService.instance.getSourceProjects().stream().map(this::toFileConn).collect(Collectors.toList());
	}

	public SfdcFileConn getSfdcFileConn(String name) {
		return ProjectService.instance.getSourceProjects().stream().filter(proj -> proj.getName().equalsIgnoreCase(name))
				.findFirst().map(this::toFileConn)
				.orElseThrow(() -> new BusinessException("Source connection [" + name + "] not found"));
	}

	private SfdcFileConn toFileConn(IProject project) {
		File root = project.getLocation().toFile();
		String subPath = ProjectService.instance.getMetadataPath(project);
		return new SfdcFileConn(project.getName(), Dtils.isBlank(subPath) ? root : new File(root, subPath));
	}

	// ---------------------------------------------------------------- Add, update, delete

	public Connection addConnection(ConnectionConfig config) {
		Connection conn = new Connection(config);
		// listeners answer on the UI thread, which may be waiting for this lock: tell them after it is released
		synchronized (this) {
			getConnections().add(conn);
			connections.sort(null);
			saveConfig(conn);
		}
		EventService.instance.publish(Events.Connection_Added, conn);
		return conn;
	}

	/**
	 * Logs in (OAuth in the browser, or with credentials asked here), lets the user confirm the
	 * connection name, which defaults to the username, then adds the connection and connects it.
	 */
	public void addConnectionQuick(OrgType orgType, AuthType authType) {
		ConnectionConfig config = new ConnectionConfig().setOrgType(orgType).setAuthType(authType);
		LoginHandler loginHandler = new LoginHandler();
		OAuthStatusResponse oauthStatus = null;
		if (config.isOAuth()) {
			OAuthInitResponse resp = Utils.callInProgressDialog("Waiting for Salesforce login in the browser...", IProgressMonitor.UNKNOWN,
					monitor -> loginHandler.loginOAuthInit(monitor, false, "New Connection", null, orgType, config.getVersion()));
			oauthStatus = resp.getOauthStatus();
			config.setUsername(resp.getLoginResponse().getUsername());
		} else {
			UsernamePasswordDialog dialog = new UsernamePasswordDialog(Utils.getMainShell(), config.setName("New Connection"), null);
			if (!Utils.isOk(dialog.open())) {
				return;
			}
			String password = dialog.getPassword();
			config.setUsername(Utils.callInProgressDialog("Logging in...", IProgressMonitor.UNKNOWN, monitor -> loginHandler
					.loginCredentials("New Connection", config.getUsername(), password, orgType, config.getVersion())).getUsername());
		}

		config.setName(getUniqueName(config.getUsername()));
		RenameConnectionDialog nameDialog = new RenameConnectionDialog(Utils.getMainShell(), new Connection(config), true);
		if (!Utils.isOk(nameDialog.open())) {
			return;
		}
		config.setName(nameDialog.getNewName());
		if (oauthStatus != null) {
			setAccessToken(config, oauthStatus.getAccessToken());
			setRefreshToken(config, oauthStatus.getRefreshToken());
			config.setIdUrl(oauthStatus.getIdUrl());
		}
		Utils.scheduleJob(new ConnectionLoginJob(addConnection(config)));
	}

	/**
	 * The username with characters not allowed in names replaced, numbered when already taken.
	 */
	private String getUniqueName(String username) {
		String base = Dtils.emptyIfNull(username).replaceAll("[^A-Za-z0-9@._\\- ]", "_");
		String name = base;
		for (int i = 2; getConnectionByName(name) != null || ProjectService.instance.isDuplicateName(name); i++) {
			name = base + " " + i;
		}
		return name;
	}

	/**
	 * Saves the config and tells listeners the connection changed.
	 */
	public void updateConnection(ConnectionConfig config) {
		Connection conn = saveConfig(config);
		if (conn != null) {
			EventService.instance.publish(Events.Connections_Updated, conn);
		}
	}

	/**
	 * Renames the connection folder (project), the config and what is kept under the connection's
	 * name (saved scripts, history, dataloads, deployments, DML jobs, recent objects). On failure
	 * the error is shown and false returned. A config not saved yet is only renamed.
	 */
	public boolean renameConnection(ConnectionConfig config, String newName) {
		Connection conn = getConnectionById(config.getId());
		String oldName = config.getName();
		if (conn != null) {
			try {
				Utils.runInProgressDialog("Renaming connection " + oldName + "...", IProgressMonitor.UNKNOWN, monitor -> {
					ProjectService.instance.ensureProject(oldName, false, monitor);
					ProjectService.instance.renameProject(oldName, newName, monitor);
				});
			} catch (Exception e) {
				Utils.handleException(e);
				return false;
			}
		}
		config.setName(newName);
		if (conn != null) {
			// disconnected once renamed: its project's close runs in a job, which would cut across the rename
			if (conn.isConnected()) {
				conn.disconnect();
			}
			saveConfig(config);
			SavedScriptsService.INSTANCE.renameConnection(oldName, newName);
			ExecutionHistoryService.INSTANCE.renameConnection(oldName, newName);
			DataloadService.INSTANCE.renameConnection(oldName, newName);
			DeploymentService.instance.renameConnection(oldName, newName);
			DmlJobsService.instance.renameConnection(oldName, newName);
			RecentObjectsService.instance.renameConnection(oldName, newName);
			EventService.instance.publish(Events.Connection_Renamed, conn);
			EventService.instance.publish(Events.Connections_Updated, conn);
		}
		return true;
	}

	/**
	 * Removes the connection with its folder and cached data.
	 */
	public void deleteConnection(Connection conn, IProgressMonitor monitor) {
		synchronized (this) {
			getConnections().remove(conn);
			conn.setRemoved(true);
			ProjectService.instance.deleteProject(conn.getName(), monitor);
			FileUtils.deleteQuietly(new File(workspace.getConnectionDir(conn)));
		}
		EventService.instance.publish(Events.Connection_Removed, conn);
	}

	public void setReadonly(Connection conn) {
		conn.getConnConfig().setReadonly(true);
		updateConnection(conn.getConnConfig());
	}

	public void clearReadonly(Connection conn) {
		conn.getConnConfig().setReadonly(false);
		updateConnection(conn.getConnConfig());
	}

	/**
	 * A name is valid when it is not blank, not reserved, uses only letters, digits, @ . - _ and
	 * spaces, and no other connection has it (ignoring case). With checkProjects it must also not
	 * be taken by any workspace project. The problem is shown as error of the dialog.
	 */
	public boolean isValidName(ConnectionConfig config, String name, boolean checkProjects, TitleAreaDialog dialog) {
		String trimmed = Dtils.emptyIfNull(name).trim();
		Connection existing = getConnectionByName(trimmed);
		String error = null;
		if (trimmed.isEmpty()) {
			error = "Please enter the connection name";
		} else if (isReservedName(trimmed)) {
			error = "Connection name cannot be 'rfcommon' or 'common'";
		} else if (!trimmed.matches("[A-Za-z0-9@._\\- ]+")) {
			error = "Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars";
		} else if (existing != null && (config == null || !existing.getId().equals(config.getId()))) {
			error = "Connection with name [" + existing.getName() + "] already exists";
		} else if (checkProjects && existing == null && ProjectService.instance.isDuplicateName(trimmed)) {
			error = "A connection or source connection with name [" + trimmed + "] already exists";
		}
		if (dialog != null) {
			dialog.setErrorMessage(error);
		}
		return error == null;
	}

	private boolean isReservedName(String name) {
		return RenrotixConsts.RFCOMMON.equalsIgnoreCase(name) || "common".equalsIgnoreCase(name);
	}

	// ---------------------------------------------------------------- Saving

	public synchronized void save() {
		getConnections().forEach(this::saveConfig);
	}

	public void preShutdown() {
		save();
	}

	private void saveConfig(Connection conn) {
		workspace.saveObject(new File(workspace.getConnectionDir(conn), CONNECTION_FILE), conn.getConnConfig());
	}

	/**
	 * Saves the config when it belongs to a known connection; returns that connection.
	 */
	private Connection saveConfig(ConnectionConfig config) {
		Connection conn = getConnectionById(config.getId());
		if (conn != null) {
			saveConfig(conn);
		}
		return conn;
	}

	// ---------------------------------------------------------------- Secrets

	public String getPassword(ConnectionConfig config) {
		return getSecret(config, PASSWORD);
	}

	public void setPassword(ConnectionConfig config, String password) {
		setSecret(config, PASSWORD, password);
	}

	public void setPassword(Connection conn, String password) {
		setPassword(conn.getConnConfig(), password);
	}

	public String getAccessToken(ConnectionConfig config) {
		return getSecret(config, ACCESS_TOKEN);
	}

	public void setAccessToken(ConnectionConfig config, String token) {
		setSecret(config, ACCESS_TOKEN, token);
	}

	public String getRefreshToken(ConnectionConfig config) {
		return getSecret(config, REFRESH_TOKEN);
	}

	public void setRefreshToken(ConnectionConfig config, String token) {
		setSecret(config, REFRESH_TOKEN, token);
	}

	/**
	 * Forgets all saved passwords and tokens, e.g. after the master password was reset.
	 */
	public synchronized void clearSecrets() {
		getConnections().forEach(conn -> {
			for (String field : Dtils.listOf(PASSWORD, ACCESS_TOKEN, REFRESH_TOKEN)) {
				writeSecretField(conn.getConnConfig(), field, null);
			}
		});
		save();
	}

	/**
	 * Null when nothing is saved or it cannot be decrypted with the current master password.
	 */
	private String getSecret(ConnectionConfig config, String field) {
		try {
			String encrypted = (String) FieldUtils.readField(config, field, true);
			return Dtils.isBlank(encrypted) ? null : MasterPasswordService.INSTANCE.decrypt(encrypted);
		} catch (Exception e) {
			logger.warn("Could not read saved " + field + " of connection " + config.getName(), e);
			return null;
		}
	}

	/**
	 * A blank value clears the saved secret.
	 */
	private void setSecret(ConnectionConfig config, String field, String value) {
		writeSecretField(config, field, Dtils.isBlank(value) ? null : MasterPasswordService.INSTANCE.encrypt(value));
		saveConfig(config);
	}

	private void writeSecretField(ConnectionConfig config, String field, String encrypted) {
		try {
			FieldUtils.writeField(config, field, encrypted, true);
		} catch (IllegalAccessException e) {
			throw new SystemException("Could not save " + field + " of connection " + config.getName(), e);
		}
	}

	// ---------------------------------------------------------------- Actions

	public void checkMetadataApiAccess(Connection conn, IProgressMonitor monitor) {
		conn.ensureConnected();
		monitor.subTask("Checking Metadata Api access of " + conn.getName());
		conn.getSfdcSession().setHasMetadataApiAccess(true);
		try {
			// the explorer's Actions menu calls this on the UI thread, where org calls are refused
			Utils.runInProgressDialog("Checking Metadata Api Access...", IProgressMonitor.UNKNOWN,
					m -> conn.getMetadataHandler().listMetadata(MetadataType.Settings));
			Utils.showInfo("Metadata Api Access", "Connection [" + conn.getName() + "] has access to the Metadata Api.");
		} catch (MetadataApiAuthException e) {
			Utils.showError("Metadata Api Access",
					"Connection [" + conn.getName() + "] has no access to the Metadata Api. " + Dtils.emptyIfNull(e.getMessage()));
		}
	}

	/**
	 * Copies "select <fields> from <object>" of the given fields (all fields when none).
	 */
	public void copyFieldsAsSoql(SobjectDetails sobj, List<SobjectField> fields) {
		List<SobjectField> selected = fields == null || fields.isEmpty() ? sobj.getFields() : fields;
		Utils.copyToClipboard("select " + selected.stream().map(fld -> fld.getName()).collect(Collectors.joining(", "))
				+ " from " + sobj.getName());
	}

	/**
	 * Saves the attachments of the records into a chosen folder, one sub folder per record.
	 */
	public void exportAttachments(Connection conn, List<String> parentIds) {
		String dir = Utils.openDirOpenDialog("Select the folder to export the attachments to", null);
		if (Dtils.isBlank(dir)) {
			return;
		}
		boolean overwrite = Utils.openQuestion("Overwrite Files?",
				"Overwrite existing files of the same name? Otherwise a number is added to the name of the exported file.");
		conn.exportAttachments(parentIds, dir, "${parent_id}/${file_name}", overwrite);
	}

	/**
	 * Attaches the files of a chosen folder to the record.
	 */
	public void importAttachments(Connection conn, String sobject, String parentId, String parentName) {
		String dir = Utils.openDirOpenDialog("Select the folder with the files to attach to " + sobject + " ["
				+ Dtils.firstNotBlank(parentName, parentId) + "]", null);
		if (Dtils.isBlank(dir)) {
			return;
		}
		boolean overwrite = Utils.openQuestion("Overwrite Attachments?",
				"Replace the attachments of the record that have the same name as a file? Otherwise they are added again.");
		conn.importAttachmentsInJob(parentId, new File(dir), overwrite);
	}
}
