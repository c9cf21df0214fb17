/*
 * Holds one metadata search: the text, the match flags, and the connection, folder and file-name
 * scope, with fluent setters that return this. Equality and hashing both go through one MD5 key
 * built from the text and the three scope lists. Display helpers render the text and scope as
 * readable labels.
 */
package com.raldefen.renrotix.internal.metadata.search.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MetadataSearchRequest {

    private String searchText;
    private boolean caseSensitive;
    private boolean wholeWord;
    private boolean regularExpression;
    private List<String> connections = new ArrayList<>();
    private List<String> folders = new ArrayList<>();
    /**
     * Defaults to the single wildcard, which getFileNames also restores whenever the list is
     * empty.
     */
    private List<String> fileNames = Dtils.listOf("*");

    public List<String> getConnections() {
        return connections;
    }

    public MetadataSearchRequest setConnections(List<String> connections) {
        this.connections = connections;
        return this;
    }

    public String getSearchText() {
        return searchText;
    }

    public MetadataSearchRequest setSearchText(String text) {
        this.searchText = text;
        return this;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public MetadataSearchRequest setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        return this;
    }

    public boolean isWholeWord() {
        return wholeWord;
    }

    public MetadataSearchRequest setWholeWord(boolean wholeWord) {
        this.wholeWord = wholeWord;
        return this;
    }

    public boolean isRegularExpression() {
        return regularExpression;
    }

    public MetadataSearchRequest setRegularExpression(boolean includeMetaXmls) {
        this.regularExpression = includeMetaXmls;
        return this;
    }

    public List<String> getFolders() {
        return folders;
    }

    public MetadataSearchRequest setFolders(List<String> folders) {
        this.folders = folders;
        return this;
    }

    @Override
    public String toString() {
        return searchText;
    }

    /**
     * The result is 31 * 1 plus the key's hash, so requests that are equal by key also hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUniqueKey() == null) ? 0 : getUniqueKey().hashCode());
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
        MetadataSearchRequest other = (MetadataSearchRequest) obj;
        if (getUniqueKey() == null) {
            if (other.getUniqueKey() != null)
                return false;
        } else if (!getUniqueKey().equals(other.getUniqueKey()))
            return false;
        return true;
    }

    /**
     * Sorts connections and folders in place first, so the same entries in any order give one key;
     * calling equals or hashCode therefore reorders those lists. The three flags are not part of
     * the key, so requests differing only in case, whole-word or regex settings count as equal.
     */
    private String getUniqueKey() {
        connections.sort(TypeUtils::compare);
        folders.sort(TypeUtils::compare);
        return Dtils.getMd5Hash(searchText + "/" + Dtils.toCsv(connections) + "/" + Dtils.toCsv(folders) + "/"
                + Dtils.toCsv(fileNames));
    }

    public String getDisplayName() {
        return "'" + searchText + "' in " + getScopeName();
    }

    /**
     * An empty connection or folder list is shown as all, for example Connections [all] when no
     * connection was chosen.
     */
    public String getScopeName() {
        var conns = getConnections().isEmpty() ? "all" : Dtils.toCsv(getConnections());
        var folders = getFolders().isEmpty() ? "all" : Dtils.toCsv(getFolders());
        return "Connections [" + conns + "] Folders [" + folders + "] File Names [" + getFileNamesString() + "]";
    }

    /**
     * Middle-abbreviates the CSV text to at most 50 characters using ..., so long file lists stay
     * short in labels.
     */
    private String getFileNamesString() {
        return StringUtils.abbreviateMiddle(Dtils.toCsv(getFileNames()), "...", 50);
    }

    /**
     * Mutates the field: an empty list gets the wildcard added, so callers never receive an empty
     * list.
     */
    public List<String> getFileNames() {
        if (fileNames.isEmpty())
            fileNames.add("*");
        return fileNames;
    }

    public MetadataSearchRequest setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
        return this;
    }

}
