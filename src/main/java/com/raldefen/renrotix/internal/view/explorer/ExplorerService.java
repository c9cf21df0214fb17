/*
 * Process-wide cache of ExplorerConnection wrappers for every non-hidden Connection. A list holds
 * the display order and a map keyed by connection id supports lookups. getConnections builds both
 * lazily, and the add and remove handlers keep them in step and re-sort the list.
 * getExplorerEntity and the file-name lookups resolve UI data or paths to explorer nodes by first
 * finding the owning connection wrapper in the map.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExplorerService {

	/**
	 * Shared singleton; the constructor is private, so this is the only instance.
	 */
	public static ExplorerService instance = new ExplorerService();

	private List<ExplorerConnection> conns;
	/**
	 * Filled only by newConnection, so it holds every wrapper the list has ever been built or
	 * extended with; a rebuild after clearCache overwrites entries that have the same id.
	 */
	private Map<String, ExplorerConnection> connsMap = new HashMap<>();

	private ExplorerService() {
	}

	public void clearCache() {
		// Only the list is dropped; the next getConnections call rebuilds it and re-registers each
		// wrapper in the map.
		conns = null;
	}
	
	public List<ExplorerConnection> getConnections() {
		if (this.conns == null) {
			// The list starts in the order returned by sortConnections, and hidden connections get
			// no wrapper.
			this.conns = ConnectionService.INSTANCE
					.sortConnections()
					.stream()
					.filter(c -> !c.getConnConfig().isHidden())
					.map(conn -> newConnection(conn))
					.collect(Collectors.toList());
		}
		return this.conns;
	}

	private ExplorerConnection newConnection(Connection conn) {
		ExplorerConnection obj = new ExplorerConnection(conn);
		this.connsMap.put(conn.getId(), obj);
		return obj;
	}

	public ExplorerConnection getExplorerConnection(Object data) {
		return (ExplorerConnection)getExplorerEntity(data);
	}

	public ExplorerBase getExplorerEntity(Object data) {
		// Only ConnectionProvider data is resolved; anything else, or a provider whose connection
		// is null or not cached, yields null.
		if (data instanceof ConnectionProvider) {
			var conn = ((ConnectionProvider)data).getConnection();
			if (conn == null) return null;

			var econn = this.connsMap.get(conn.getId());
			if (econn == null) return null;
						
			// A Connection maps to its own wrapper, while any other provider is resolved to a
			// child node by that wrapper.
			if (data instanceof Connection) {
				return econn;
			}
			return econn.getExplorerEntity(data);
		}
		
		return null;
	}

	public void handleConnectionAdded(Connection conn) {
		// Locks on the cached list; getConnections also builds the list first, so this.conns is
		// not null inside the block.
		synchronized (getConnections()) {
			// A connection whose id is already cached is ignored, so repeated add events create no
			// duplicates.
			if (!connsMap.containsKey(conn.getId())) {
				this.conns.add(newConnection(conn));
				sortConns();
			}
		}
	}
	
	public void clearConnectionLabels() {
		getConnections().forEach(conn -> conn.clearLabel());
		sortConns();
	}

	private void sortConns() {
		// A sort order of 0 is treated as Integer.MAX_VALUE, which places such connections after
		// ordered ones: orders 2, 0, 1 sort as 1, 2, 0. Equal orders are then sorted by name.
		Comparator<ExplorerConnection> sorter = TypeUtils.compare(v -> 
			v.getConnection().getConnConfig().getSortOrder() == 0 ? Integer.MAX_VALUE 
				: v.getConnection().getConnConfig().getSortOrder());
		sorter= sorter.thenComparing(TypeUtils.compare(v -> v.getConnection().getName()));
		Collections.sort(this.conns, sorter);
	}

	public void handleConnectionRemoved(Connection conn) {
		synchronized (getConnections()) {
			Iterator<ExplorerConnection> itr = this.conns.iterator();
			while (itr.hasNext()) {
				ExplorerConnection econn = itr.next();
				// Every list entry with a matching id is removed, and then the map entry is
				// removed as well.
				if (conn.getId().equals(econn.getConnection().getId())) {
					itr.remove();
				}
			}
			this.connsMap.remove(conn.getId());
			sortConns();
		}		
	}
	
	public List<ExplorerConnection> getConnectedConnections() {
		return getConnections()
				.stream()
				.filter(conn -> conn.getConnection().isConnected())
				.collect(Collectors.toList());
	}

	
	/**
	 * 
	 * @param fullFileName - ORG/metadata/AccountS-meta.xml 
	 */
	public ExplorerBase getMetadataBase(String fullFileName) {
		String connName = StringUtils.substringBefore(fullFileName, "/");
		String fileName = StringUtils.substringAfter(fullFileName, "/metadata/");
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(connName);		
		ExplorerConnection econn = getExplorerConnection(conn);
		if (econn != null) {
			return econn.getExplorerEntity(fileName);
		}
		return null;
	}

	public ExplorerMetadataBase getEntity(Connection conn, String fileName) {
		ExplorerConnection econn = getExplorerConnection(conn);
		if (econn != null) {
			return (ExplorerMetadataBase) econn.getExplorerEntity(fileName);
		}
		return null;
	}	
}
