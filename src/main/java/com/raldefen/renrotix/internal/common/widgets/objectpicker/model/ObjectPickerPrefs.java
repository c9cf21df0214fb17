/*
 * Stores the object picker's preferences: flags for favorites, recents, all other types, org-local
 * and packaged objects, plus the chosen object types and package filter names. The setters return
 * this for chaining.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.ObjectType;

import java.util.ArrayList;
import java.util.List;

public class ObjectPickerPrefs implements JsonSerializable {
	
	private boolean showFavorites = true;
	
	private boolean showRecents = true;
	
	private boolean showAllOthers = false;
	
	/**
	 * By default only custom data and standard data types are listed as shown.
	 */
	private List<ObjectType> shownObjectTypes = Dtils.listOf(ObjectType.custom_data, ObjectType.standard_data);

	private boolean showOrgLocal = true;

	/**
	 * Packaged objects start hidden while org-local ones start shown.
	 */
	private boolean showPackaged = false;
	
	private List<String> packageFilters = new ArrayList<>();

	public boolean isShowFavorites() {
		return showFavorites;
	}

	public ObjectPickerPrefs setShowFavorites(boolean showFavorites) {
		this.showFavorites = showFavorites;
		return this;
	}

	public boolean isShowRecents() {
		return showRecents;
	}

	public ObjectPickerPrefs setShowRecents(boolean showRecents) {
		this.showRecents = showRecents;
		return this;
	}

	public List<ObjectType> getShownObjectTypes() {
		return shownObjectTypes;
	}

	public ObjectPickerPrefs setShownObjectTypes(List<ObjectType> shownObjectTypes) {
		this.shownObjectTypes = shownObjectTypes;
		return this;
	}
	
	public boolean isShowAllOthers() {
		return showAllOthers;
	}

	public ObjectPickerPrefs setShowAllOthers(boolean showAllOthers) {
		this.showAllOthers = showAllOthers;
		return this;
	}
	
	/**
	 * Returns a fixed set of eight types that is held in no field and is not affected by any
	 * setter.
	 */
	public List<ObjectType> getAllOtherObjectTypes() {
		return Dtils.listOf(ObjectType.data_category, ObjectType.feed, ObjectType.history,
				ObjectType.knowledge_article, ObjectType.localization, ObjectType.sharing, ObjectType.stats, ObjectType.tag);
	}

	public boolean isShowOrgLocal() {
		return showOrgLocal;
	}

	public ObjectPickerPrefs setShowOrgLocal(boolean orgLocal) {
		this.showOrgLocal = orgLocal;
		return this;
	}

	public boolean isShowPackaged() {
		return showPackaged;
	}

	public ObjectPickerPrefs setShowPackaged(boolean showPackaged) {
		this.showPackaged = showPackaged;
		return this;
	}

	public List<String> getPackageFilters() {
		return packageFilters;
	}

	/**
	 * The given list is stored as is, without copying, so later changes by the caller show through
	 * getPackageFilters.
	 */
	public ObjectPickerPrefs setPackageFilters(List<String> packageFilters) {
		this.packageFilters = packageFilters;
		return this;
	}
}
