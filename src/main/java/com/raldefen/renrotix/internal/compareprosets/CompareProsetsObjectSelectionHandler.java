/*
 * Lets the user choose which objects to compare for the currently selected profiles/permission
 * sets. The owning widget first passes the prosets and the objects already chosen through the
 * chainable setters, then calls selectObjects. That call builds the list of available objects when
 * needed, opens a multi-select object picker, and hands the confirmed choice to the objects
 * consumer. Problems are reported as text to the error consumer. Passing new prosets clears the
 * cached object list, so the next selectObjects call rebuilds it from those prosets' connections.
 */
package com.raldefen.renrotix.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerDialog2;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class CompareProsetsObjectSelectionHandler {

	/**
	 * Cache of objects offered in the picker; null means stale, and selectObjects then rebuilds it
	 * through refreshObjectsList.
	 */
	private List<SobjectSummary> availableSobjects = new ArrayList<>();
	private List<SobjectSummary> selectedSobjects = new ArrayList<>();
	private List<Proset> selectedProsets = new ArrayList<>();
	private Consumer<String> errorConsumer;
	private Consumer<List<SobjectSummary>> objectsConsumer;

	public CompareProsetsObjectSelectionHandler(Consumer<List<SobjectSummary>> objectsConsumer,
			Consumer<String> errorConsumer) {
		this.objectsConsumer = objectsConsumer;
		this.errorConsumer = errorConsumer;
	}

	public CompareProsetsObjectSelectionHandler setSelectedProsets(List<Proset> selectedProsets) {
		this.selectedProsets = selectedProsets;
		// New prosets can come from other connections, so the cached object list is dropped here
		// rather than reused.
		availableSobjects = null;
		return this;
	}

	public CompareProsetsObjectSelectionHandler setSelectedSobjects(List<SobjectSummary> selectedSobjects) {
		this.selectedSobjects = selectedSobjects;
		return this;
	}

	public void selectObjects() {
		if (selectedProsets.isEmpty()) {
			errorConsumer.accept("Please select one more Profiles/Permsets before selecting Objects");
			return;
		}

		if (availableSobjects == null) {
			// refreshObjectsList always ends by assigning a list, so the repeated call below moves
			// past this null check to the empty check or the picker.
			Utils.runInProgressDialog("Refreshing Objects...", IProgressMonitor.UNKNOWN, monitor -> refreshObjectsList(monitor));
			selectObjects();
			return;
		}

		if (availableSobjects.isEmpty()) {
			errorConsumer.accept(
					"There are no Objects whose Fields permissions can be managed. Please select Profile/Permset from other connections.");
			return;
		}

		ObjectPickerOptions2 options = new ObjectPickerOptions2();
		options.setAvailableObjects(availableSobjects);
		options.setSelectedObjects(selectedSobjects);
		options.setMulti(true);
		options.setEmptyOk(true);
		options.setTitle("Select Objects to manage Security permissions");
		options.setShowConnectionPicker(false);
		
		ObjectPickerDialog2 dialog = new ObjectPickerDialog2(Utils.getMainShell(), null, options);
		// On cancel, neither the stored selection nor the consumer is touched, so the owner keeps
		// its previous objects.
		if (!Utils.isOk(dialog.open()))
			return;

		// The confirmed choice is kept, so the next picker opens with these objects preselected.
		selectedSobjects = dialog.getSelections();
		objectsConsumer.accept(selectedSobjects);
	}

	private void refreshObjectsList(IProgressMonitor monitor) {
		// Objects are merged by name across all selected prosets, and the first proset that offers
		// a name wins; two prosets on different connections that both expose Account give a single
		// Account entry, taken from the earlier proset.
		Map<String, SobjectSummary> sobjectsMap = new StringMap();
		for (Proset proset : selectedProsets) {
			for (SobjectSummary sobj : proset.getConnection().getProsetSecurityHandler().getObjectHandler()
					.getAvailableObjects()) {
				if (!sobjectsMap.containsKey(sobj.getName())) {
					sobjectsMap.put(sobj.getName(), sobj);
				}
			}
		}
		// Sorted by display label, ignoring case, so the picker order does not depend on
		// connection or proset order.
		availableSobjects = sobjectsMap.values().stream()
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel()))
				.collect(Collectors.toList());
	}
}
