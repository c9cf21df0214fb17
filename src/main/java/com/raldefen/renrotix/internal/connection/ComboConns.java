/*
 * Wraps a read-only JFace combo that lists connections from ConnectionService, optionally only the
 * connected ones and optionally led by a blank entry that reads back as null. The constructor
 * fills and preselects the list. It then subscribes to connection add, update, remove, connect and
 * disconnect events; each one rebuilds the list on the UI thread and reselects the earlier
 * connection by id. Selection changes reach the registered callback as getConnection results
 * unless notification is switched off.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Combobox for Connections. On changing, pass the new
 * Connection via given consumer. Default to current connection.
 *
 */
public class ComboConns extends RfeFillingComposite {
	private ComboViewer comboViewer;
	private Consumer<Connection> connectionChangeCallback;
	private EventSubscriptions subs = new EventSubscriptions();
	private Connection conn;
	private boolean notificationEnabled = true;
	private ComboConnOptions options;
	/**
	 * Placeholder entry built from the options label; it sits in the list like a connection, but
	 * getConnection maps it to null.
	 */
	private Connection blankConn;

	public ComboConns(Composite parent) {
		this(parent, true);
	}

	public ComboConns(Composite parent, boolean defaultToConn) {
		this(parent, defaultToConn ? ConnectionService.INSTANCE.getCurrentConnection() : null);
	}

	public ComboConns(Composite parent, Connection conn) {
		this(parent, conn, null);
	}

	public ComboConns(Composite parent, Connection conn, ComboConnOptions options) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.options = options == null ? new ComboConnOptions() : options;

		setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Tests the parameter, not the field: a blank entry exists only when the caller passed
		// options with a non-blank label, so the default options never add one.
		if (options != null && Dtils.isNotBlank(options.blankConnectionLabel)) {
			blankConn = new Connection(new ConnectionConfig().setName(options.blankConnectionLabel));
		}

		comboViewer = new ComboViewer(this, SWT.READ_ONLY);
		comboViewer.addSelectionChangedListener(event -> {
			// The callback gets the mapped result, so choosing the blank entry delivers null.
			if (connectionChangeCallback != null && notificationEnabled) {
				connectionChangeCallback.accept(getConnection());
			}
		});
		comboViewer.setContentProvider(new ArrayContentProvider());
		comboViewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((Connection) element).getName();
			}
		});
		comboViewer.getCombo().setLayoutData(Utils.newGridDataFilling());
		initWidget();

		subs.subscribe(Events.Connection_Added, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		subs.subscribe(Events.Connections_Updated, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		subs.subscribe(Events.Connection_Removed, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		subs.subscribe(Events.Connection_Connected, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		subs.subscribe(Events.Connection_Disconnected, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		// Disposing the parent does not call dispose() below, but it does fire this listener.
		addDisposeListener(e -> subs.unsubscribe());
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}

	private void initWidget() {
		// Application might not be available, in that case simply return
		if (Application.getInstance() == null)
			return;
		
		List<Connection> conns = getInputConnections();
		comboViewer.setInput(conns.toArray());
		if (!conns.isEmpty()) {
			// With a single entry or no preferred connection, the first entry is chosen, which is
			// the blank entry when one exists; otherwise the given connection is preferred, then
			// the current one, then the first entry.
			if (conns.size() == 1 || conn == null)
				setConnection(conns.get(0));
			else
				setConnection(Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getCurrentConnection(), conns.get(0)));
		}
	}

	private List<Connection> getInputConnections() {
		List<Connection> conns = Dtils.listOf(
				options.isShowConnectedOnly() ? ConnectionService.INSTANCE.getConnectedConnections()
						: ConnectionService.INSTANCE.getConnections());
		if (blankConn != null) {
			// Inserted at index 0 so it shows as the first item.
			conns.add(0, blankConn);
		}
		return conns;
	}

	private void refreshConnections(Event event) {
		if (comboViewer.getCombo().isDisposed())
			return;

		// Read before setInput replaces the items, because this earlier selection is what gets
		// restored.
		Connection selectedConn = getConnection();
		List<Connection> conns = getInputConnections();
		comboViewer.setInput(conns.toArray());
		if (selectedConn != null) {
			// Matches by id, ignoring case, against all service connections, so a connection
			// rebuilt as a new object with the same id is still reselected.
			Optional<Connection> foundConn = ConnectionService.INSTANCE.getConnections().stream()
					.filter(conn -> conn.getId().equalsIgnoreCase(selectedConn.getId())).findFirst();
			if (foundConn.isPresent()) {
				setConnection(foundConn.get());
			} else if (conns.size() > 0) {
				setConnection(conns.get(0));
			}
		} else if (blankConn != null) {
			setConnection(blankConn);
		}
	}

	public void setConnection(Connection conn) {
		if (conn != null)
			comboViewer.setSelection(new StructuredSelection(conn));
		else
			comboViewer.setSelection(new StructuredSelection());
	}

	public Connection getConnection() {
		// Reads the selection through syncCall so it can be called off the UI thread. When a blank
		// entry exists, no selection and any entry whose name equals the blank label, ignoring
		// case, both come back as null.
		Connection conn = Utils.syncCall(() -> (Connection) Utils.getSelection(comboViewer));
		if (blankConn != null 
				&& (conn == null
					|| conn.getName().equalsIgnoreCase(options.blankConnectionLabel) )) {
			return null;
		}
		return conn;
	}

	public ComboConns setConnectionChangeCallback(Consumer<Connection> connectionChangeCallback) {
		this.connectionChangeCallback = connectionChangeCallback;
		return this;
	}

	public Connection getConnectedConnection() {
		Connection conn = getConnection();
		// ensureConnected is tried only on a real selection; null stays null.
		return conn == null ? null : conn.ensureConnected();
	}

	public void setConnection(String connectionName) {
		// Blank or null names are ignored and leave the selection as it is; otherwise whatever the
		// name lookup returns is selected, and a null result clears the selection.
		if (Dtils.isBlank(connectionName))
			return;
		setConnection(ConnectionService.INSTANCE.getConnectionByName(connectionName));
	}

	/**
	 * While false, selection changes, including those made by setConnection and by event
	 * refreshes, do not reach the callback.
	 */
	public void setSelectionNotificationEnabled(boolean enabled) {
		this.notificationEnabled = enabled;
	}
}
