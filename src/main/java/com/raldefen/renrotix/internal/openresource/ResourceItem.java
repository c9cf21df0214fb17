/*
 * Holds one row of the picker: connection, resource kind, API name, display label, the UI text
 * built from them and a numeric sortOrder that the search fills in, lower meaning higher. Equality
 * and hashing use only connection, name and type, so label and sortOrder don't affect them.
 */
package com.raldefen.renrotix.internal.openresource;

import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

import org.apache.commons.lang3.StringUtils;

public class ResourceItem implements UILabelProvider {
    public Connection conn;
    public String name;
    public String label;
    public String uiLabel;

    public ResourceType type;
    /**
     * Stays 0 unless OpenResourceService assigns a ranking.
     */
    public int sortOrder;

    public ResourceItem(Connection conn, ResourceType type, String name, String label) {
        this.conn = conn;
        this.type = type;
        this.name = name;
        this.label = label;
        // name must not be null. Example: "Account"/"Account" gives "Account", "My_Obj__c"/"My
        // Obj" gives "My Obj (My_Obj__c)", and a null label gives just the name.
        this.uiLabel = name.equalsIgnoreCase(label) || label == null ? name : label + " (" + name + ")";
    }

    @Override
    public String getUILabel() {
        return this.uiLabel;
    }

    public boolean isMetadata() {
		if (type == ResourceType.metadata)
			return true;
		else
			return false;
	}

	public boolean isObject() {
		if (type == ResourceType.sobject)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		return "ResourceItem [conn=" + conn + ", name=" + name + ", label=" + label + ", uiLabel=" + uiLabel
				+ ", type=" + type + ", sortOrder=" + sortOrder + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conn == null) ? 0 : conn.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceItem other = (ResourceItem) obj;
		// Connections compare by getId, so two different Connection objects with the same id are
		// treated as equal; two null connections are equal too.
		if (conn == null) {
			if (other.conn != null)
				return false;
		} else if (other.conn == null || !conn.getId().equals(other.conn.getId()))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type != other.type)
			return false;
		return true;
	}	

	/**
	 * Text without any digit comes back unchanged; (?s) lets the check also see digits after line
	 * breaks. Each digit is spelled out, so "Log2" becomes "Logtwo", and null input gives null.
	 */
	public static String replaceNumbers(String text) {
		if (text != null && !text.matches("(?s).*[0-9].*"))
			return text;
		text = StringUtils.replaceAll(text, "0", "zero");
		text = StringUtils.replaceAll(text, "1", "one");
		text = StringUtils.replaceAll(text, "2", "two");
		text = StringUtils.replaceAll(text, "3", "three");
		text = StringUtils.replaceAll(text, "4", "four");
		text = StringUtils.replaceAll(text, "5", "five");
		text = StringUtils.replaceAll(text, "6", "six");
		text = StringUtils.replaceAll(text, "7", "seven");
		text = StringUtils.replaceAll(text, "8", "eight");
		text = StringUtils.replaceAll(text, "9", "nine");
		return text;
	}
    
}
