/*
 * Models one field's access for a user as a list of per-permission-set read and edit items, merged
 * into one effective access that feeds the access code and the grid labels. The display text is
 * rebuilt from these access items rather than from the inherited prosets list. The merged item is
 * cached in effectiveAccess on first use. The access list must be set before getProsetsString,
 * getEffectiveAccess, getAccessCode or getDatagridLabels is called, and once either cache is
 * filled, later changes to the list are not reflected.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersFieldAccess extends CompareUsersBaseAccess {
    private String sobjFieldName;
    private String sobjectLabel;
    /**
     * One item per profile or permission set; an entry whose proset is neither is left out of the
     * display text but still counts toward effective access.
     */
    private List<CompareUsersFieldAccessItem> access;
    private CompareUsersFieldAccessItem effectiveAccess;

    public CompareUsersFieldAccess(Connection conn, String userId) {
        super(conn, userId);
    }

    public String getSobjFieldName() {
        return sobjFieldName;
    }

    public CompareUsersFieldAccess setSobjFieldName(String sobject) {
        this.sobjFieldName = sobject;
        return this;
    }

    public List<CompareUsersFieldAccessItem> getAccess() {
        return access;
    }

    public CompareUsersFieldAccess setAccess(List<CompareUsersFieldAccessItem> access) {
        this.access = access;
        return this;
    }

    @Override
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {
            CompareUsersFieldAccessItem profile = getAccess().stream()
                    .filter(access -> access.getProset().isProfile()).findFirst().orElse(null);
            List<CompareUsersFieldAccessItem> permSets = getAccess().stream()
                    .filter(access -> access.getProset().isPermset()).collect(Collectors.toList());

            String displayString = "";
            if (profile != null) {
                displayString = "Profile: " + profile.getProset().getLabel() + " (" + getAccessString(profile) + ")";
            } else {
                // Without a profile entry a blank item is used, so the user's own profile is shown
                // with no access words.
                displayString = "Profile: " + userProfile.getLabel() + " (" + getAccessString(new CompareUsersFieldAccessItem()) + ")";
            }
            prosetsString = displayString + "\n" + permSets.stream()
                    .map(proset -> "PermSet: " + proset.getProset().getLabel() + " (" + getAccessString(proset) + ")")
                    .sorted(Dtils::compareStringsIgnoreCase)
                    .collect(Collectors.joining("\n"));
            // Removes every literal "()" pair, which appears when an access string is empty. The
            // trim then drops the trailing newline left when there are no permission sets.
            prosetsString =StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
        }
        return prosetsString;
    }


    /**
     * Lists read before edit; the flags are independent here, so an item with only edit set gives
     * just edit.
     */
    private String getAccessString(CompareUsersFieldAccessItem entry) {
        List<String> values = new ArrayList<>();
        if (entry.isRead()) {
            values.add("read");
        }
        if (entry.isEdit()) {
            values.add("edit");
        }
        return Dtils.toSpacedCsv(values);
    }

    /**
     * Parts are joined without separators, and a null label or name becomes the text null in the
     * key.
     */
    public String getSearchKey(Proset profile) {
        return sobjectLabel + sobjFieldName + getProsetsString(profile);
    }

    public String getSobjectLabel() {
        return sobjectLabel;
    }

    public CompareUsersFieldAccess setSobjectLabel(String sobjectLabel) {
        this.sobjectLabel = sobjectLabel;
        return this;
    }

    /**
     * Computed once, with edit on any entry implying read. For example, entries {read} and {edit}
     * give read and edit, access code RU and label ACCESS_WRITE. An empty list gives neither flag,
     * an empty code and no labels.
     */
    public CompareUsersFieldAccessItem getEffectiveAccess() {
        if(effectiveAccess == null) {
            effectiveAccess = new CompareUsersFieldAccessItem();
            boolean anyEdit = access.stream().filter(a -> a.isEdit()).findAny().isPresent();
            boolean anyRead = access.stream().filter(a -> a.isRead()).findAny().isPresent();

            // If any one has edit, then enable edit and read
            if(anyEdit) {
                effectiveAccess.setEdit(true);
                effectiveAccess.setRead(true);
            }
            // If none has edit, but any has read, then enable read
            else if (anyRead) {
                effectiveAccess.setRead(true);
            }
        }
        return effectiveAccess;
    }

    @Override
    public String getAccessCode() {
        return getEffectiveAccess().getAccessCode();
    }

    @Override
    public List<String> getDatagridLabels() {
        // At most one label: edit wins over read, and no access yields an empty list.
        List<String> labels = new ArrayList<>();

        CompareUsersFieldAccessItem access = getEffectiveAccess();
        if(access.isEdit()) {
            labels.add("ACCESS_WRITE");
        } else if(access.isRead()) {
            labels.add("ACCESS_READ");
        }

        return labels;
    }
}
