/*
 * Reads a group's Type and DeveloperName and builds a display label from them.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class GroupRecord extends SfdcRecord {
    public String getDisplayLabel() {
        // Name Sales, DeveloperName Sales_Team and Type Regular give "Sales (Sales_Team - Group)";
        // other types appear as they are.
        return getName() + " (" + getDeveloperName() + " - " + (getType().equalsIgnoreCase("Regular") ? "Group" : getType()) + ")";
    }

    public String getType() {
        return getString("Type");
    }

    @Override
    public String getDeveloperName() {
        return getString("DeveloperName");
    }
}
