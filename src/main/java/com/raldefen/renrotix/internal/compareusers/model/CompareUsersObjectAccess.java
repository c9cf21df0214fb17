/*
 * Models one object's access for a user as a list of per-permission-set items, each holding six
 * ObjectAccessType flags. getEffectiveAccess ORs each flag across the items into one cached item,
 * which drives both getAccessCode and getDatagridLabels. getProsetsString builds and caches a
 * display text listing each profile or permission set with its enabled operations. The access list
 * must be set before any of these are called, and after the caches are filled, changes to the list
 * are not reflected.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersObjectAccess extends CompareUsersBaseAccess {
    private String sobjectName;
    private String sobjectLabel;
    /**
     * An entry whose proset is neither profile nor permission set is left out of the display text
     * but still counts toward effective access.
     */
    private List<CompareUsersObjectAccessItem> access;
    private CompareUsersObjectAccessItem effectiveAccess;

    public CompareUsersObjectAccess(Connection conn, String userId) {
        super(conn, userId);
    }

    public String getSobjectName() {
        return sobjectName;
    }

    public CompareUsersObjectAccess setSobjectName(String sobject) {
        this.sobjectName = sobject;
        return this;
    }

    public List<CompareUsersObjectAccessItem> getAccess() {
        return access;
    }

    public CompareUsersObjectAccess setAccess(List<CompareUsersObjectAccessItem> access) {
        this.access = access;
        return this;
    }

    @Override
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {
            CompareUsersObjectAccessItem profile = getAccess().stream()
                    .filter(access -> access.getProset().isProfile()).findFirst().orElse(null);
            List<CompareUsersObjectAccessItem> permSets = getAccess().stream()
                    .filter(access -> access.getProset().isPermset()).collect(Collectors.toList());

            String displayString = "";
            if (profile != null) {
                displayString = "Profile: " + profile.getProset().getLabel() + " (" + getObjectAccessString(profile) + ")";
            } else {
                // A blank item has all six flags false, so the user's own profile is shown with no
                // operations.
                displayString = "Profile: " + userProfile.getLabel() + " (" + getObjectAccessString(new CompareUsersObjectAccessItem()) + ")";
            }
            prosetsString = displayString + "\n" + permSets.stream()
                    .map(proset -> "PermSet: " + proset.getProset().getLabel() + " (" + getObjectAccessString(proset) + ")")
                    .sorted(Dtils::compareStringsIgnoreCase)
                    .collect(Collectors.joining("\n"));
            // Removes the "()" left by entries with no enabled operation. The trim then drops the
            // trailing newline when there are no permission sets.
            prosetsString =StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();

        }
        return prosetsString;
    }

    /**
     * Operations appear in the fixed order create, read, edit, delete, view all, modify all,
     * whatever order they were set in, and update is shown as edit.
     */
    private String getObjectAccessString(CompareUsersObjectAccessItem entry) {
        List<String> values = new ArrayList<>();
        if(entry.isEnabled(ObjectAccessType.create)) {
            values.add("create");
        }
        if(entry.isEnabled(ObjectAccessType.read)) {
            values.add("read");
        }
        if(entry.isEnabled(ObjectAccessType.update)) {
            values.add("edit");
        }
        if(entry.isEnabled(ObjectAccessType.delete)) {
            values.add("delete");
        }
        if(entry.isEnabled(ObjectAccessType.viewall)) {
            values.add("view all");
        }
        if(entry.isEnabled(ObjectAccessType.modifyall)) {
            values.add("modify all");
        }
        return Dtils.toSpacedCsv(values);
    }

    public String getSearchKey(Proset profile) {
        return sobjectLabel + sobjectName + getProsetsString(profile);
    }

    public String getSobjectLabel() {
        return sobjectLabel;
    }

    public CompareUsersObjectAccess setSobjectLabel(String sobjectLabel) {
        this.sobjectLabel = sobjectLabel;
        return this;
    }

    /**
     * Entries can only turn flags on, never off, so the result is the union of all entries. For
     * example, entries with create plus read and with read plus update give access code CRU. An
     * empty list leaves all six flags false.
     */
    public CompareUsersObjectAccessItem getEffectiveAccess() {
        if(effectiveAccess == null) {
            effectiveAccess = new CompareUsersObjectAccessItem();

            access.forEach(entry -> {
                setEffectiveAccessForType(entry, ObjectAccessType.create);
                setEffectiveAccessForType(entry, ObjectAccessType.read);
                setEffectiveAccessForType(entry, ObjectAccessType.update);
                setEffectiveAccessForType(entry, ObjectAccessType.delete);
                setEffectiveAccessForType(entry, ObjectAccessType.viewall);
                setEffectiveAccessForType(entry, ObjectAccessType.modifyall);
            });
        }
        return effectiveAccess;
    }

    /**
     * Writes into the effectiveAccess field, so it only works inside getEffectiveAccess after that
     * field has been created.
     */
    private void setEffectiveAccessForType(CompareUsersObjectAccessItem entry, ObjectAccessType type) {
        if(entry.isEnabled(type)) {
            effectiveAccess.setAccess(type, true);
        }
    }

    @Override
    public String getAccessCode() {
        return getEffectiveAccess().getAccessCode();
    }

    @Override
    public List<String> getDatagridLabels() {
        // Always seven labels: an image marker, then one positive or NO_ label per operation, in
        // the same order as the access code letters.
        List<String> labels = new ArrayList<>();

        CompareUsersObjectAccessItem access = getEffectiveAccess();
        labels.add("OBJECT_SECURITY_IMAGE");
        labels.add(access.isEnabled(ObjectAccessType.create)?"CREATE":"NO_CREATE");
        labels.add(access.isEnabled(ObjectAccessType.read)?"READ":"NO_READ");
        labels.add(access.isEnabled(ObjectAccessType.update)?"UPDATE":"NO_UPDATE");
        labels.add(access.isEnabled(ObjectAccessType.delete)?"DELETE":"NO_DELETE");
        labels.add(access.isEnabled(ObjectAccessType.viewall)?"VIEWALL":"NO_VIEWALL");
        labels.add(access.isEnabled(ObjectAccessType.modifyall)?"MODIFYALL":"NO_MODIFYALL");

        return labels;
    }
}
