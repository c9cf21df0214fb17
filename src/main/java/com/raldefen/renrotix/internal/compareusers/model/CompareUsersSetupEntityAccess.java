/*
 * Models whether a setup entity is assigned to a user through a profile or permission set, using a
 * list of per-proset assigned flags. getEffectiveAccess collapses the list into one cached item
 * that is assigned when any entry is, and that item drives getAccessCode and getDatagridLabels.
 * getProsetsString builds a cached display text naming each profile or permission set as assigned
 * or unassigned. The access list must be set before these are called, and neither cache is
 * refreshed when the list changes.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersSetupEntityAccess extends CompareUsersBaseAccess {
    private String entityId;
    private String entityName;
    private String entityLabel;
    /**
     * An entry whose proset is neither profile nor permission set does not appear in the display
     * text but still counts toward effective access.
     */
    private List<CompareUsersSetupEntityAccessItem> access;
    private CompareUsersSetupEntityAccessItem effectiveAccess;

    public CompareUsersSetupEntityAccess(Connection conn, String userId) {
        super(conn, userId);
    }

    public String getEntityName() {
        return entityName;
    }

    public CompareUsersSetupEntityAccess setEntityName(String sobject) {
        this.entityName = sobject;
        return this;
    }

    public List<CompareUsersSetupEntityAccessItem> getAccess() {
        return access;
    }

    public CompareUsersSetupEntityAccess setAccess(List<CompareUsersSetupEntityAccessItem> access) {
        this.access = access;
        return this;
    }

    @Override
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {
            CompareUsersSetupEntityAccessItem profile = getAccess().stream()
                    .filter(access -> access.getProset().isProfile()).findFirst().orElse(null);
            List<CompareUsersSetupEntityAccessItem> permSets = getAccess().stream()
                    .filter(access -> access.getProset().isPermset()).collect(Collectors.toList());

            String displayString = "";
            if (profile != null) {
                displayString = "Profile: " + profile.getProset().getLabel() + " (" + getAccessString(profile) + ")";
            } else {
                // Without a profile entry, the user's own profile is shown as unassigned, since a
                // new item's flag starts false.
                displayString = "Profile: " + userProfile.getLabel() + " (" + getAccessString(new CompareUsersSetupEntityAccessItem()) + ")";
            }
            prosetsString = displayString + "\n" + permSets.stream()
                    .map(proset -> "PermSet: " + proset.getProset().getLabel() + " (" + getAccessString(proset) + ")")
                    .sorted(Dtils::compareStringsIgnoreCase)
                    .collect(Collectors.joining("\n"));
            // The access words here are never empty, so the "()" removal only matters if a label
            // itself contains that pair. The trim drops the trailing newline when there are no
            // permission sets.
            prosetsString =StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
        }
        return prosetsString;
    }


    private String getAccessString(CompareUsersSetupEntityAccessItem entry) {
        return entry.isAssigned()?"assigned":"unassigned";
    }

    /**
     * Parts are joined without separators, and null parts appear as the text null.
     */
    public String getSearchKey(Proset profile) {
        return entityLabel + entityName + getProsetsString(profile);
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public CompareUsersSetupEntityAccess setEntityLabel(String sobjectLabel) {
        this.entityLabel = sobjectLabel;
        return this;
    }

    /**
     * For example, three entries with only the second assigned give an assigned item, code
     * Assigned and label RENROTIX_ACTIVE. An empty list gives unassigned.
     */
    public CompareUsersSetupEntityAccessItem getEffectiveAccess() {
        if(effectiveAccess == null) {
            effectiveAccess = new CompareUsersSetupEntityAccessItem();
            effectiveAccess.setAssigned(access.stream().filter(ac -> ac.isAssigned()).findAny().isPresent());
        }
        return effectiveAccess;
    }

    public String getEntityId() {
        return entityId;
    }

    public CompareUsersSetupEntityAccess setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    @Override
    public String getAccessCode() {
        return getEffectiveAccess().getAccessCode();
    }

    @Override
    public List<String> getDatagridLabels() {
        List<String> labels = new ArrayList<>();

        // Always exactly one label, unlike the field model, which can return none.
        CompareUsersSetupEntityAccessItem access = getEffectiveAccess();
        if(access.isAssigned()) {
            labels.add("RENROTIX_ACTIVE");
        } else {
            labels.add("RENROTIX_UNASSIGNED");
        }

        return labels;
    }
}
