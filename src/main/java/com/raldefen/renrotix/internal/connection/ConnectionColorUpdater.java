package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.Control;

public class ConnectionColorUpdater {
	public static final ConnectionColorUpdater INSTANCE = new ConnectionColorUpdater();
	
	/**
	 * Keyed by canonical class name, then by connection id.
	 */
	private Map<String, Map<String, Control>> controlsByConn = new ConcurrentHashMap<>();
	
	private ConnectionColorUpdater() {
		// Singleton
		EventService.instance.subscribe(Events.Connections_Updated, this::handleConnectionUpdate);
	}	
	
	private void handleConnectionUpdate(Event event) {
		Connection conn = ((Connection) event.getData());
		
		controlsByConn.values().forEach(
				(map) -> {
					map.keySet().forEach((connId) -> {
						// Ids match ignoring case.
						if(connId.equalsIgnoreCase(conn.getId())) {
							// Disposed controls are dropped on the next update instead of being
							// recolored.
							if(map.get(connId).isDisposed()) {
								map.remove(connId);
							} else {
								map.get(connId).setBackground(conn.getSwtColor());
							}
						}						
					});
				}
			);
	}
	
	/**
	 * Change the background of the control to given connection and register this control
	 * so that it changes when the connection is updated.
	 * 
	 * @param cls class under whose name the control is registered
	 * @param conn connection whose color is applied
	 * @param control control to color
	 */
	public void register(Class<?> cls, Connection conn, Control control) {
		// Without a connection nothing is colored or registered.
		if(conn == null)
			return;
		
		// Set Default
		control.setBackground(conn.getSwtColor());
				
		// Add Control to map so we can update it later when connection is updated
		controlsByConn.computeIfAbsent(cls.getCanonicalName(), (k) -> new ConcurrentHashMap<>()).put(conn.getId(), control);
	}
}
