/*
 * Mutable tree node that holds an sobject name, a checked flag, a parent link and a list of
 * children, and exposes the children through ChildrenProvider. addChild is the one method that
 * sets both sides of a link: it appends the child and points the child back at this node.
 * setChildren and setParent each change only one side. Every setter returns the node, so calls can
 * be chained.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model;

import com.raldefen.common.core.model.ChildrenProvider;

import java.util.ArrayList;
import java.util.List;

public class DataCopyTreeObject implements ChildrenProvider<DataCopyTreeObject> {
    private List<DataCopyTreeObject> children = new ArrayList<>();
    private String sobject;
    private DataCopyTreeObject parent;
    private boolean checked;
    public DataCopyTreeObject(String sobject) {
        this.sobject = sobject;
    }

    @Override
    public List<DataCopyTreeObject> getChildren() {
        return children;
    }

    /**
     * Replaces the list by reference, and the new children keep whatever parent they already had.
     */
    public DataCopyTreeObject setChildren(List<DataCopyTreeObject> children) {
        this.children = children;

        return this;
    }

    public String getSobject() {
        return sobject;
    }

    public DataCopyTreeObject setSobject(String sobject) {
        this.sobject = sobject;

        return this;
    }

    public boolean isChecked() {
        return checked;
    }

    public DataCopyTreeObject setChecked(boolean checked) {
        this.checked = checked;

        return this;
    }

    /**
     * Appending before setParent keeps the child list and the child's parent field in step for
     * nodes added this way.
     */
    public DataCopyTreeObject addChild(DataCopyTreeObject child) {
        children.add(child);
        child.setParent(this);
        return this;
    }

    public DataCopyTreeObject getParent() {
        return parent;
    }

    public DataCopyTreeObject setParent(DataCopyTreeObject parent) {
        this.parent = parent;

        return this;
    }

    /**
     * Returns the sobject name, which is null if the node was built with null.
     */
    @Override
    public String toString() {
        return sobject;
    }
}
