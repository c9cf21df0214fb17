/*
 * Process-wide store for user-defined groups across all connections, held in one ProsetGroups
 * object and persisted to a workspace file. The constructor loads the file, falls back to an empty
 * set when the read yields null, drops groups whose connection no longer exists, sorts by name,
 * and subscribes to connection removal. Lookups filter by connection id. add and connection
 * cleanup save right away, while removing a list only changes memory until save or preShutdown
 * runs. getStandardProsetGroups builds fixed built-in groups on each call and never touches the
 * stored set.
 */
package com.raldefen.renrotix.internal.prosetgroups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroupType;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroups;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ProsetService {

	/**
	 * Created when the class initializes; the constructor reads through WorkspaceManager.INSTANCE
	 * and ConnectionService.INSTANCE, so both must be usable by then.
	 */
	public static final ProsetService INSTANCE = new ProsetService();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

	private ProsetGroups groups;

	private EventSubscriptions subs = new EventSubscriptions();

	public ProsetService() {
		this.groups = workspace.readObjectIgnoreErrors(workspace.getProsetGroupsFile(),
				ProsetGroups.class);
		// A null read result becomes an empty collection, so no later method needs a null check on
		// groups.
		if (groups == null)
			groups = new ProsetGroups();
		removeInvalidItems();
		sortItems();
		subs.subscribe(Events.Connection_Removed, this::handleConnectionRemoved);
	}

	private void removeInvalidItems() {
		// Keeps only groups whose connection id still resolves to a known connection, and installs
		// the filtered list as a new list.
		groups.setItems(groups.getItems().stream()
				.filter(item -> ConnectionService.INSTANCE
						.getConnectionById(item.getConnectionId()) != null)
				.collect(Collectors.toList()));
	}

	private void handleConnectionRemoved(Event event) {
		// The event data is expected to be the removed Connection; a null payload is ignored.
		Connection conn = (Connection) event.getData();
		if (conn == null)
			return;
		removeAllConnectionId(conn.getId());
	}

	private void sortItems() {
		// Case-insensitive name order, so "alpha" sorts before "Beta".
		Comparator<ProsetGroup> comp = (o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(),
				o2.getName());
		groups.getItems().sort(comp);
	}

	public void save() {
		workspace.saveObject(workspace.getProsetGroupsFile(), groups);
	}

	public void preShutdown() {
		save();
	}

	private void remove(ProsetGroup group) {
		if (group == null)
			return;
		groups.remove(group);
	}

	/**
	 * Builds a new list on each call and sorts it by name, so callers get name order whatever the
	 * stored order is; "ABC" matches connection id "abc".
	 */
	public List<ProsetGroup> getProsetGroups(String connId) {
		return groups.getItems().stream()
				.filter(fav -> fav.getConnectionId().equalsIgnoreCase(connId))
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()))
				.collect(Collectors.toList());
	}

	public List<ProsetGroup> getStandardProsetGroups() {
		// Fresh instances on every call, each holding only a type and a label and no connection
		// id; they are not added to the stored set.
		return Dtils.listOf(
				new ProsetGroup(ProsetGroupType.all, "All Profiles/Permsets"),
				new ProsetGroup(ProsetGroupType.all_profiles, "All Profiles"),
				new ProsetGroup(ProsetGroupType.all_permsets, "All Permsets"),
				new ProsetGroup(ProsetGroupType.all_standard, "All Standard"),
				new ProsetGroup(ProsetGroupType.all_standard_profiles, "All Standard Profiles"),
				new ProsetGroup(ProsetGroupType.all_standard_permsets, "All Standard Permsets"),
				new ProsetGroup(ProsetGroupType.all_custom, "All Custom"),
				new ProsetGroup(ProsetGroupType.all_custom_profiles, "All Custom Profiles"),
				new ProsetGroup(ProsetGroupType.all_custom_permsets, "All Custom Permsets"),

				new ProsetGroup(ProsetGroupType.all_admins, "All Admin Profiles/Permsets"),
				new ProsetGroup(ProsetGroupType.all_sales, "All Sales Profiles/Permsets"),
				new ProsetGroup(ProsetGroupType.all_service, "All Service Profiles/Permsets"),
				new ProsetGroup(ProsetGroupType.all_readonly, "All Readonly Profiles/Permsets"),

				new ProsetGroup(ProsetGroupType.all_salesforce_licensed, "All Salesforce Licesned"),
				new ProsetGroup(ProsetGroupType.all_partner_licensed, "All Partner Licesned"),
				new ProsetGroup(ProsetGroupType.all_community_licensed, "All Community Licesned")

		);
	}

	public void removeAllConnectionId(String connectionId) {
		// Matches are collected first and removed afterwards, so the list is not changed while it
		// is being streamed; null entries and entries without a connection id are removed too.
		List<ProsetGroup> toRemove = groups.getItems().stream()
				.filter(fav -> fav == null || fav.getConnectionId() == null
						|| fav.getConnectionId().equalsIgnoreCase(connectionId))
				.collect(Collectors.toList());
		toRemove.forEach(fav -> remove(fav));
		save();
	}

	public void remove(List<ProsetGroup> groups) {
		// The parameter shadows the field; each element goes through the private remove, which
		// skips nulls, and nothing is saved here.
		groups.forEach(group -> remove(group));
	}

	public void add(ProsetGroup group) {
		// Saves straight away; the stored list is not re-sorted, since getProsetGroups sorts on
		// read.
		groups.add(group);
		save();
	}

}
