/*
 * Stores one profile's or permission set's six object permissions in a map keyed by
 * ObjectAccessType and renders them as a compact letter code.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.Map;

public class CompareUsersObjectAccessItem {
    private Proset proset;
    /**
     * Seeds each of the six types used here with false, so isEnabled can unbox the stored value; a
     * type absent from the map would make isEnabled throw a NullPointerException.
     */
    private Map<ObjectAccessType, Boolean> accessMap = Dtils.mapOf(
            ObjectAccessType.create, false,
            ObjectAccessType.read, false,
            ObjectAccessType.update, false,
            ObjectAccessType.delete, false,
            ObjectAccessType.viewall, false,
            ObjectAccessType.modifyall, false);

    public Map<ObjectAccessType, Boolean> getAccessMap() {
        return accessMap;
    }

    public CompareUsersObjectAccessItem setAccess(ObjectAccessType type, boolean enabled) {
        accessMap.put(type, enabled);
        return this;
    }

    public boolean isEnabled(ObjectAccessType type) {
        return accessMap.get(type);
    }

    public Proset getProset() {
        return proset;
    }

    public CompareUsersObjectAccessItem setProset(Proset proset) {
        this.proset = proset;
        return this;
    }

    /**
     * One letter per enabled operation, in the fixed order C, R, U, D, V, M. For example, read and
     * delete give RD, and nothing enabled gives an empty string.
     */
    public String getAccessCode() {
        return ((isEnabled(ObjectAccessType.create)?"C":"")
                + (isEnabled(ObjectAccessType.read)?"R":"")
                + (isEnabled(ObjectAccessType.update)?"U":"")
                + (isEnabled(ObjectAccessType.delete)?"D":"")
                + (isEnabled(ObjectAccessType.viewall)?"V":"")
                + (isEnabled(ObjectAccessType.modifyall)?"M":""));
    }
}
