/*
 * Holds the grid model for comparing object-level access across several permission sets. Each cell
 * is one set's permission on one object, keyed by connection, set id and object name. Two maps
 * share those keys: one holds the editable current values and one holds deep-cloned baseline
 * values. A cell counts as updated when its flags differ from its baseline. filterObjects narrows
 * the visible row list that every row-index method reads, and setPermission edits flags while
 * keeping dependent flags consistent. processSaveStatus moves values that saved without errors
 * into the baseline, and column indexes select permission sets through the superclass.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewSource;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityDataModel;
import com.raldefen.renrotix.internal.compareprosets.objects.model.GlobalObjectSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectSecurityModel extends ProsetSecurityDataModel {

    /**
     * Editable values per cell. getCurrentValue also adds a blank permission here on first read,
     * so this map can hold more entries than were loaded.
     */
    private Map<String, ObjectPermission> currentAssignsMap = Dtils.newMapIgnoreCase();
    /**
     * Baseline used to detect edits. It holds deep clones, so changing a current object never
     * changes it, and cells with no loaded permission have no entry here.
     */
    private Map<String, ObjectPermission> initialAssignsMap = Dtils.newMapIgnoreCase();

    /**
     * The full object list, while objects below is the visible filtered list that all row indexes
     * refer to.
     */
    private List<SobjectSummary> allObjects;
    private List<SobjectSummary> objects;
    private ProsetCompareViewSource viewSource;

    public ObjectSecurityModel(GlobalObjectSecurityInfo info) {
        super(info.getProsets());

        this.allObjects = info.getObjects();
        this.objects = allObjects;

        // Each loaded permission goes into both maps, with the baseline getting a deep clone.
        for (ObjectPermission perm : info.getPermissions()) {
            String key = getMapKey(perm.getConnection().getId(), perm.getPermsetId(), perm.getObject());
            this.currentAssignsMap.put(key, perm);
            this.initialAssignsMap.put(key, perm.deepClone());
        }
    }

    public void filterObjects(ProsetCompareViewMode viewMode, ProsetCompareViewSource viewSource, String query) {
        // With no query, mode all and both sources, every object is shown without filtering, and
        // viewMode and viewSource keep their previous values.
        if (Dtils.isBlank(query) && viewMode == ProsetCompareViewMode.all && viewSource.isBoth()) {
            this.objects = this.allObjects;
            return;
        }

        this.setEntityQuery(query);
        this.viewMode = viewMode;
        this.viewSource = viewSource;

        // Rebuilds the visible list from the full list each time, so successive filters do not
        // stack.
        this.objects = this.allObjects.stream().filter(obj -> {
            return isObjectMatches(obj);
        }).collect(Collectors.toList());
    }

    /**
     * Applies the label query first, then the source filter, then the view mode, rejecting at the
     * first stage that fails. The source stage passes null as its first argument and the object
     * name as its second.
     */
    private boolean isObjectMatches(SobjectSummary obj) {
        boolean match = this.isEntityMatches(obj.getUILabel());
        if (!match || (this.viewMode == ProsetCompareViewMode.all && this.viewSource.isBoth())) {
            return match;
        }

        match = this.viewSource.isMatches(null, obj.getName());
        if (!match || this.viewMode == ProsetCompareViewMode.all) {
            return match;
        }

        // Each mode check looks at every permission set column. The access modes pass one-letter
        // codes that are tested with contains against a cell's access code; for example, mode edit
        // passes U, which matches any code containing U.
        switch (this.viewMode) {
        case modified:
            return isRowModified(obj);
        case difference:
            return isRowDiffers(obj);
        case same:
            return !isRowDiffers(obj);
        case error:
            return isRowError(obj);
        case anyaccess:
            return isRowAnyAccess(obj);
        case noaccess:
            return isNoAccess(obj);
        case create:
            return isRowAccess(obj, "C");
        case edit:
            return isRowAccess(obj, "U");
        case delete:
            return isRowAccess(obj, "D");
        case viewall:
            return isRowAccess(obj, "V");
        case modifyall:
            return isRowAccess(obj, "M");
        case not_applicable:
            return isRowNA(obj);
        default:
            return true;
        }
    }

    /**
     * True when at least one permission set's connection lacks the object, since getCurrentValue
     * returns null only in that case.
     */
    private boolean isRowNA(SobjectSummary obj) {
        for (Proset proset : this.prosets) {

            ObjectPermission value = getCurrentValue(proset, obj);
            if (value == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cells where the object is not applicable are skipped. A blank accessCode matches a cell
     * whose own code is blank; otherwise the row matches as soon as one cell's code contains the
     * letter.
     */
    private boolean isRowAccess(SobjectSummary obj, String accessCode) {
        for (Proset proset : this.prosets) {

            ObjectPermission value = getCurrentValue(proset, obj);
            if (value == null) {
                continue;
            }

            String objAccess = value.getAccessCode();

            if (Dtils.isBlank(accessCode)) {

                if (Dtils.isBlank(objAccess)) {
                    return true;
                }
            } else if (objAccess.contains(accessCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any applicable cell has a non-blank access code.
     */
    private boolean isRowAnyAccess(SobjectSummary obj) {

        for (Proset proset : this.prosets) {

            ObjectPermission value = getCurrentValue(proset, obj);
            if (value == null) {
                continue;
            }

            String objAccess = value.getAccessCode();

            if (Dtils.isNotBlank(objAccess)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any applicable cell has a blank access code, so a row with mixed cells matches
     * both this mode and anyaccess.
     */
    private boolean isNoAccess(SobjectSummary obj) {

        for (Proset proset : this.prosets) {

            ObjectPermission value = getCurrentValue(proset, obj);
            if (value == null) {
                continue;
            }

            String objAccess = value.getAccessCode();

            if (Dtils.isBlank(objAccess)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one column's current flags differ from its baseline.
     */
    private boolean isRowModified(SobjectSummary obj) {

        for (Proset proset : this.prosets) {
            if (isUpdated(proset, obj)) {
                return true;
            }
        }

        return false;
    }

    private boolean isRowError(SobjectSummary obj) {

        for (Proset proset : this.prosets) {

            ObjectPermission value = getCurrentValue(proset, obj);
            if (value != null && value.isErrored()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRowDiffers(int rowIndex) {
        return isRowDiffers(getObject(rowIndex));
    }

    /**
     * Collects the distinct access codes of applicable cells, and the row differs when there are
     * two or more. For example, codes R, R and CRU give two distinct values, so true, while an
     * object applicable in only one set never differs.
     */
    public boolean isRowDiffers(SobjectSummary obj) {

        Map<String, Boolean> accessCodes = new HashMap<>();
        for (Proset proset : this.prosets) {

            ObjectPermission value = getCurrentValue(proset, obj);
            if (value != null) {
                accessCodes.put(value.getAccessCode(), true);
            }
        }

        if (accessCodes.size() > 1) {
            return true;
        }

        return false;
    }

    public ObjectPermission getCurrentValue(int colIndex, int rowIndex) {
        return getCurrentValue(getProset(Integer.valueOf(colIndex)), getObject(rowIndex));
    }

    /**
     * Returns null only when the set's connection lacks the object. A missing entry is created
     * blank and stored, so reading a cell adds it to the current map, and isUpdated treats such an
     * entry as unchanged while it grants no access.
     */
    public ObjectPermission getCurrentValue(Proset proset, SobjectSummary sobj) {
        if (!isObjectApplicable(proset, sobj)) {
            return null;
        }

        String mapKey = getMapKey(proset, sobj);
        ObjectPermission perm = this.currentAssignsMap.get(mapKey);

        if (perm == null) {
            perm = new ObjectPermission();
            perm.setConnection(proset.getConnection());
            perm.setObject(sobj.getName());
            perm.setPermsetId(proset.getPermsetId());
            this.currentAssignsMap.put(mapKey, perm);
        }

        return perm;
    }

    public ObjectPermission getInitialValue(int colIndex, int rowIndex) {
        return getInitialValue(getProset(Integer.valueOf(colIndex)), getObject(rowIndex));
    }

    private SobjectSummary getObject(int rowIndex) {
        return this.objects.get(rowIndex);
    }

    public ObjectPermission getInitialValue(Proset proset, SobjectSummary sobj) {
        return this.initialAssignsMap.get(getMapKey(proset, sobj));
    }

    private String getMapKey(Proset proset, SobjectSummary sobj) {
        return getMapKey(proset.getConnectionId(), proset.getPermsetId(), sobj.getName());
    }

    /**
     * Builds connection-set-object keys with the object name lowercased; for example, c1, p9 and
     * Account give c1-p9-account. A null connection id becomes the text null.
     */
    private String getMapKey(String connId, String permId, String object) {
        return new StringBuilder(String.valueOf(connId)).append("-").append(permId).append("-")
                .append(object.toLowerCase()).toString();
    }

    /**
     * Skips cells whose object is missing from the set's connection, where getCurrentValue would
     * return null.
     */
    public void setPermission(int colIndex, int rowIndex, ObjectAccessType type, boolean enabled) {
        if (!isObjectApplicable(colIndex, rowIndex)) {
            return;
        }

        ObjectPermission permission = getCurrentValue(colIndex, rowIndex);

        setPermission(permission, type, enabled);
    }

    /**
     * Keeps flags consistent. Granting any flag also grants Read, granting Delete also grants
     * Edit, and granting Modify All also grants Edit, Delete and View All. Revoking Read clears
     * all other flags, revoking Edit clears Delete and Modify All, and revoking Delete or View All
     * clears Modify All.
     */
    public void setPermission(ObjectPermission permission, ObjectAccessType type, boolean enabled) {
        switch (type) {
        case read: {
            permission.setRead(enabled);

            if (!enabled) {
                permission.setCreate(false);
                permission.setEdit(false);
                permission.setDelete(false);
                permission.setViewAll(false);
                permission.setModifyAll(false);
            }
            break;
        }
        case create: {
            permission.setCreate(enabled);

            if (enabled) {
                permission.setRead(true);
            }

            break;
        }
        case update: {
            permission.setEdit(enabled);

            if (enabled) {
                permission.setRead(true);
            }

            if (!enabled) {
                permission.setDelete(false);
                permission.setModifyAll(false);
            }

            break;
        }
        case delete: {
            permission.setDelete(enabled);

            if (enabled) {
                permission.setRead(true);
                permission.setEdit(true);
            }

            if (!enabled) {
                permission.setModifyAll(false);
            }

            break;
        }
        case viewall: {
            permission.setViewAll(enabled);

            if (enabled) {
                permission.setRead(true);
            }

            if (!enabled) {
                permission.setModifyAll(false);
            }
            break;
        }
        case modifyall: {
            permission.setModifyAll(enabled);

            if (enabled) {
                permission.setRead(true);
                permission.setEdit(true);
                permission.setDelete(true);
                permission.setViewAll(true);
            }
            break;
        }
        default:
            break;
        }

        // Any change clears the cell's errors, so an edited cell no longer shows its last save
        // error.
        permission.clearErrors();

    }

    public boolean isUpdated(int colIndex, int rowIndex) {

        if (!isObjectApplicable(colIndex, rowIndex)) {
            return false;
        }

        ObjectPermission currPerm = getCurrentValue(colIndex, rowIndex);
        ObjectPermission initPerm = getInitialValue(colIndex, rowIndex);

        return isUpdated(initPerm, currPerm);
    }

    public boolean isUpdated(Proset proset, SobjectSummary sobj) {
        if (!isObjectApplicable(proset, sobj)) {
            return false;
        }
        ObjectPermission currPerm = getCurrentValue(proset, sobj);
        ObjectPermission initPerm = getInitialValue(proset, sobj);

        return isUpdated(initPerm, currPerm);
    }

    /**
     * Without a baseline, the cell was created blank on read, so it counts as updated only once it
     * grants some access. Otherwise all six flags are compared.
     */
    private boolean isUpdated(ObjectPermission initPerm, ObjectPermission currPerm) {
        if (initPerm == null) {
            return !currPerm.isNoAccess();
        }

        if (initPerm.isCreate() != currPerm.isCreate()) {
            return true;
        }

        if (initPerm.isRead() != currPerm.isRead()) {
            return true;
        }

        if (initPerm.isEdit() != currPerm.isEdit()) {
            return true;
        }

        if (initPerm.isDelete() != currPerm.isDelete()) {
            return true;
        }

        if (initPerm.isViewAll() != currPerm.isViewAll()) {
            return true;
        }

        if (initPerm.isModifyAll() != currPerm.isModifyAll()) {
            return true;
        }

        return false;
    }

    /**
     * Picks the first that applies: the missing-object message, the error list, initial and
     * current flags for an edited cell, or the current flags alone.
     */
    public String getTooltip(int colIndex, int rowIndex) {

        if (!isObjectApplicable(colIndex, rowIndex)) {
            return new StringBuilder("Object is not available in connection [")
                    .append(getProset(Integer.valueOf(colIndex)).getConnection().getName()).append("]").toString();
        }

        ObjectPermission assign = getCurrentValue(colIndex, rowIndex);
        if (assign == null) {
            return "";
        }

        if (!assign.getErrors().isEmpty()) {
            return assign.getErrors().toString();
        }

        if (isUpdated(colIndex, rowIndex)) {
            return new StringBuilder("Initial: ")
                    .append(getFlagsString(initialAssignsMap.get(getMapKey(assign.getConnection().getId(),
                            assign.getPermsetId(), assign.getObject()))))
                    .append("\nCurrent: ").append(getFlagsString(assign)).toString();
        }

        return getFlagsString(assign);
    }

    /**
     * Joins the names of the set flags in a fixed order; for example, Create and Read give
     * "Create, Read", and no flags give an empty string.
     */
    private String getFlagsString(ObjectPermission perm) {
        if (perm == null) {
            return null;
        }

        return Dtils.listOf(perm.isCreate() ? "Create" : "", perm.isRead() ? "Read" : "", perm.isEdit() ? "Edit" : "",
                perm.isDelete() ? "Delete" : "", perm.isViewAll() ? "View All" : "",
                perm.isModifyAll() ? "Modify All" : "").stream().filter(item -> Dtils.isNotBlank(item))
                        .collect(Collectors.joining(", "));
    }

    /**
     * Restores a deep clone of the baseline, so later edits leave the baseline untouched. A cell
     * with no baseline is dropped and will be recreated blank on its next read.
     */
    public void resetAssignment(Integer colIndex, Integer rowIndex) {

        if (!isObjectApplicable(colIndex.intValue(), rowIndex.intValue())) {
            return;
        }

        ObjectPermission initPerm = getInitialValue(colIndex.intValue(), rowIndex.intValue());

        String mapKey = getMapKey(getProset(colIndex), this.objects.get(rowIndex.intValue()));

        if (initPerm == null) {
            currentAssignsMap.remove(mapKey);
        } else {
            currentAssignsMap.put(mapKey, initPerm.deepClone());
        }
    }

    /**
     * Checks every stored cell, including rows hidden by the current filter.
     */
    public boolean anyUpdated() {
        for (String key : this.currentAssignsMap.keySet()) {
            if (isUpdated(this.initialAssignsMap.get(key), this.currentAssignsMap.get(key))) {
                return true;
            }
        }

        return false;
    }

    public void clearErrors() {
        this.currentAssignsMap.values().forEach(assign -> assign.clearErrors());
    }

    /**
     * Cells without errors get a fresh deep clone as their new baseline, so they stop showing as
     * updated. Errored cells keep their old baseline and stay marked as updated.
     */
    public void processSaveStatus() {
        for (String key : Dtils.listOf(currentAssignsMap.keySet())) {
            ObjectPermission perm = currentAssignsMap.get(key);

            if (!perm.isErrored()) {
                initialAssignsMap.remove(key);
                initialAssignsMap.put(key, perm.deepClone());
            }
        }
    }

    public List<SobjectSummary> getObjects() {
        return objects;
    }

    public String getObjectDisplayLabel(SobjectSummary obj) {
        return obj.getUILabel();
    }

    public String getObjectDisplayLabel(int colIndex, int rowIndex) {

        return getObject(rowIndex).getUILabel();
    }

    public boolean hasErrors(int colIndex, int rowIndex) {
        ObjectPermission perm = getCurrentValue(colIndex, rowIndex);
        if (perm == null) {
            return false;
        }

        return perm.isErrored();
    }

    /**
     * Tests the error list directly, across all stored cells, whether visible or not.
     */
    public boolean hasAnyErrors() {
        return this.currentAssignsMap.values().stream().filter(assign -> !assign.getErrors().isEmpty()).findFirst()
                .isPresent();
    }

    public List<String> getErrors(int colIndex, int rowIndex) {
        ObjectPermission perm = getCurrentValue(colIndex, rowIndex);
        if (perm == null) {
            return new ArrayList<>();
        }

        return perm.getErrors();
    }

    /**
     * Returns the stored current objects themselves for every edited cell, in visible and hidden
     * rows alike.
     */
    public List<ObjectPermission> getUpdatedPermissions() {
        return this.currentAssignsMap.keySet().stream().filter(key -> {
            return isUpdated(this.initialAssignsMap.get(key), this.currentAssignsMap.get(key));
        }).map(key -> this.currentAssignsMap.get(key)).collect(Collectors.toList());
    }

    public boolean isObjectApplicable(int colIndex, int rowIndex) {
        return isObjectApplicable(getProset(Integer.valueOf(colIndex)), getObject(rowIndex));
    }

    /**
     * Applicability depends only on whether the set's connection knows the object name, not on the
     * permission set itself.
     */
    public boolean isObjectApplicable(Proset proset, SobjectSummary sobj) {
        return proset.getConnection().getProsetSecurityHandler().getObjectHandler()
                .isValidSobject(sobj.getName());
    }

    /**
     * For example, 12 visible of 40 gives "Showing 12 of 40 Objects and" followed by the
     * permission set status, and with nothing filtered out it reads "40 Objects".
     */
    public String getStatus() {
        String objectsMsg = this.allObjects.size() == this.objects.size()
                ? new StringBuilder(String.valueOf(this.objects.size())).append(" Objects").toString()
                : new StringBuilder(String.valueOf(this.objects.size())).append(" of ")
                        .append(this.allObjects.size()).append(" Objects")
                        .toString();
        return new StringBuilder("Showing ").append(objectsMsg).append(" and ").append(getProsetsStatus()).toString();
    }

    public SobjectSummary getObject(Integer rowIndex) {
        return this.objects.get(rowIndex);
    }

    /**
     * Copies the given column's flags on the selected visible rows into every other permission
     * set, telling sets apart by id.
     */
    public void copyAccessToOthers(int colIndex, List<Integer> rowIndices) {
        Proset proset = getProset(colIndex);
        List<Proset> otherProsets = this.prosets.stream().filter(pro -> !pro.getId().equals(proset.getId()))
                .collect(Collectors.toList());

        copyAccess(rowIndices, proset, otherProsets);

    }

    public void copyAccess(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {
        for (Proset prosetToCopyOver : otherProsets) {
            for (Integer rowIndex : rowIndices) {
                copyAccess(getCurrentValue(proset, this.getObject(rowIndex)),
                        getCurrentValue(prosetToCopyOver, this.getObject(rowIndex)));
            }
        }
    }

    /**
     * Source or target is null when the object is missing from that connection, and the pair is
     * then skipped. Flags are applied one at a time through setPermission in the order create,
     * read, update, delete, view all, modify all, so each step's cascades can change flags set
     * earlier; for example, a false Read clears a Create set just before it.
     */
    private void copyAccess(ObjectPermission fromValue, ObjectPermission toValue) {
        if (fromValue == null || toValue == null) {
            return;
        }
        setPermission(toValue, ObjectAccessType.create, fromValue.isCreate());
        setPermission(toValue, ObjectAccessType.read, fromValue.isRead());
        setPermission(toValue, ObjectAccessType.update, fromValue.isEdit());
        setPermission(toValue, ObjectAccessType.delete, fromValue.isDelete());
        setPermission(toValue, ObjectAccessType.viewall, fromValue.isViewAll());
        setPermission(toValue, ObjectAccessType.modifyall, fromValue.isModifyAll());
    }
}
