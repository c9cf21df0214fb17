/*
 * Carries the settings for ObjectPickerDialog2 and for the toolbar object selection menu. It has
 * the same title, message, filter, double click and limit settings as ObjectPickerOptions, plus a
 * list of available objects and a flag for showing a connection picker. Title and message fall
 * back to defaults chosen by multi, and every setter returns the instance for chaining.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Options for {@link ObjectPickerDialog2}
 */
public class ObjectPickerOptions2 {
	
	private String title;
	private String message;
	/**
	 * Starts empty, like selectedObjects; neither list is null unless a caller sets it so.
	 */
	private List<SobjectSummary> availableObjects=new ArrayList<>();
	private List<SobjectSummary> selectedObjects=new ArrayList<>();
	
	private Predicate<SobjectSummary> objectsFilterer;
	private boolean multi;
	private Runnable doubleClickListener;
	/**
	 * False by default, so ObjectPickerDialog2 refuses OK with nothing selected.
	 */
	private boolean emptyOk;
	/**
	 * Zero by default; ObjectPickerDialog2 applies the cap only when this is greater than zero.
	 */
	private int maxSelection;
	/**
	 * False until setShowConnectionPicker is called.
	 */
	private boolean showConnectionPicker;

	
	public List<SobjectSummary> getSelectedObjects() {
		return selectedObjects;
	}

	public ObjectPickerOptions2 setSelectedObjects(List<SobjectSummary> selectedObjects) {
		this.selectedObjects = selectedObjects;
		return this;
	}

	public Predicate<SobjectSummary> getObjectsFilterer() {
		return objectsFilterer;
	}

	public ObjectPickerOptions2 setObjectsFilterer(Predicate<SobjectSummary> objectsFilterer) {
		this.objectsFilterer = objectsFilterer;
		return this;
	}

	public boolean isMulti() {
		return multi;
	}

	public ObjectPickerOptions2 setMulti(boolean multi) {
		this.multi = multi;
		return this;
	}

	public String getTitle() {
		// The stored title goes to Dtils.firstNotBlank first, then a default that reads "Select
		// Objects" when multi is set and "Select Object" otherwise.
		return Dtils.firstNotBlank(new String[] { title, multi ? "Select Objects" : "Select Object" });
	}

	public ObjectPickerOptions2 setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getMessage() {
		// Built like getTitle; the single-selection default tells the user that double click also
		// confirms.
		return Dtils.firstNotBlank(new String[] { message, multi ? "Select one or more Objects and click Ok" 
				: "Select an Object and click Ok. You can also just double click on an Object to select it." });
	}

	public ObjectPickerOptions2 setMessage(String message) {
		this.message = message;
		return this;
	}

	/**
	 * performs an action on double click of object summary. For eg, single
	 * selection with double-click
	 * 
	 * @return
	 */
	public Runnable getDoubleClickListener() {
		return doubleClickListener;
	}

	/**
	 * performs an action on double click of object summary. For eg, single
	 * selection with double-click
	 * 
	 * @param doubleClickListener
	 */
	public ObjectPickerOptions2 setDoubleClickListener(Runnable doubleClickListener) {
		// Overwrites any earlier value; ObjectPickerDialog2 sets this itself while building its
		// area.
		this.doubleClickListener = doubleClickListener;
		
		return this;
	}

	public boolean isEmptyOk() {
		return emptyOk;
	}

	public ObjectPickerOptions2 setEmptyOk(boolean emptyOk) {
		this.emptyOk = emptyOk;
		
		return this;
	}

	public int getMaxSelection() {
		return maxSelection;
	}

	public ObjectPickerOptions2 setMaxSelection(int maxSelection) {
		this.maxSelection = maxSelection;
		return this;
	}

	public boolean isShowConnectionPicker() {
		return showConnectionPicker;
	}

	public ObjectPickerOptions2 setShowConnectionPicker(boolean multiConnections) {
		this.showConnectionPicker = multiConnections;
		return this;
	}

	public List<SobjectSummary> getAvailableObjects() {
		return availableObjects;
	}

	/**
	 * Replaces the list reference itself, so later changes to the caller's list show through
	 * getAvailableObjects.
	 */
	public ObjectPickerOptions2 setAvailableObjects(List<SobjectSummary> availableObjects) {
		this.availableObjects = availableObjects;
		return this;
	}
	
}
