/*
 * Holds one user's comparison entry (a connection, a user id and a list of Proset records) and
 * builds a cached, multi-line text naming the profile and permission sets that apply.
 * getProsetsString computes that text once into the protected prosetsString field, which
 * subclasses also read and write, and returns the cached value on later calls. The found and
 * not-found wording comes from small protected hooks that subclasses may override. Subclasses must
 * also supply an access code and a list of grid labels.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class CompareUsersBaseAccess {

    private Connection conn;
    private String userId;
    /**
     * Starts as an empty list, so getProsetsString works even if setProsets is never called.
     */
    private List<Proset> prosets = new ArrayList<Proset>();
    /**
     * Cache for getProsetsString: null means not yet built, and setting it back to null through
     * setProsetsString forces a rebuild.
     */
    protected String prosetsString;

    public CompareUsersBaseAccess(Connection conn, String userId) {
        this.conn = conn;
        this.userId = userId;
    }

    public Connection getConn() {
        return conn;
    }

    public List<Proset> getProsets() {
        return prosets;
    }

    public CompareUsersBaseAccess setProsets(List<Proset> prosets) {
        this.prosets = prosets;
        return this;
    }

    public String getProsetsString() {
        return prosetsString;
    }

    public CompareUsersBaseAccess setProsetsString(String prosetsString) {
        this.prosetsString = prosetsString;
        return this;
    }

    /**
     * The argument is read only on the first call and only when the list has no profile. Only the
     * first profile found is used, and prosets that are neither profile nor permission set are
     * dropped. Permission set lines are ordered by Dtils.compareStringsIgnoreCase on the whole
     * line. With no permission sets, the text ends in a newline.
     */
    public String getProsetsString(Proset userProfile) {
        if (prosetsString == null) {
            Proset profile = getProsets().stream().filter(proset -> proset.isProfile()).findFirst().orElse(null);
            List<Proset> permSets = getProsets().stream().filter(proset -> proset.isPermset()).collect(Collectors.toList());

            String displayString = "";
            if (profile != null) {
                displayString = "Profile: " + profile.getLabel() + " (" + getProfileFoundString(profile) + ")";
            } else {
                displayString = "Profile: " + userProfile.getLabel() + " (" + getProfileNotFoundString(userProfile) + ")";
            }
            prosetsString = displayString + "\n" + permSets.stream()
                    .map(proset -> "PermSet: " + proset.getLabel() + " (" + getPermSetFoundString(proset) + ")")
                    .sorted(Dtils::compareStringsIgnoreCase)
                    .collect(Collectors.joining("\n"));
        }
        return prosetsString;
    }

    /**
     * These hooks serve only this class's getProsetsString; the subclasses shown replace that
     * method and never call them.
     */
    protected String getProfileFoundString(Proset profile) {
        return getTrueString();
    }

    protected String getProfileNotFoundString(Proset profile) {
        return getFalseString();
    }

    protected String getPermSetFoundString(Proset profile) {
        return getTrueString();
    }

    protected String getTrueString() {
        return "visible";
    }

    protected String getFalseString() {
        return "hidden";
    }

    public String getUserId() {
        return userId;
    }

    public CompareUsersBaseAccess setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public abstract String getAccessCode();

    public abstract List<String> getDatagridLabels();
}
