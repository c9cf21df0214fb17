/*
 * Supplies the "Select Users" toolbar menu and keeps the current user selection for the compare
 * view. As a Consumer<RfeMenuManager> it adds an entry that opens GlobalUserPickerDialog, one
 * entry per past selection held by UsersPickerService, and a clear-history entry. Picking from the
 * dialog or the history goes through setUsers, which stores the list and passes it to the
 * registered selectionConsumer. Both of those picks are also recorded through
 * service.addSelections. The static getProsetsToCopy is a separate profile/permset picker that
 * uses none of this state.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.compareusers.model.UserPickerEntry;
import com.raldefen.renrotix.internal.compareusers.model.UserPickerSelection;
import com.raldefen.renrotix.internal.compareusersold.UsersPickerService;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class UsersPickerMenuHandler implements Consumer<RfeMenuManager> {
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private Consumer<List<UserRecord>> selectionConsumer;

	private UsersPickerService service = UsersPickerService.instance;

	@Override
	public void accept(RfeMenuManager mgr) {
		mgr.add("Open Selection Dialog", () -> openSelectDialog());

		List<UserPickerSelection> sels = service.getHistory();
		if (sels.isEmpty()) {
			return;
		}

		mgr.separator();

		for (UserPickerSelection sel : sels) {
			mgr.add(getUserSelectionLabel(sel), () -> select(sel));
		}

		mgr.separator();

		mgr.add("Clear History", this::clearHistory);
	}

	private void clearHistory() {
		if (!Utils.openQuestion("Clear History?", "Are you sure you want to clear User selection history?")) {
			return;
		}

		service.clearHistory();
	}

	/**
	 * Rebuilds users from each stored connection id and username. Entries whose connection is
	 * gone, or whose lookup returns null, are dropped, so the result can hold fewer users than the
	 * entry. The full entry list is still recorded again as history.
	 */
	private void select(UserPickerSelection sel) {
		List<UserRecord> users = sel.getEntries().stream().map(entry -> {
			Connection conn = ConnectionService.INSTANCE.getConnectionById(entry.getConnectionId());
			if (conn != null) {
				return conn.getUsersHandler().getUserByUsername(entry.getUsername());
			}
			return null;
		}).filter(Objects::nonNull).collect(Collectors.toList());

		service.addSelections(sel.getEntries());
		setUsers(users);
	}

	private String getUserSelectionLabel(UserPickerSelection sel) {
		// Example: five entries give the first three labels from splitList's first group, then "
		// and 2 others", as in "A (c1), B (c1), C (c2) and 2 others".
		int maxObjsLabels = 3;
		List<UserPickerEntry> entries = sel.getEntries();
		if (entries.size() > maxObjsLabels) {
			return Utils.splitList(entries, maxObjsLabels).get(0).stream().map(s -> getDisplayLabel(s))
					.collect(Collectors.joining(", ")) + " and " + (entries.size() - maxObjsLabels) + " others";
		}
		return entries.stream().map(s -> getDisplayLabel(s)).collect(Collectors.joining(", "));
	}

	private String getDisplayLabel(UserPickerEntry entry) {
		return entry.getName() + " (" + ConnectionService.INSTANCE.getConnectionNameById(entry.getConnectionId())
				+ ")";
	}

	public void openSelectDialog() {
		// A null connection with singleConn false makes the dialog show its connection combo. The
		// current selection pre-fills the right pane.
		GlobalUserPickerDialog dialog = new GlobalUserPickerDialog(Utils.getMainShell(), null, false, selectedUsers);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		service.addSelections(toHistoryEntries(dialog.getSelection()));
		setUsers(dialog.getSelection());
	}

	private List<UserPickerEntry> toHistoryEntries(List<UserRecord> sels) {
		// History keeps only the connection id, name and username; select later resolves users
		// again from the id and username.
		return sels.stream().map(s -> new UserPickerEntry(s.getConnection().getId(), s.getName(), s.getUsername()))
				.collect(Collectors.toList());
	}

	private void setUsers(List<UserRecord> users) {
		selectedUsers = Utils.initList(users);
		updateSelection();
	}

	/**
	 * Goes through setUsers, so the consumer, if set, gets the list at once; returns this for
	 * chaining.
	 */
	public UsersPickerMenuHandler setSelectedUsers(List<UserRecord> selectedUsers) {
		this.selectedUsers = selectedUsers;
		setUsers(selectedUsers);
		return this;
	}

	public List<UserRecord> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectionConsumer(Consumer<List<UserRecord>> selectionConsumer) {
		this.selectionConsumer = selectionConsumer;
		// The new consumer receives the current selection immediately, not just on the next
		// change.
		updateSelection();
	}

	private void updateSelection() {
		if (selectionConsumer != null) {
			selectionConsumer.accept(selectedUsers);
		}
	}

	public static List<Proset> getProsetsToCopy(Proset from, List<Proset> prosets) {
		// Leaves out the source item by id and sorts the rest by UI label. Cancel returns an empty
		// list rather than null.
		List<Proset> toShow = prosets.stream().filter(pro -> !pro.getId().equals(from.getId()))
				.sorted(TypeUtils.compare(Proset::getUILabel)).collect(Collectors.toList());

		ListSelectionOptions<Proset> options = new ListSelectionOptions<>();
		options.setAvailableItems(toShow);
		options.setLabelProvider(e -> e.getLabel() + " - " + e.getType().getLabel() + " - "
				+ e.getConnection().getName());
		options.setImageProvider(e -> ImageProvider.getImage(e));
		options.setMulti(true);

		ListSelectionDialog2<Proset> dialog = new ListSelectionDialog2<>(Utils.getMainShell(),
				"Select Profiles/Permsets to copy Access", "Select one or more Profiles/Permsets to copy the selected Access to", options);
		if (!Utils.isOk(dialog.open())) {
			return new ArrayList<>();
		}

		return dialog.getSelection();
	}

}
