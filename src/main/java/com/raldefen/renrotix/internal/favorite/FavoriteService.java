/*
 * Keeps the user's favorites list, stored in the workspace favorites file, and a per-connection
 * cache of which sobjects on each connection match that list. Every change goes through save(),
 * which cleans up the list, trims it to the license limit, writes the file and then rebuilds the
 * cache in a background job. getConnectionFavoritesMap fills the cache lazily, and the rebuild job
 * clears it. The job then publishes Favorites_Refreshed, followed by an Entity_Updated event for
 * each affected sobject summary. The open, refresh and record-count actions look up a connection
 * by id and act on the sobject names held in that cache.
 */
package com.raldefen.renrotix.internal.favorite;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.favorite.model.ConnectionFavorite;
import com.raldefen.renrotix.internal.favorite.model.Favorite;
import com.raldefen.renrotix.internal.favorite.model.FavoriteType;
import com.raldefen.renrotix.internal.favorite.model.Favorites;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class FavoriteService {

	/**
	 * Shared instance created when the class loads. Each constructor call reads the file and
	 * subscribes to events, so every extra instance adds its own subscriptions.
	 */
	public static final FavoriteService instance = new FavoriteService();

	private EventService eventService = EventService.instance;
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private EventSubscriptions subs = new EventSubscriptions();

	private Favorites favorites;
	/**
	 * The outer key is the connection id and the inner key is the lower-cased sobject name, so
	 * isFavoriteObject lookups ignore case.
	 */
	private Map<String, Map<String, ConnectionFavorite>> connFavsMap;

	public FavoriteService() {
		connFavsMap = new ConcurrentHashMap<>();
		favorites = workspace.readObjectIgnoreErrors(workspace.getFavoritesFile(),
				Favorites.class);
		// Saving straight after loading applies cleanup and the license trim to whatever was on
		// disk, and starts the first cache rebuild.
		save();

		// Both events can change which sobjects a connection reports, so the cached matches are
		// rebuilt.
		subs.subscribe(Events.SobjectList_Refreshed, e -> initConnectionFavorites());
		subs.subscribe(Events.Connection_Disconnected, e -> initConnectionFavorites());
	}

	/**
	 * Does nothing when there is no license. Otherwise only the first count favorites are kept:
	 * with 12 favorites and a limit of 5, partition gives chunks of 5, 5 and 2, and chunk 0
	 * survives.
	 */
	private void trimToLicenseLimits() {
		if (LicenseService.INSTANCE.getLicense() == null) { return; }
		int count = LicenseLimits.instance.getFavoritesCount();
		// Lists.partition rejects a size of 0, and an empty list has no chunk 0, so both cases are
		// handled here by clearing.
		if (count == 0 || favorites.getFavorites().isEmpty()) {
			favorites.getFavorites().clear();
		} else {
			List<List<Favorite>> partition = Lists.partition(favorites.getFavorites(), count);
			favorites.setFavorites(partition.get(0));
		}
	}

	public List<Favorite> getFavorites() { return favorites.getFavorites(); }
	public Favorites getFavoritesContent() { return favorites; }
	public void setFavoriteObject(String name) { setFavorite(new Favorite(FavoriteType.sobject, name)); }
	public Favorite setFavorite(FavoriteType type, String name) { return setFavorite(new Favorite(type, name)); }

	/**
	 * The license check runs before the list is touched or saved.
	 */
	public Favorite setFavorite(Favorite fav) {
		LicenseLimits.instance.ensureCanAddFavorite();
		favorites.add(fav);
		save();
		return fav;
	}

	/**
	 * Cleanup comes before the trim so the limit counts the cleaned list. The file is written
	 * before the rebuild job starts, and that job reads the favorites again through
	 * getConnectionFavoritesMap.
	 */
	public void save() {
		favorites.cleanup();
		trimToLicenseLimits();
		workspace.saveObject(workspace.getFavoritesFile(), favorites);
		initConnectionFavorites();
	}

	public void preShutdown() { save(); }

	public void removeFavoriteObject(Connection conn, String name) { removeFavorite(conn, new Favorite(FavoriteType.sobject, name)); }

	public void removeFavorite(Connection conn, Favorite fav) {
		if (fav == null) { return; }
		// The connection is passed through to Favorites.remove; the manage dialog passes null
		// here.
		favorites.remove(conn, fav);
		save();
	}

	public void viewDetailsConnectionId(String connId) {
		Connection conn = ConnectionService.INSTANCE.getConnectionById(connId);
		if (conn == null) { return; }
		// Fetches details for the cached favorite names, then opens each returned sobject.
		List<SobjectDetails> sobjs = conn.getSobjectsInProgress(getSobjectNames(connId));
		sobjs.forEach(sobj -> ActionsManager.instance.openSobject(conn, sobj.getName()));
	}

	public void refreshByConnectionId(String connId) {
		Connection conn = ConnectionService.INSTANCE.getConnectionById(connId);
		if (conn == null) { return; }
		conn.getSobjectsInProgress(getSobjectNames(connId), true);
	}

	public void refreshRecordCounts(String connId, boolean accurate) {
		Connection conn = ConnectionService.INSTANCE.getConnectionById(connId);
		if (conn == null) { return; }
		conn.refreshRecordCountsInProgress(getSobjectNames(connId), accurate);
	}

	private List<String> getSobjectNames(String connId) {
		return getConnectionFavorites(connId).stream().map(fav -> fav.getName())
				.collect(Collectors.toList());
	}

	public void removeAll() {
		favorites.clear();
		save();
	}

	/**
	 * First collects offline summaries for every sobject in the old cache whose connection still
	 * exists, then clears the cache, then rebuilds it for each connected connection and adds the
	 * new favorites' summaries. This way objects that stopped being favorites and objects that
	 * became favorites both receive Entity_Updated.
	 */
	private void initConnectionFavorites() {
		Utils.runInJob("Refreshing Favorites...", monitor -> {
			List<SobjectSummary> entitiesToBeUpdated = new ArrayList<>();
			connFavsMap.forEach((connId, val) -> {
				Connection conn = ConnectionService.INSTANCE.getConnectionById(connId);
				if (conn == null) { return; }
				Map<String, ConnectionFavorite> connsMap = connFavsMap.get(connId);
				if (connsMap != null) {
					connsMap.forEach((sobjName, connFav) -> {
						SobjectSummary summary = conn.getSobjectSummaryOffline(sobjName, monitor);
						if (summary != null) { entitiesToBeUpdated.add(summary); }
					});
				}
			});

			this.connFavsMap.clear();

			ConnectionService.INSTANCE.getConnectedConnections().forEach(conn -> {
				List<ConnectionFavorite> connFavs = getConnectionFavorites(conn.getId());
				connFavs.forEach(
						fav -> entitiesToBeUpdated.add(conn.getSobjectSummaryOffline(fav.getName(), monitor)));
			});

			eventService.publish(Events.Favorites_Refreshed);
			entitiesToBeUpdated.forEach(ent -> eventService.publish(Events.Entity_Updated, ent));
		});
	}

	public List<ConnectionFavorite> getConnectionFavorites(String connId) {
		return Dtils.listOf(getConnectionFavoritesMap(connId).values());
	}

	/**
	 * On a cache miss, the map is built from the connection's sobject list (getSobjects(false)),
	 * keeping the sobjects that Favorites.isFavorite matches for this connection's name. An
	 * unknown id caches an empty map, which stays until the next rebuild clears the cache.
	 */
	public Map<String, ConnectionFavorite> getConnectionFavoritesMap(String connId) {
		Map<String, ConnectionFavorite> favs = connFavsMap.get(connId);
		if (favs == null) {
			Map<String, ConnectionFavorite> ffavs = new ConcurrentHashMap<>();
			Connection conn = ConnectionService.INSTANCE.getConnectionById(connId);
			if (conn != null) {
				conn.getSobjects(false).getSobjects().stream()
						.filter(sobj -> favorites.isFavorite(conn.getName(), FavoriteType.sobject,
								sobj.getName()))
						.forEach(sobj -> ffavs.put(sobj.getName().toLowerCase(),
								new ConnectionFavorite(FavoriteType.sobject, sobj.getName())
										.setLabel(sobj.getLabel())
										.setConnName(conn.getName())
										.setConnId(conn.getId())));
			}
			connFavsMap.put(connId, ffavs);
			favs = ffavs;
		}
		return favs;
	}

	public void setFavorites(List<Favorite> favorites) {
		this.favorites.setFavorites(favorites);
		save();
	}

	public boolean isFavoriteObject(String connId, String name) {
		// The name is lower-cased to match the cache keys; a null name throws
		// NullPointerException.
		return getConnectionFavoritesMap(connId).containsKey(name.toLowerCase());
	}
}
