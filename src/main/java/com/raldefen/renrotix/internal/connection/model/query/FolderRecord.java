/*
 * Models a folder as an SfdcRecord holding child records, which may include reports and nested
 * folders, in a parent-child tree. Children are attached through addChild, which sets each child's
 * parent link and creates the list lazily, and both setChildren and addChildren route through it.
 * Deletion marks can be pushed down the whole subtree, and updateField keeps DeveloperName derived
 * from the folder name. Flags record whether reports have been loaded for this folder and whether
 * it is a root folder.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.renrotix.internal.reportsmgmt.model.ReportRecord;

import java.util.ArrayList;
import java.util.List;

public class FolderRecord extends SfdcRecord implements ChildrenProvider<SfdcRecord> {

    /**
     * Null until a child is added or setChildren is called, so getChildren can return null for a
     * folder that never had children.
     */
    private List<SfdcRecord> children;

    private boolean reportsRetrieved;

    private boolean rootFolder;

    @Override
    public List<SfdcRecord> getChildren() {
        return children;
    }

    /**
     * Each report gets this folder as parent, and existing children are kept.
     */
    public void addChildren(List<ReportRecord> children) {
        children.forEach(c -> addChild(c));
    }

    /**
     * Replaces the current children with the given ones, reusing the list instance when one
     * already exists.
     */
    public void setChildren(List<SfdcRecord> children) {
        if(this.children == null) {
        	this.children=new ArrayList<>();
        }else {        	
        	this.children.clear();
        }
        children.forEach(c -> addChild(c));
    }

    public void addChild(SfdcRecord child) {
        child.setParentRecord(this);
        initChildren().add(child);
    }

    private List<SfdcRecord> initChildren() {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }

        return this.children;
    }


    public String getAccessType() {
        return getString("AccessType");
    }

    public boolean isReadonly() {
        return getBoolean("IsReadonly");
    }

    public boolean isReportsRetrieved() {
        return reportsRetrieved;
    }

    public FolderRecord setReportsRetrieved(boolean reportsRetrieved) {
        this.reportsRetrieved = reportsRetrieved;
        return this;
    }

    public boolean isRootFolder() {
        return rootFolder;
    }

    public FolderRecord setRootFolder(boolean rootFolder) {
        this.rootFolder = rootFolder;
        return this;
    }

    /**
     * Maps the IsReadonly flag to a display label.
     */
    public String getPublicAccess() {
        return (isReadonly() ? "Read Only" : "Read Write");
    }

    /**
     * Marks this folder and every descendant, descending through nested FolderRecord children; a
     * folder without children marks only itself.
     */
    public void setDeletedRecursively(boolean deleted) {
        setDeleted(deleted);
        if (children == null) return;

        for (SfdcRecord r : children) {
            r.setDeleted(deleted);
            if (r instanceof FolderRecord) {
                ((FolderRecord) r).setDeletedRecursively(deleted);
            }
        }
    }

    /**
     * While DeveloperName is blank, setting Name also fills it from the new name. A non-null explicit
     * DeveloperName is always normalised through convertLabelToDeveloperName rather than stored as
     * given.
     */
    @Override
    public SfdcRecord updateField(String name, Object newValue) {
        if("Name".equalsIgnoreCase(name) && Dtils.isNotBlank(newValue) && Dtils.isBlank(getDeveloperName())) {
            super.updateField("DeveloperName", MetadataUtils.convertLabelToDeveloperName(newValue.toString()));
        }
        if("DeveloperName".equalsIgnoreCase(name)) {
            // A null DeveloperName is stored as null instead of being converted, and the method
            // returns without the generic update.
            super.updateField("DeveloperName", newValue == null ? null : MetadataUtils.convertLabelToDeveloperName(newValue.toString()));
            return this;
        }else {        	
        	return super.updateField(name, newValue);
        }
    }

    public void setAccessType(String value) {
        updateField("AccessType",value);
    }

	public void removeChild(SfdcRecord rec) {
		this.children.remove(rec);
		
	}
}
