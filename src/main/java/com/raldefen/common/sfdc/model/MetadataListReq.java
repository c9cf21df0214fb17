/*
 * Identifies a listing request by a string key built from the type name and an optional folder.
 * Equality, hashing and printing all go through that key, so two requests with the same type and
 * folder match in sets and maps even when they are different objects.
 */
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Request to list the components of a type, or of one folder of a foldered type.
 */
public class MetadataListReq {
	private final MetadataType type;
	private final String folder;

	public MetadataListReq(MetadataType type) {
		this(type, null);
	}

	public MetadataListReq(MetadataType type, String folder) {
		this.type = type;
		this.folder = folder;
	}

	public static List<MetadataListReq> from(MetadataType type) {
		// Arrays.asList alone gives a fixed-size list; copying it into an ArrayList lets callers
		// append more requests to the result.
		return new ArrayList<>(Arrays.asList(new MetadataListReq(type)));
	}

	/**
	 * Cache key, e.g. "ApexClass" or "Report/MyFolder".
	 */
	public static String getKey(MetadataType type, String folder) {
		// A blank folder counts as none: (Report, null) and (Report, " ") both give "Report",
		// while (Report, "Sales") gives "Report/Sales". The type must not be null.
		return folder == null || folder.isBlank() ? type.name() : type.name() + "/" + folder;
	}

	public String getKey() {
		return getKey(type, folder);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MetadataListReq && getKey().equals(((MetadataListReq) obj).getKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey());
	}

	@Override
	public String toString() {
		return getKey();
	}

	public MetadataType getType() {
		return type;
	}

	public String getFolder() {
		return folder;
	}
}
