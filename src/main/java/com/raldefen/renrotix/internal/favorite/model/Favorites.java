/*
 * Keeps the list of favorites and checks whether a named item of a given type is a favorite for a
 * connection. cleanup drops entries with no type or a blank name, merges entries with the same
 * dedupe key, and sorts by name. remove drops matching favorites, or trims one name out of a
 * favorite that has several names.
 */
package com.raldefen.renrotix.internal.favorite.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Favorites implements JsonSerializable {

	private List<Favorite> favorites = new ArrayList<>();

	public Favorites() {}

	public List<Favorite> getFavorites() {
		return favorites;
	}

	public Favorites setFavorites(List<Favorite> items) {
		this.favorites = Utils.initList(items);
		return this;
	}

	public void clear() {
		favorites.clear();
	}

	public void add(Favorite fav) {
		favorites.add(fav);
	}

	public void cleanup() {
		// Entries with a null type or a blank name are filtered out before keying, and entries
		// that share a dedupe key fall into a single map entry.
		Map<String, Favorite> favsMap = Dtils.toStringMap(Dtils.filter(favorites, f -> f.getType() != null && Dtils.isNotBlank(f.getName())),
				f -> f.getDedupeKey());
		favorites.clear();
		favorites.addAll(favsMap.values());
		// Rebuilding from map values loses the previous order, so the list is sorted by name
		// again.
		favorites.sort(TypeUtils.compare(v -> v.getName()));
	}

	public boolean isFavorite(String connName, FavoriteType type, String name) {
		try {
			return favorites.stream().filter(f -> isMatches(f, connName, type, name, false)).findFirst().isPresent();
		} catch (ConcurrentModificationException e) {
			// the list was modified while being read, so retry
			return isFavorite(connName, type, name);
		}
	}

	private boolean isMatches(Favorite fav, String connName, FavoriteType type, String name, boolean fullNameMatch) {
		if (fav == null) return false;
		if (fav.getType() != type) return false;
		// A favorite with connections applies only to those connections, compared ignoring case.
		// An empty connection list or a blank connName skips this check.
		if (Dtils.isNotBlank(fav.getConnections()) && Dtils.isNotBlank(connName)
				&& !Dtils.containsIgnoreCase(fav.getConnections(), connName)) return false;

		// An exact match on the whole CSV name, ignoring case, wins before either per-name check.
		if (fav.getName().equalsIgnoreCase(name)) return true;

		// match one of the comma separated names exactly instead of using wildcards
		if (fullNameMatch) return Dtils.containsIgnoreCase(Dtils.fromCsv(fav.getName()), name);
		// Otherwise the lowercased names CSV works as a wildcard pattern against the given name.
		return fav.getMatcher().matches(name);
	}

	public void remove(Connection conn, Favorite fav) {
		// Builds a new list instead of editing the old one. A null connection passes a null name,
		// so the connection check is skipped.
		this.favorites = favorites.stream().filter(f -> {
			boolean matches = isMatches(f, conn == null ? null : conn.getName(), fav.getType(), fav.getName(), true);

			// Example: favorite "Account,Contact" while removing "Contact" matches through the
			// per-name check, has a comma and differs as a whole, so it stays in the list as
			// "Account". A favorite named just "Contact" is dropped.
			if (matches && f.getName().contains(",") && !f.getName().equalsIgnoreCase(fav.getName())) {
				f.setName(Dtils.toCsv(Dtils.fromCsv(f.getName()).stream().filter(name -> !name.equalsIgnoreCase(fav.getName())).collect(Collectors.toList())));
				return true;
			}

			return !matches;
		}).collect(Collectors.toList());
	}

}
