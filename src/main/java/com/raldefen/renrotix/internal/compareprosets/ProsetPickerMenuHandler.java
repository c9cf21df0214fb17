/*
 * Fills a menu for choosing profiles/permsets. It offers a selection dialog, one entry per
 * remembered selection from ProsetPickerService, and a history clear. Choosing from the dialog or
 * from history records the choice in the service history, stores it as the current selection and
 * pushes it to the registered selection consumer. A static helper separately offers a multi-select
 * dialog of copy targets.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.compareprosets.model.ProsetPickerEntry;
import com.raldefen.renrotix.internal.compareprosets.model.ProsetPickerSelection;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ProsetPickerMenuHandler implements Consumer<RfeMenuManager>{
	
	/**
	 * This is the current selection: it is passed to the dialog as the preselection and handed to
	 * selectionConsumer on every change.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();
	private Consumer<List<Proset>> selectionConsumer;
	private ProsetPickerService service = ProsetPickerService.instance;
	private Connection conn;
	private boolean objectDetailsMode;

	public ProsetPickerMenuHandler(Connection conn, boolean objectDetailsMode) {
		this.conn = conn;
		this.objectDetailsMode = objectDetailsMode;
	}

	@Override
	public void accept(RfeMenuManager mgr) {
		// The dialog entry is always added first, even when there is no history.
		mgr.add("Open Selection Dialog", () -> openSelectDialog());
		
		List<ProsetPickerSelection> sels = service.getHistory();
		// With empty history the menu holds only the dialog entry, with no separators and no clear
		// action.
		if(sels.isEmpty()) {		
			return;
		}
		
		mgr.separator();
		
		for (ProsetPickerSelection sel : sels) {
			String label = getProsetSelectionLabel(sel);
			// Selections whose label comes out blank get no menu item.
			if(Dtils.isNotBlank(label)) {
				mgr.add(label, () -> select(sel));
			}
		}	
		
		mgr.separator();
		mgr.add("Clear History", this::clearHistory);
	}
	
	private void clearHistory() {
		if(!Utils.openQuestion("Clear Profiles/Permsets History?", "Are you sure you want to clear Profiles/Permsets selection history?")) {
			return;
		}
		service.clearHistory();
	}

	private void select(ProsetPickerSelection sel) {
		// Resolves each remembered entry by connection id and proset type/name. Entries whose
		// connection no longer exists map to null and are removed by the nonNull filter, so the
		// result can be shorter than the entry list.
		List<Proset> prosets = sel.getEntries()
		.stream().map(entry -> {
			// This local conn shadows the field, because each entry may belong to a different
			// connection.
			Connection conn = ConnectionService.INSTANCE.getConnectionById(entry.getConnectionId());
			if(conn != null) {
				return conn.getProsetHandler().getProsetByName(entry.getType(), entry.getProsetName());
			}
			return null;
		})
		.filter(Objects::nonNull)
		.collect(Collectors.toList());
		
		//insert this selection to pick again
		service.addSelections(sel.getEntries());
		// The resolved list, not the raw entries, becomes the current selection and is pushed to
		// the consumer.
		setProsets(prosets);
	}

	private String getProsetSelectionLabel(ProsetPickerSelection sel) {
		// Caps the label at three names. For example, 5 entries give "A (c1), B (c1), C (c2) and 2
		// others".
		int maxObjsLabels = 3;
		List<ProsetPickerEntry> entries = sel.getEntries();
		if(entries.size() > maxObjsLabels) {
			return Utils.splitList(entries, maxObjsLabels).get(0).stream()
			.map(s -> getDisplayLabel(s)).collect(Collectors.joining(", ")) + " and " + (entries.size()-maxObjsLabels) + " others";
		} else {
			// The blank-name filter applies only in this short branch, so up to three entries with
			// blank names can yield an empty label.
			return entries.stream().filter(it -> Dtils.isNotBlank(it.getProsetName())).map(s -> getDisplayLabel(s)).collect(Collectors.joining(", "));
		}
	}
	
	private String getDisplayLabel(ProsetPickerEntry entry) {
		// The format is "name (connection name)", which lets prosets with the same name on
		// different connections be told apart.
		return entry.getProsetName() + " (" + ConnectionService.INSTANCE.getConnectionNameById(entry.getConnectionId()) + ")";
	}
	
	public void openSelectDialog() {
		GlobalProsetPickerDialog dialog = new GlobalProsetPickerDialog(Utils.getMainShell(), selectedProsets);
		
		// A cancelled dialog leaves both the history and the current selection unchanged.
		if(!Utils.isOk(dialog.open())) {
			return;
		}
		
		// The dialog result is recorded in history before it is applied as the selection.
		service.addSelections(toHistoryEntries(dialog.getSelection()));
		
		setProsets(dialog.getSelection());				
	}

	private List<ProsetPickerEntry> toHistoryEntries(List<Proset> sels) {
		// History keeps only connection id, type and name, which is the data select() needs to
		// look the proset up again.
		return sels.stream().map(s -> new ProsetPickerEntry(s.getConnectionId(), s.getType(), s.getName())).collect(Collectors.toList());
	}
	
	private void setProsets(List<Proset> prosets) {
		selectedProsets = Utils.initList(prosets);
		updateSelection();
	}

	/**
	 * Besides storing the list, this notifies the consumer through setProsets and returns this so
	 * calls can be chained.
	 */
	public ProsetPickerMenuHandler setSelectedProsets(List<Proset> selectedProsets) {
		this.selectedProsets = selectedProsets;
		setProsets(selectedProsets);
		return this;
	}

	public List<Proset> getSelectedProsets() {
		return selectedProsets;
	}
	
	/**
	 * Registering a consumer immediately pushes the current selection to it.
	 */
	public void setSelectionConsumer(Consumer<List<Proset>> selectionConsumer) {
		this.selectionConsumer = selectionConsumer;		
		updateSelection();
	}

	private void updateSelection() {
		if(selectionConsumer != null) {
			selectionConsumer.accept(selectedProsets);
		}	
	}

	public static List<Proset> getProsetsToCopy(Proset from, List<Proset> prosets) {
		// Builds the copy-target list: it removes the source proset by id, then sorts by UI label.
		List<Proset> toShow = prosets.stream()
			.filter(pro -> !pro.getId().equals(from.getId()))
			.sorted(TypeUtils.compare(Proset::getUILabel))
			.collect(Collectors.toList());
		
		ListSelectionOptions<Proset> options = new ListSelectionOptions<>();
		options.setAvailableItems(toShow);
		// Items show as "label - type - connection" because prosets from several connections
		// appear together.
		options.setLabelProvider(e -> e.getLabel() + " - " + e.getType().getLabel() + " - " + e.getConnection().getName());
		options.setImageProvider(e -> ImageProvider.getImage(e));
		options.setMulti(true);
		
		ListSelectionDialog2<Proset> dialog = new ListSelectionDialog2<>(Utils.getMainShell(),"Select Profiles/Permsets to copy Access", "Select one or more Profiles/Permsets to copy the selected Access to", options);
		
		if(!Utils.isOk(dialog.open())) {
			// Cancel returns a new empty list rather than null.
			return new ArrayList<>();
		}
		
		return dialog.getSelection();
	}
}
