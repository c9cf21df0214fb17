/*
 * Holds an object-category list, include terms and exclude terms, and tests a SobjectSummary
 * against them. By default it allows seven categories and empty term lists. isMatches needs the
 * object's category to be in the list. It also needs at least one include term inside the
 * lower-cased display label when includes are set, and no exclude term inside it. cleanup should
 * run after the setters, because it drops blank terms and lower-cases the rest to match that
 * label.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExplorerObjectFilters {
		private List<ObjectType> objectTypes = Dtils.listOf(ObjectType.custom_data, ObjectType.standard_data, ObjectType.custom_metadata, ObjectType.custom_settings, ObjectType.metadata, ObjectType.custom_big_object, ObjectType.custom_person_object);
		
		private List<String> includeObjects = new ArrayList<>();
		private List<String> excludeObjects = new ArrayList<>();
		
		public List<ObjectType> getObjectTypes() {
			return objectTypes;
		}

		public ExplorerObjectFilters setObjectTypes(List<ObjectType> objectTypes) {
			this.objectTypes = objectTypes;
			return this;
		}
	
		public List<String> getIncludeObjects() {
			return includeObjects;
		}
	
		public ExplorerObjectFilters setIncludeObjects(List<String> includeObjects) {
			this.includeObjects = includeObjects;
			return this;
		}

		/**
		 * With includes ["acc"], label "account" matches; adding exclude "count" then rejects it.
		 * An empty include list accepts any label.
		 */
		public boolean isMatches(SobjectSummary summ) {
			if(!this.objectTypes.contains(summ.getObjectCategory())) return false;
			
			if(!this.includeObjects.isEmpty()) {
					boolean matches = this.includeObjects.stream().filter(item->summ.getLowerDisplayLabel().contains(item)).findFirst().isPresent();
					if(!matches) return false;
			}
			
			if(!this.excludeObjects.isEmpty()) {
					boolean matches = this.excludeObjects.stream().filter(item->summ.getLowerDisplayLabel().contains(item)).findFirst().isPresent();
					if(matches) return false;
			}
			return true;
		}

		public List<String> getExcludeObjects() {
			return excludeObjects;
		}

		public ExplorerObjectFilters setExcludeObjects(List<String> excludeObjects) {
			this.excludeObjects = excludeObjects;
			return this;
		}
	
		/**
		 * Replaces both lists with new filtered copies, so lists passed to the setters are no
		 * longer held.
		 */
		public void cleanup() {
			this.includeObjects = includeObjects.stream().filter(item->Dtils.isNotBlank(item)).map(String::toLowerCase).collect(Collectors.toList());
			this.excludeObjects = excludeObjects.stream().filter(item->Dtils.isNotBlank(item)).map(String::toLowerCase).collect(Collectors.toList());
		}
	}
