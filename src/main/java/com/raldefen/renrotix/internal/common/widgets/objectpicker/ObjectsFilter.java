/*
 * Holds the on/off switches that decide which objects an object picker lists, and applies them in
 * isFiltered. Each ObjectType category maps to one flag in isObjectTypeShown, and every unmapped
 * type falls back to showOthers. isFiltered checks whether the object is org-local or namespaced
 * first, then favorites, then the type flags. The setters return this so calls can be chained.
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.favorite.FavoriteService;

import java.util.ArrayList;
import java.util.List;

public class ObjectsFilter implements JsonSerializable {
	/**
	 * Defaults are on for favorites, custom and standard data, custom settings, custom metadata,
	 * metadata, org-local and namespaced objects, and off for history, sharing, change events,
	 * platform events, feed and other types.
	 */
	private boolean showFavorites=true;
	private boolean showCustomData = true;
	private boolean showStandardData = true;
	private boolean showCustomSettings = true;
	private boolean showCustomMetadata = true;
	private boolean showMetadata = true;
	private boolean showHistory = false;
	private boolean showSharing = false;
	private boolean showChangeEvent = false;
	private boolean showPlatformEvents = false;
	private boolean showFeed = false;
	private boolean showOthers = false;
	private boolean showOrgLocal = true;
	private boolean showNamespaced = true;
	/**
	 * setNamespaces stores the caller's list itself rather than a copy, and getNamespaces returns
	 * that same list, so changes made through either reference are shared.
	 */
	private List<String> namespaces = new ArrayList<>();
	
	public boolean isShowFavorites() {
		return showFavorites;
	}
	public ObjectsFilter setShowFavorites(boolean showFavorites) {
		this.showFavorites = showFavorites;
		return this;
	}
	public boolean isShowCustomData() {
		return showCustomData;
	}
	public ObjectsFilter setShowCustomData(boolean showCustomData) {
		this.showCustomData = showCustomData;
		return this;
	}
	public boolean isShowStandardData() {
		return showStandardData;
	}
	public ObjectsFilter setShowStandardData(boolean showStandardData) {
		this.showStandardData = showStandardData;
		return this;
	}
	public boolean isShowCustomSettings() {
		return showCustomSettings;
	}
	public ObjectsFilter setShowCustomSettings(boolean showCustomSettings) {
		this.showCustomSettings = showCustomSettings;
		return this;
	}
	public boolean isShowMetadata() {
		return showMetadata;
	}
	public ObjectsFilter setShowMetadata(boolean showMetadata) {
		this.showMetadata = showMetadata;
		return this;
	}
	public boolean isShowCustomMetadata() {
		return showCustomMetadata;
	}
	public ObjectsFilter setShowCustomMetadata(boolean showCustomMetadata) {
		this.showCustomMetadata = showCustomMetadata;
		return this;
	}
	public boolean isShowOthers() {
		return showOthers;
	}
	public ObjectsFilter setShowOthers(boolean showOthers) {
		this.showOthers = showOthers;
		return this;
	}
	
	public boolean isShowOrgLocal() {
		return showOrgLocal;
	}
	public ObjectsFilter setShowOrgLocal(boolean showOrgLocal) {
		this.showOrgLocal = showOrgLocal;
		return this;
	}
	
	public boolean isShowNamespaced() {
		return showNamespaced;
	}
	public ObjectsFilter setShowNamespaced(boolean showNamespaced) {
		this.showNamespaced = showNamespaced;
		return this;
	}
	
	public List<String> getNamespaces() {
		return namespaces;
	}
	public ObjectsFilter setNamespaces(List<String> namespaces) {
		this.namespaces = namespaces;
		return this;
	}

	/**
	 * Switching on a null objectType throws NullPointerException. Any type without its own case,
	 * such as data_category or tag, is decided by showOthers alone.
	 */
	public boolean isObjectTypeShown(ObjectType objectType) {
		switch (objectType) {
		case standard_data: return isShowStandardData();
		case metadata: return isShowMetadata();
		case custom_metadata: return isShowCustomMetadata();
		case custom_data: return isShowCustomData();
		case custom_settings: return isShowCustomSettings();
		case history: return isShowHistory();
		case sharing: return isShowSharing();
		case feed: return isShowFeed();
		case platform_events: return isShowPlatformEvents();
		case change_event: return isShowChangeEvent();
		default: return isShowOthers();
		}
	}
	
	/*
	 * Returns true if the object passes the filter and should be shown.
	 * Favorite objects are shown regardless of their type.
	 */
	public boolean isFiltered(Connection conn, SobjectSummary obj) {
		// With a null connection, the namespace and favorite checks are skipped and only the
		// object's type decides.
		if(conn != null) {
			// If the namespace is filtered, don't show the object
			if (isShowOrgLocal() || isShowNamespaced()) {
				if (isShowOrgLocal() && MetadataUtils.isOrgLocal(conn.getOrgNamespace(), obj.getNamespace())) {
					// show
				} else if (isShowNamespaced() && !MetadataUtils.isOrgLocal(conn.getOrgNamespace(), obj.getNamespace())) {
					// show
				} else {
					return false;
				}
			}
			
			// Favorites skip the type check but not the namespace check, because the namespace
			// check runs first and can already have returned false.
			if(isShowFavorites() && FavoriteService.instance.isFavoriteObject(conn.getId(), obj.getName())) {
				return true;
			}
		}
		
		// Filter the object based on type if namespace is not filtered
		if (isObjectTypeShown(obj.getObjectCategory())) {
			return true;
		}
		
		return false;
	}
	public boolean isShowHistory() {
		return showHistory;
	}
	public ObjectsFilter setShowHistory(boolean showHistory) {
		this.showHistory = showHistory;
		return this;
	}
	public boolean isShowSharing() {
		return showSharing;
	}
	public ObjectsFilter setShowSharing(boolean showSharing) {
		this.showSharing = showSharing;
		return this;
	}
	public boolean isShowChangeEvent() {
		return showChangeEvent;
	}
	public ObjectsFilter setShowChangeEvent(boolean showChangeEvent) {
		this.showChangeEvent = showChangeEvent;
		return this;
	}
	public boolean isShowPlatformEvents() {
		return showPlatformEvents;
	}
	public ObjectsFilter setShowPlatformEvents(boolean showPlatformEvent) {
		this.showPlatformEvents = showPlatformEvent;
		return this;
	}
	public boolean isShowFeed() {
		return showFeed;
	}
	public ObjectsFilter setShowFeed(boolean showFeed) {
		this.showFeed = showFeed;
		return this;
	}
}
