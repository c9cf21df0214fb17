/*
 * Shows the connection's favorite sObjects as one child of the connection node. Instead of
 * building new nodes, it looks up the object nodes already created under the connection's Objects
 * node. The favorites list comes from FavoriteService for this connection. The result is sorted by
 * label, and it is empty when there are no favorites or no Objects node.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.favorite.model.ConnectionFavorite;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerFavorites extends ExplorerBase implements ConnectionProvider {
	
	private ExplorerConnection explorerConn;
	private List<ConnectionFavorite> favorites;

	public ExplorerFavorites(ExplorerConnection conn) {
		super(conn, null);
		this.explorerConn = conn;
	}

	@Override
	public StyledString getLabelInternal() {
		ExplorerView.StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		StyledString string = new StyledString("Favorites");
		// The count appears only once children are loaded and the stats preference is not none,
		// for example "Favorites [3]".
		if (getChildrenWithoutCheck() != null && !statsStyle.isNone()) {
			string.append(" [" + getChildrenWithoutCheck().size() + "]", StyledString.QUALIFIER_STYLER);
		}
		return string;
	}

	@Override
	protected String getImageId() {
		return "icons2/favorite.png";
	}
	
	@Override
	protected boolean isOptimizeLoadingInsideSyncLockEnabled() {
		return false;
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		
		favorites = FavoriteService.instance.getConnectionFavorites(connId);
		
		if(!favorites.isEmpty() && explorerConn != null && explorerConn.getObjects() != null) {
			
			// The objects node is fetched first, because each favorite is resolved by looking up
			// its sObject summary in the connection's entity map.
			explorerConn.getObjects().fetchDetails(monitor);
			
			return favorites.stream()
					.map(fav -> {
						// Only sObject favorites are shown. Other types, and sObjects with no
						// registered node, map to null and are filtered out.
						if(fav.getType().isSobject()) {
							return explorerConn
									.getExplorerEntity(conn.getSobjectSummary(fav.getName()));
						} else {
							return null;
						}
					})
					.filter(Objects::nonNull)
					.sorted(TypeUtils.compare(obj -> obj.getLabelString()))
					.collect(Collectors.toList());
		}
		
		return new ArrayList<>();
	}

	@Override
	public String toString() {
		return "ExplorerFavorites [" + conn.getName() + "]";
	}

}
