/*
 * Composite that lets the user pick one SobjectSummary from a read-only combo, with a filter text
 * box beside it. Typing in the box schedules a ComboSobjectSearchJob over the full list, and its
 * matches come back into setSobjects. setSobjects narrows the list by the ObjectFilterType, keeps
 * the current selection in it, sorts by label and pushes the result to the viewer. The full list,
 * the filter type and selectedSobject are shared state that every refresh reads. Picks from the
 * combo or through setSobject update selectedSobject and call onSelect.
 */
package com.raldefen.renrotix.internal.connection.widgets;

import com.raldefen.renrotix.internal.common.ListContentProvider;
import com.raldefen.renrotix.internal.common.TextSearch;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ComboObjectPicker extends Composite {
	private Text txtFilter;
	private ObjectFilterType objectFilterType;
	/**
	 * Full unfiltered list; searches and filter-type refreshes always start from it rather than
	 * from the last search result.
	 */
	private List<SobjectSummary> sobjects;
	/**
	 * Current pick, set by the user, setSobject, the constructor or auto-select; setSobjects adds
	 * it back if a filter or search would drop it.
	 */
	private SobjectSummary selectedSobject;
	private ComboViewer comboViewer;
	private Consumer<SobjectSummary> onSelect;
	private boolean autoSelectOnSearch;
	
	public ComboObjectPicker(Composite parent, ObjectFilterType objectFilterType, List<SobjectSummary> availableSobjects, String initialSobject, 
			Consumer<SobjectSummary> onSelect) {
		super(parent, SWT.NONE);
		this.objectFilterType = objectFilterType;
		this.onSelect = onSelect;
		this.sobjects = Utils.initList(availableSobjects);
		// Case-insensitive name lookup; an unknown or null initialSobject leaves nothing selected.
		selectedSobject = getSobjectSummary(sobjects, initialSobject);

		// onSelect fires here, before the filter box and combo exist, so the callback sees the
		// initial object during construction.
		if(selectedSobject != null)
			onSelect.accept(selectedSobject);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		LabelProvider labelProvider = new LabelProvider() {
			@Override
		    public String getText(Object element) {
				if(element == null)
					return "";
				
				// Label then API name in parentheses, e.g. label "Invoice" and name "Invoice__c"
				// give "Invoice (Invoice__c)".
				return ((SobjectSummary)element).getLabel() +  " (" + ((SobjectSummary)element).getName() + ")";
			}
		};
		
		// Each text change schedules a new search job over the full list.
		txtFilter = new TextSearch(this, (val) -> {
			filterObjects(val);
		});
		txtFilter.setMessage("Filter Objects");
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 115;
		txtFilter.setLayoutData(gd_text);
		
		comboViewer = new ComboViewer(this, SWT.READ_ONLY);
		comboViewer.setContentProvider(new ListContentProvider());
		comboViewer.setLabelProvider(labelProvider);
		Combo combo = comboViewer.getCombo();
		combo.addSelectionListener(new RfeSelectionAdapter() {
			public void rfeWidgetSelected(SelectionEvent e) {
				// User picks go through setSobject so that selectedSobject and onSelect stay in
				// step with the combo.
				setSobject((SobjectSummary)comboViewer.getStructuredSelection().getFirstElement());
			}
		});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The first fill uses fromSearch=false, so auto-select does not apply until the first
		// search.
		setSobjects(sobjects, false);
	}

	private void filterObjects(String val) {
		// The job filters in the background and hands its matches back to setSobjects with
		// fromSearch=true; it receives the full list, so each search starts fresh instead of
		// narrowing the previous result.
		Utils.scheduleJob(new ComboSobjectSearchJob(sobjects, val, (objects) -> setSobjects(objects, true)));
	}
	
	@Override
	protected void checkSubclass() {
	}

	public void setObjectFilterType(ObjectFilterType type) {
		this.objectFilterType = type;
		// Re-renders from the full list with fromSearch=false, so text already typed in the filter
		// box is not reapplied until the next search.
		setSobjects(sobjects, false);
	}

	public void setAvailableSobjects(List<SobjectSummary> sobjects) {
		// Replaces the full list and re-renders it; a search job that is already scheduled still
		// holds the list it was given.
		this.sobjects = Utils.initList(sobjects);
		setSobjects(this.sobjects, false);
	}
	
	/**
	 * Builds the viewer input in a fixed order: filter by objectFilterType, optional auto-select,
	 * re-add the selection, sort, then restore the selection.
	 */
	private void setSobjects(List<SobjectSummary> sobjects, boolean fromSearch) {
		List<SobjectSummary> newInput = sobjects;
		if(objectFilterType != null) {
			List<SobjectSummary> filteredSobjs;
			Predicate<SobjectSummary> predicate = null;
			// A filter type with no case here leaves predicate null, and the list passes through
			// unfiltered; export and export_all share one rule.
			switch(objectFilterType) {
			case export:
			case export_all:
				predicate = (sobj) -> sobj.isQueryable();
				break;
				
			case insert:
				predicate = (sobj) -> sobj.isCreateable() || sobj.isCustomMetadataObject();
				break;
				
			case update:
				predicate = (sobj) -> sobj.isUpdateable() || sobj.isCustomMetadataObject();
				break;
				
			case delete:
				predicate = (sobj) -> sobj.isDeletable() || sobj.isCustomMetadataObject();
				break;

			case insert_update:
				predicate = (sobj) -> sobj.isUpdateable() || sobj.isCreateable() || sobj.isCustomMetadataObject();
				break;

			case big_objects:
				// Big objects need both flags, whereas in the cases above custom metadata objects
				// pass whatever their create, update or delete flag.
				predicate = (sobj) -> sobj.isQueryable() && sobj.isObjectTypeBigObject(); 
				break;
			}
			
			if(predicate != null && sobjects != null) {
				// Collects into a new list, so the add below does not touch the caller's list in
				// this branch.
				filteredSobjs = sobjects.stream().filter(predicate).collect(Collectors.toList());
				newInput = filteredSobjs;
			}else 
				newInput = sobjects;
		}
		
		// After a search with nothing selected and autoSelectOnSearch enabled, the first match in
		// source order (not the sorted order) becomes selectedSobject, without calling onSelect.
		if(fromSearch && autoSelectOnSearch && selectedSobject == null && !newInput.isEmpty())
			selectedSobject = newInput.get(0);
		// Puts the selection back when the filter or search dropped it, so the combo can still
		// show it; position 0 is lost once setNewInput sorts. With no filter applied, newInput is
		// the caller's own list, and this add changes it.
		if(selectedSobject != null && !newInput.contains(selectedSobject))
			newInput.add(0, selectedSobject);
		
		setNewInput(newInput);
		// The selection is set after the new input so that it refers to an element of that input.
		comboViewer.setSelection(selectedSobject == null ? new StructuredSelection() : new StructuredSelection(selectedSobject));
	}

	/**
	 * Sorts by label, ignoring case, into a new list; a null list leaves the previous input in
	 * place.
	 */
	private void setNewInput(List<SobjectSummary> sobjects) {
		if(sobjects == null)
			return;
		comboViewer.setInput(sobjects.stream()
				.sorted((o1,o2) -> o1.getLabel().compareToIgnoreCase(o2.getLabel()))
				.collect(Collectors.toList()));
	}

	private SobjectSummary getSobjectSummary(List<SobjectSummary> sobjects, String initialSobject) {
		if(sobjects == null || initialSobject == null)
			return null;
		
		// findAny on a sequential stream; if two names differ only in case, either one may be
		// returned.
		SobjectSummary initialSobj= sobjects.stream()
				.filter((sobj) -> sobj.getName().equalsIgnoreCase(initialSobject))
				.findAny()
				.orElseGet(() -> null);
		return initialSobj;
	}

	public void setSobject(String sobj) {
		// An unknown name resolves to null, which clears the selection and still calls onSelect
		// with null.
		setSobject(getSobjectSummary(sobjects, sobj));
	}
	
	public void setSobject(SobjectSummary sobj) {
		selectedSobject = sobj;
		if(onSelect != null)
			onSelect.accept(sobj);
		comboViewer.setSelection(selectedSobject == null ? new StructuredSelection() : new StructuredSelection(selectedSobject));
	}
	
	public SobjectSummary getSobject() {
		// Reads the viewer, not selectedSobject; null when nothing is selected.
		return (SobjectSummary)comboViewer.getStructuredSelection().getFirstElement();
	}

	public boolean isAutoSelectOnSearch() {
		return autoSelectOnSearch;
	}

	public ComboObjectPicker setAutoSelectOnSearch(boolean autoSelectOnSearch) {
		this.autoSelectOnSearch = autoSelectOnSearch;
		// Returns this so it can be chained after the constructor.
		return this;
	}
	
	public String getSobjectName() {
	return getSobject() == null ? null : getSobject().getName();
	}

	public void setConnection(Connection conn) {
		// Takes the object list straight from the connection and re-runs the current filter text,
		// so the combo changes only when the scheduled job finishes.
		this.sobjects = conn.getSobjects(false).getSobjects();
		filterObjects(txtFilter.getText());
	}
	
}
