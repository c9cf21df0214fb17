package com.raldefen.common.sfdc.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Category of an sobject, mostly derived from its name suffix.
 */
public enum ObjectType {
	standard_data(null, true, false), custom_data(Suffix.__c, true, true), custom_settings(null, false, true),
	custom_metadata(Suffix.__mdt, false, true), custom_big_object(Suffix.__b, false, true),
	custom_person_object(Suffix.__pc, true, true), platform_events(Suffix.__e, false, true),
	external_object(Suffix.__x, false, true), metadata(null, false, false), history(null, false, false),
	feed(null, false, false), sharing(null, false, false), tag(null, false, false), localization(null, false, false),
	stats(null, false, false), knowledge_article(Suffix.__kav, false, false), change_event(null, false, false),
	data_category(null, false, false);

	/** Name suffixes that identify custom object kinds. */
	public enum Suffix {
		__c, __mdt, __b, __pc, __e, __x, __kav
	}

	private final Suffix suffix;
	private final boolean dataCopyEnabled;
	private final boolean custom;

	ObjectType(Suffix suffix, boolean dataCopyEnabled, boolean custom) {
		this.suffix = suffix;
		this.dataCopyEnabled = dataCopyEnabled;
		this.custom = custom;
	}

	public Suffix getSuffix() {
		return suffix;
	}

	public boolean isDataCopyEnabled() {
		return dataCopyEnabled;
	}

	public boolean isCustom() {
		return custom;
	}

	public boolean isHistory() {
		return this == history;
	}

	/** Objects that a lookup field can point at: records of data objects. */
	public boolean isLookupable() {
		return this == standard_data || this == custom_data || this == custom_person_object;
	}

	/** Objects whose describe can be completed from their metadata definition. */
	public boolean isMetadataEnrichable() {
		return dataCopyEnabled || custom;
	}

	public String getUILabel() {
		return StringUtils.capitalize(name().replace('_', ' '));
	}
}
