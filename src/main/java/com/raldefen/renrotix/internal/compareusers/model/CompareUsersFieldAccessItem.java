/*
 * Holds one profile's or permission set's read and edit flags for a field, both false by default,
 * along with the Proset they came from.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

public class CompareUsersFieldAccessItem {
    private Proset proset;
    private boolean read;
    private boolean edit;

    public Proset getProset() {
        return proset;
    }

    public CompareUsersFieldAccessItem setProset(Proset proset) {
        this.proset = proset;
        return this;
    }

    /**
     * Edit yields RU even if read is false, the same letters CompareUsersObjectAccessItem produces
     * for read plus update.
     */
    public String getAccessCode() {
        if(isEdit()) {
            return "RU";
        } else if(isRead()) {
            return "R";
        } else {
            return "";
        }
    }

    public boolean isRead() {
        return read;
    }

    public CompareUsersFieldAccessItem setRead(boolean read) {
        this.read = read;
        return this;
    }

    public boolean isEdit() {
        return edit;
    }

    public CompareUsersFieldAccessItem setEdit(boolean edit) {
        this.edit = edit;
        return this;
    }
}
