/*
 * Describes one saved on/off setting keyed by type, object and name, built with chained setters
 * that each return this.
 */
package com.raldefen.renrotix.internal.metadata.actionstoggler.model;

import com.raldefen.common.sfdc.model.MetadataType;

/**
 * The saved enablement of one toggler item, identified by type, object and name.
 */
public class ActionsSavedStateItem {
	private MetadataType type;
	private String sobject;
	private String name;
	/**
	 * A primitive boolean, so it defaults to false until setActive is called; an item built
	 * without it reads as inactive.
	 */
	private boolean active;

	public MetadataType getType() {
		return type;
	}

	public ActionsSavedStateItem setType(MetadataType type) {
		this.type = type;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public ActionsSavedStateItem setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public String getName() {
		return name;
	}

	public ActionsSavedStateItem setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isActive() {
		return active;
	}

	public ActionsSavedStateItem setActive(boolean active) {
		this.active = active;
		return this;
	}
}
