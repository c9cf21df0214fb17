/*
 * Records whether one profile or permission set assigns a setup entity, with assigned false until
 * set.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

public class CompareUsersSetupEntityAccessItem {
    private Proset proset;
    private boolean assigned;

    public Proset getProset() {
        return proset;
    }

    public CompareUsersSetupEntityAccessItem setProset(Proset proset) {
        this.proset = proset;
        return this;
    }

    /**
     * Returns capitalised words, unlike the lowercase assigned and unassigned used in the display
     * text.
     */
    public String getAccessCode() {
        return isAssigned()?"Assigned":"Unassigned";
    }

    public boolean isAssigned() {
        return assigned;
    }

    public CompareUsersSetupEntityAccessItem setAssigned(boolean assigned) {
        this.assigned = assigned;
        return this;
    }
}
