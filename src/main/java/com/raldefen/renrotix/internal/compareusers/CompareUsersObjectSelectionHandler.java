/*
 * Lets the user pick which sObjects to compare for a set of selected users. Callers set users and
 * current selection fluently, then call selectObjects, which loads the available objects when
 * needed and opens a multi-select picker. The available list is merged from the connection of each
 * selected user and is rebuilt whenever the users change. Problems go to errorConsumer and a
 * confirmed selection goes to objectsConsumer.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerDialog2;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class CompareUsersObjectSelectionHandler {
	private List<SobjectSummary> availableSobjects = new ArrayList<>();
	private List<SobjectSummary> selectedSobjects = new ArrayList<>();
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private Consumer<String> errorConsumer;
	private Consumer<List<SobjectSummary>> objectsConsumer;
	
	public CompareUsersObjectSelectionHandler(Consumer<List<SobjectSummary>> objectsConsumer, 
			Consumer<String> errorConsumer) {
		this.objectsConsumer = objectsConsumer;
		this.errorConsumer = errorConsumer;
	}
	
	public CompareUsersObjectSelectionHandler setSelectedUsers(List<UserRecord> selectedUsers) {
		this.selectedUsers = selectedUsers;
		// Marks the available objects as stale so the next selectObjects reloads them for the new
		// users.
		this.availableSobjects = null;
		return this;
	}

	public CompareUsersObjectSelectionHandler setSelectedSobjects(List<SobjectSummary> selectedSobjects) {
		this.selectedSobjects = selectedSobjects;
		return this;
	}

	public void selectObjects() {
		if(selectedUsers.isEmpty()) {
			errorConsumer.accept("Please select one more Users before selecting Objects");
			return;			
		}
		
		if(availableSobjects == null) {
			// Load the objects first, then show the picker
			Utils.runInProgressDialog("Refreshing Objects...", IProgressMonitor.UNKNOWN, 
					monitor -> refreshObjectsList(monitor));
			// refreshObjectsList has assigned the list by now, so this second call takes the else
			// branch and shows the picker.
			selectObjects();
		} else {
			if(availableSobjects.isEmpty()) {
				errorConsumer.accept("There are no objects which supports Security Pemissions");
				return;							
			}
			ObjectPickerOptions2 options = new ObjectPickerOptions2();
			options.setAvailableObjects(availableSobjects);
			options.setSelectedObjects(selectedSobjects);
			options.setMulti(true);
			options.setEmptyOk(true);
			options.setTitle("Select Objects to Compare User's Permissions");
			options.setShowConnectionPicker(false);
			ObjectPickerDialog2 dialog = new ObjectPickerDialog2(Utils.getMainShell(), null, options);					
			if(!Utils.isOk(dialog.open())) {
				return;
			}
			// Kept so the next picker opens with these objects preselected.
			selectedSobjects = dialog.getSelections();
			objectsConsumer.accept(selectedSobjects);
		}		
	}
	
	/**
	 * Objects are merged by name, and the first user whose connection offers a name supplies its
	 * entry. The result is sorted by UI label, ignoring case.
	 */
	private void refreshObjectsList(IProgressMonitor monitor) {
		Map<String, SobjectSummary> sobjectsMap = new StringMap();
		for(UserRecord user : selectedUsers) {
			for(SobjectSummary sobj : user.getConnection().getProsetSecurityHandler()
					.getObjectHandler().getAvailableObjects()) {
				if(!sobjectsMap.containsKey(sobj.getName())) {
					sobjectsMap.put(sobj.getName(), sobj);
				}
			}
		}
		availableSobjects = sobjectsMap.values().stream().sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel())).collect(Collectors.toList());		
	}	
}
