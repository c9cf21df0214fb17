/*
 * Lists in a table the saved scripts that belong to one object and are available on the current
 * connection, with menu actions to create, clone, edit, delete, view, copy and run them. The table
 * is filled from SavedScriptsService at construction and refilled on every Scripts_Updated event,
 * so changes made through the service show without a manual refresh. Opening rows edits the first
 * selected script.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ObjectEditorSavedScriptsWidget extends RfeFillingComposite {

	/**
	 * Holds the event subscriptions so they can all be dropped together on disposal.
	 */
	private EventSubscriptions subs = new EventSubscriptions();

	private String sobject;
	private Datatable<SavedScript> datatableSavedScripts;
	private Connection conn;

	public ObjectEditorSavedScriptsWidget(Composite parent, Connection conn, String sobject) {
		super(parent, SWT.NONE);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());
		
		this.conn = conn;
		this.sobject = sobject;
		
		DatatableOptions<SavedScript> options = new DatatableOptions<>();
		// Every instance of this widget shares one table id, the class's canonical name.
		options.setTableId(this.getClass().getCanonicalName());
		
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::handleSelection);
		
		// The Name column also shows an image that ImageProvider picks for the script.
		options.addTextColumn("Name", 275, value -> value.getName(), 
				value -> ImageProvider.getViewerImage(value));
		options.addTextColumn("Type", 100, value -> value.getType());
		options.addTextColumn("Query", 700, value -> value.getText());
		
		datatableSavedScripts = new Datatable<>(this, options);

		
		// This subscription is released when the widget is disposed. Otherwise a disposed widget would keep
		// receiving events.
		subs.subscribe(Events.Scripts_Updated, this::handleScriptsChange);
		
		setInput();
	}

	private void handleSelection(List<SavedScript> items) {
		// Only the first of several opened scripts is edited; an empty list does nothing.
		if (!items.isEmpty()) {
			SavedScriptsService.INSTANCE.edit(items.get(0));
		}
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}
	
	
	private void handleScriptsChange(Event event) {
		// SWT widgets may only be changed on the UI thread, so the refill goes through
		// Utils.syncExec.
		Utils.syncExec(this::setInput);
	}

	@Override
	protected void checkSubclass() {
		
	}

	private void setInput() {
		// Sorted by name ignoring case, so "alpha" comes before "Beta".
		datatableSavedScripts.setInput(SavedScriptsService.INSTANCE.getSavedScripts().stream()
				.filter(this::isScriptItemApplicable)
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()))
				.collect(Collectors.toList()));
	}

	private boolean isScriptItemApplicable(SavedScript item) {
		// An empty connection list makes the script apply to every connection; otherwise the
		// connection name must be in it, compared in lower case, so a list of "Prod" matches a
		// connection named "PROD".
		if (!item.getConnections().isEmpty()) {
			if (!Utils.toLowerCase(item.getConnections()).contains(conn.getName().toLowerCase())) {
				return false;
			}
		}
		
		// The object name must match as well, ignoring case, whatever the connection list says.
		if (!sobject.equalsIgnoreCase(item.getSobject())) {
			return false;
		}
		
		return true;
	}
	

	private void addMenuItems(RfeMenuManager mgr) {
		SavedScriptsService scriptsService = SavedScriptsService.INSTANCE;
		// New is offered even when nothing is selected.
		mgr.add(Utils.newAction("New", () -> scriptsService.addNew(conn, null)));
		SavedScript selection = datatableSavedScripts.getSelection();
		List<SavedScript> selections = datatableSavedScripts.getSelections();

		// The per-script actions need a selection; Clone, Edit, Delete, View and Copy act on the
		// single selection, while Execute loops over all selections.
		if (selection != null) {
			mgr.add(Utils.newAction("Clone", () -> scriptsService.duplicate(selection)));
			mgr.add(Utils.newAction("Edit", () -> scriptsService.edit(selection)));
			mgr.add(Utils.newAction("Delete", () -> scriptsService.remove(selection.getId())));
			
			mgr.add(new Separator());
			mgr.add(Utils.newAction("View Query", () -> Utils.showInfo("Saved Script Query - " + selection.getName(), selection.getText())));
			mgr.add(Utils.newAction("Copy Query", () -> Utils.copyToClipboard(selection.getText())));
			
			mgr.add(new Separator());
			mgr.add(Utils.newAction("Execute", () -> {
				for (SavedScript sel : selections) {
					// Each script runs under its name followed by " (Saved script)".
					ExecutionUtils.executeScript(sel.getName() + " (Saved script)", conn, sel.getText());
				}
			}));
			
		}

	}


}
