/*
 * Shows Salesforce connections and source connections together in one read-only combo and reports
 * the chosen item to a listener. The constructor fills the list once and preselects a connection.
 * Added, updated and removed connection events rebuild the items on the UI thread and restore the
 * earlier choice by id. Callers can read the selection as it is, as a connected Connection, or as
 * a URL whose form depends on whether the item is a Connection.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Combobox for Sfdc connections and source connections. On changing, pass the
 * new connection via given listener. If only one connection is available it is
 * selected, otherwise the given or current connection.
 * 
 * 
 */
public class ComboSfdcConnections extends RfeFillingComposite {
	private ComboViewer comboViewer;
	/**
	 * List built in initWidget; apart from initWidget, only setConnection(String) reads it, so
	 * lookups by name search the items present when the widget was built.
	 */
	private List<SfdcConn> conns;
	private Consumer<SfdcConn> connectionChangeListener;
	private SfdcConn conn;
	/**
	 * When false, the listener is not called on selection changes.
	 */
	private boolean notificationEnabled = true;

	public ComboSfdcConnections(Composite parent) {
		this(parent, true);
	}

	public ComboSfdcConnections(Composite parent, boolean defaultToConn) {
		this(parent, defaultToConn ? ConnectionService.INSTANCE.getCurrentConnection() : null);
	}

	public ComboSfdcConnections(Composite parent, SfdcConn conn) {
		super(parent, SWT.NONE);

		this.conn = conn;

		setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		comboViewer = new ComboViewer(this, SWT.READ_ONLY);

		comboViewer.addSelectionChangedListener(event -> {
			if (connectionChangeListener != null && notificationEnabled) {
				// The listener gets whatever getConnection returns, so a cleared selection arrives
				// as null.
				connectionChangeListener.accept(getConnection());
			}
		});
		comboViewer.setContentProvider(new ArrayContentProvider());
		comboViewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((SfdcConn) element).getName();
			}
		});
		comboViewer.getCombo().setLayoutData(Utils.newGridDataFilling());
		initWidget();

		subs.subscribe(Events.Connection_Added, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		subs.subscribe(Events.Connections_Updated, evt -> Utils.syncExec(() -> refreshConnections(evt)));
		subs.subscribe(Events.Connection_Removed, evt -> Utils.syncExec(() -> refreshConnections(evt)));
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

		conns = new ArrayList<>();
		// Salesforce connections come first, then source connections, and the combo shows them in
		// that order.
		conns.addAll(ConnectionService.INSTANCE.getConnections());
		conns.addAll(ConnectionService.INSTANCE.getSourceConnections());
		comboViewer.setInput(conns.toArray());

		// A single item is selected outright; otherwise the given connection is used, falling back
		// to the current connection.
		if (conns.size() == 1)
			setConnection(conns.get(0));
		else
			setConnection(Dtils.firstNotNull(conn, ConnectionService.INSTANCE.getCurrentConnection()));
	}

	private void refreshConnections(Event event) {
		if (comboViewer.getCombo().isDisposed())
			return;

		SfdcConn selectedConn = getConnection();
		// Refreshed items come from both Salesforce and source connections. The conns field keeps
		// the list built in initWidget.
		List<SfdcConn> refreshed = new ArrayList<>();
		refreshed.addAll(ConnectionService.INSTANCE.getConnections());
		refreshed.addAll(ConnectionService.INSTANCE.getSourceConnections());
		comboViewer.setInput(refreshed.toArray());
		if (selectedConn != null) {
			// Reselects by id, ignoring case, within the new items; if the old item is missing or
			// nothing was selected, no selection is set here.
			Optional<SfdcConn> foundConn = refreshed.stream()
					.filter(conn -> conn.getId().equalsIgnoreCase(selectedConn.getId())).findFirst();
			if (foundConn.isPresent()) {
				setConnection(foundConn.get());
			}
		}
	}

	public void setConnection(SfdcConn conn) {
		if (conn != null)
			comboViewer.setSelection(new StructuredSelection(conn));
		else
			comboViewer.setSelection(new StructuredSelection());
	}

	public SfdcConn getConnection() {
		return (SfdcConn) Utils.getSelection(comboViewer);
	}

	public ComboSfdcConnections setConnectionChangeListener(Consumer<SfdcConn> connectionChangeListener) {
		this.connectionChangeListener = connectionChangeListener;
		return this;
	}

	public SfdcConn getConnectedConnection() {
		SfdcConn conn = getConnection();
		if (conn == null)
			return null;

		// Only Connection items can be connected; source connections are returned as they are.
		if (conn instanceof Connection) {
			return ((Connection) conn).ensureConnected();
		}
		return conn;
	}

	public void setSelectionNotificationEnabled(boolean enabled) {
		this.notificationEnabled = enabled;
	}

	public void setConnection(String name) {
		// Exact, case-sensitive name match against conns; the first match is selected.
		setConnection(Dtils.firstOrNull(conns.stream().filter(conn -> conn.getName().equals(name)).collect(Collectors.toList())));
	}

	public String getConnectionUrl() {
		SfdcConn conn = getConnection();
		if (conn == null)
			return null;
		// A Connection yields a URL from getSfdcUrl built from its name; any other item, such as a
		// source connection, yields the getFileDsUrl form of its name.
		if (conn instanceof Connection) {
			return Url.getSfdcUrl(conn.getName());
		} else {
			return Url.getFileDsUrl(conn.getName());
		}
	}
}
