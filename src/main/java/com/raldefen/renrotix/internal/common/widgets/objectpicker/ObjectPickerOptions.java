/*
 * Carries the settings for ObjectPickerDialog. These are a title and message whose defaults depend
 * on multi, the preselected objects, an object filter, a double click action and the selection
 * limits the dialog enforces. Every setter returns the instance for chaining.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Options for {@link ObjectPickerDialog} and {@link ObjectPickerInlineTextWidget}
 */
public class ObjectPickerOptions {
	
	private String title;
	private String message;
	/**
	 * Starts as an empty list, so readers see null only if null is set explicitly.
	 */
	private List<SobjectSummary> selectedObjects=new ArrayList<>();
	
	private Predicate<SobjectSummary> objectsFilterer;
	private boolean multi;
	private Runnable doubleClickListener;
	/**
	 * False by default, which makes ObjectPickerDialog reject an empty selection.
	 */
	private boolean emptyOk;
	/**
	 * Zero by default; ObjectPickerDialog treats zero or a negative value as no limit.
	 */
	private int maxSelection;
	private boolean multiConnections;

	
	public List<SobjectSummary> getSelectedObjects() {
		return selectedObjects;
	}

	public ObjectPickerOptions setSelectedObjects(List<SobjectSummary> selectedObjects) {
		this.selectedObjects = selectedObjects;
		return this;
	}

	public Predicate<SobjectSummary> getObjectsFilterer() {
		return objectsFilterer;
	}

	public ObjectPickerOptions setObjectsFilterer(Predicate<SobjectSummary> objectsFilterer) {
		this.objectsFilterer = objectsFilterer;
		return this;
	}

	public boolean isMulti() {
		return multi;
	}

	public ObjectPickerOptions setMulti(boolean multi) {
		this.multi = multi;
		return this;
	}

	public String getTitle() {
		// Passes the stored title to Dtils.firstNotBlank ahead of a default picked by multi:
		// "Select Objects" when multi is set, "Select Object" otherwise.
		return Dtils.firstNotBlank(new String[] { title, multi ? "Select Objects" : "Select Object" });
	}

	public ObjectPickerOptions setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getMessage() {
		// Same pattern as getTitle; the single-selection default mentions double click, which
		// ObjectPickerDialog wires to OK.
		return Dtils.firstNotBlank(new String[] { message, multi ? "Select one or more Objects and click Ok" 
				: "Select an Object and click Ok. You can also just double click on an Object to select it." });
	}

	public ObjectPickerOptions setMessage(String message) {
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
	public ObjectPickerOptions setDoubleClickListener(Runnable doubleClickListener) {
		// Replaces any earlier listener; ObjectPickerDialog calls this itself when it builds its
		// area, overwriting a caller's value.
		this.doubleClickListener = doubleClickListener;
		
		return this;
	}

	public boolean isEmptyOk() {
		return emptyOk;
	}

	public ObjectPickerOptions setEmptyOk(boolean emptyOk) {
		this.emptyOk = emptyOk;
		
		return this;
	}

	public int getMaxSelection() {
		return maxSelection;
	}

	public ObjectPickerOptions setMaxSelection(int maxSelection) {
		this.maxSelection = maxSelection;
		return this;
	}

	public boolean isMultiConnections() {
		return multiConnections;
	}

	public ObjectPickerOptions setMultiConnections(boolean multiConnections) {
		this.multiConnections = multiConnections;
		return this;
	}
	
	
}
