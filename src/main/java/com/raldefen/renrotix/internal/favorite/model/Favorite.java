/*
 * Holds one favorite: a type, a list of names that also reads and writes as one CSV string, and a
 * list of connection names it is limited to. getDedupeKey joins type, connections and names with
 * "#" so equal favorites share a key. getMatcher builds a lowercase wildcard matcher from the
 * names on first use, and setNames discards it so it is rebuilt.
 */
package com.raldefen.renrotix.internal.favorite.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Favorite {
	/**
	 * Each new instance gets a fresh random id unless setId replaces it.
	 */
	private String id = Utils.randomUuid();
	private FavoriteType type;
	private List<String> names = new ArrayList<>();
	private List<String> connections = new ArrayList<>();

	/**
	 * transient keeps the matcher out of Java serialization; getMatcher rebuilds it on demand.
	 */
	private transient WildcardMatcher matcher;

	public Favorite() {}

	public Favorite(FavoriteType type, String name) {
		this(type, Dtils.listOf(name));
	}

	public Favorite(FavoriteType type, List<String> names) {
		this.type = type;
		this.names = Utils.initList(names);
	}

	public String getId() {
		return id;
	}

	public Favorite setId(String id) {
		this.id = id;
		return this;
	}

	public FavoriteType getType() {
		return type;
	}

	public Favorite setType(FavoriteType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return Dtils.toCsv(names);
	}

	/**
	 * The CSV is split into the names list, so this goes through setNames and also clears the
	 * matcher.
	 */
	public Favorite setName(String name) {
		this.setNames(Dtils.fromCsv(name));
		return this;
	}

	public List<String> getNames() {
		return names;
	}

	public Favorite setNames(List<String> names) {
		this.names = Utils.initList(names);
		// Without this reset, getMatcher would keep matching the old names.
		this.matcher = null;
		return this;
	}

	public String getDedupeKey() {
		return type + "#" + Dtils.toCsv(connections) + "#" + Dtils.toCsv(names);
	}

	public WildcardMatcher getMatcher() {
		if (matcher == null) {
			matcher = new WildcardMatcher(Dtils.toCsv(names).toLowerCase());
		}
		return matcher;
	}

	public List<String> getConnections() {
		return connections;
	}

	public Favorite setConnections(List<String> connections) {
		this.connections = connections;
		return this;
	}

	public void addConnection(String name) {
		connections.add(name);
		// The list is replaced by the deduped result, so the same connection name is never stored
		// twice.
		connections = Dtils.dedupe(connections);
	}

	public void removeConnection(String name) {
		connections.remove(name);
	}

}
