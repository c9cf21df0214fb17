/*
 * A chainable settings holder, where each setter returns `this`, read by `FieldPickerWidget` and
 * `FieldPickerDialog` to decide selection mode, extra pickers and callbacks. It defaults to
 * multi-select, with every other flag false and every callback null.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.renrotix.internal.connection.ObjectFilterType;
import com.raldefen.renrotix.internal.connection.model.SobjectBase;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;

import java.util.function.Predicate;

public class FieldPickerOptions {
	/**
	 * True gives a checkbox tree with the Select All, Unselect All, Select and Unselect buttons.
	 * False gives a plain tree where the highlighted row is the selection.
	 */
	private boolean multi = true;
	private boolean showChildFields;
	/**
	 * Run with no arguments whenever the widget's content provider reports a selection change.
	 * Callers must query the widget for the current selection.
	 */
	private Runnable selectChangeHandler;
	/**
	 * The widget checks this only when it builds its viewer, so a handler set after construction
	 * is never wired up. `FieldPickerDialog` fills it with its OK action when it is null.
	 */
	private Runnable doubleClickHandler;
	private Predicate<SobjectField> fieldFilterer;
	private Predicate<SobjectBase> objectFilterer;
	/**
	 * When true, the widget adds a connection combo at construction and switches its connection
	 * whenever that combo changes.
	 */
	private boolean showConnectionPicker;
	/**
	 * When true, the widget adds an object combo, and choosing an object loads its fields into the
	 * tree.
	 */
	private boolean showObjectPicker;
	/**
	 * Passed to the object combo when it is created.
	 */
	private ObjectFilterType objectType;
	/**
	 * When true, `FieldPickerDialog` accepts OK with nothing selected.
	 */
	private boolean emptyOk;
	
	public boolean isShowChildFields() {
		return showChildFields;
	}
	
	public FieldPickerOptions setShowChildFields(boolean showChildFields) {
		this.showChildFields = showChildFields;
		return this;
	}

	public Runnable getSelectChangeHandler() {
		return selectChangeHandler;
	}

	public FieldPickerOptions setSelectChangeHandler(Runnable selectChangeHandler) {
		this.selectChangeHandler = selectChangeHandler;
		return this;
	}

	public Runnable getDoubleClickHandler() {
		return doubleClickHandler;
	}

	public FieldPickerOptions setDoubleClickHandler(Runnable doubleClickHandler) {
		this.doubleClickHandler = doubleClickHandler;
		return this;
	}

	public Predicate<SobjectField> getFieldFilterer() {
		return fieldFilterer;
	}

	public FieldPickerOptions setFieldFilterer(Predicate<SobjectField> fieldFilterer) {
		this.fieldFilterer = fieldFilterer;
		return this;
	}

	public boolean isShowConnectionPicker() {
		return showConnectionPicker;
	}

	public FieldPickerOptions setShowConnectionPicker(boolean showConnectionPicker) {
		this.showConnectionPicker = showConnectionPicker;
		return this;
	}

	public boolean isShowObjectPicker() {
		return showObjectPicker;
	}

	public FieldPickerOptions setShowObjectPicker(boolean showObjectPicker) {
		this.showObjectPicker = showObjectPicker;
		return this;
	}

	public Predicate<SobjectBase> getObjectFilterer() {
		return objectFilterer;
	}

	public FieldPickerOptions setObjectFilterer(Predicate<SobjectBase> objectFilterer) {
		this.objectFilterer = objectFilterer;
		return this;
	}

	public ObjectFilterType getObjectType() {
		return objectType;
	}

	public FieldPickerOptions setObjectType(ObjectFilterType objectType) {
		this.objectType = objectType;
		return this;
	}

	public boolean isMulti() {
		return multi;
	}

	public FieldPickerOptions setMulti(boolean multi) {
		this.multi = multi;
		return this;
	}

	public boolean isEmptyOk() {
		return emptyOk;
	}

	public FieldPickerOptions setEmptyOk(boolean emptyOk) {
		this.emptyOk = emptyOk;
		return this;
	}
}
