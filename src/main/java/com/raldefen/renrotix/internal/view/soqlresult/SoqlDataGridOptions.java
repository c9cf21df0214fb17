/*
 * Holds the settings a SoqlDatagrid is built with, as a fluent builder: every setter returns this,
 * so calls chain as in new SoqlDataGridOptions().setShowToolbar(true).setShowRunInMenu(false).
 * Callbacks such as the title, record-count and preview-menu consumers are stored as given and
 * stay null when unset.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.RfeMenuManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SoqlDataGridOptions {

    private SoqlDatagridActionsCallback callback;
    private boolean showToolbar;
    private Consumer<String> titleConsumer;
    private String sobjName;
    /**
     * Defaults to an empty list rather than null; setParentFields stores whatever list it
     * receives, including null.
     */
    private List<String> parentFields = new ArrayList<>();
    private boolean childRecordsMode;
    private Consumer<RfeMenuManager> previewMenuConsumer;
    /**
     * A Boolean object, so it stays null when never set, as distinct from true or false.
     */
    private Boolean formView;
    /**
     * Receives the record count; ParentRecordsTabWidget uses it to update its tab title, treating
     * a negative count as no count.
     */
    private Consumer<Integer> recordsCountConsumer;
    /**
     * The only flag that defaults to true; showToolbar and childRecordsMode start false.
     */
    private boolean showRunInMenu = true;

    public SoqlDatagridActionsCallback getCallback() {
        return callback;
    }

    public SoqlDataGridOptions setCallback(SoqlDatagridActionsCallback callback) {
        this.callback = callback;
        return this;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public SoqlDataGridOptions setShowToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
        return this;
    }

    public Consumer<String> getTitleConsumer() {
        return titleConsumer;
    }

    public SoqlDataGridOptions setTitleConsumer(Consumer<String> titleConsumer) {
        this.titleConsumer = titleConsumer;
        return this;
    }

    public String getSobjName() {
        return sobjName;
    }

    public SoqlDataGridOptions setSobjName(String sobjName) {
        this.sobjName = sobjName;
        return this;
    }

    public List<String> getParentFields() {
        return parentFields;
    }

    public SoqlDataGridOptions setParentFields(List<String> parentFields) {
        this.parentFields = parentFields;
        return this;
    }

    public boolean isChildRecordsMode() {
        return childRecordsMode;
    }

    public SoqlDataGridOptions setChildRecordsMode(boolean childRecordsMode) {
        this.childRecordsMode = childRecordsMode;
        return this;
    }

    public Boolean getFormView() {
        return formView;
    }

    public SoqlDataGridOptions setFormView(Boolean formView) {
        this.formView = formView;
        return this;
    }

    public Consumer<RfeMenuManager> getPreviewMenuConsumer() {
        return previewMenuConsumer;
    }

    public SoqlDataGridOptions setPreviewMenuConsumer(Consumer<RfeMenuManager> previewMenuConsumer) {
        this.previewMenuConsumer = previewMenuConsumer;
        return this;
    }

    /**
     * Derived, not stored: the preview menu is shown exactly when a consumer for it has been set.
     */
    public boolean isShowPreviewMenu() {
        if (previewMenuConsumer != null) return true;
        return false;
    }

    public Consumer<Integer> getRecordsCountConsumer() {
        return recordsCountConsumer;
    }

    public SoqlDataGridOptions setRecordsCountConsumer(Consumer<Integer> recordsCountConsumer) {
        this.recordsCountConsumer = recordsCountConsumer;
        return this;
    }

    public boolean isShowRunInMenu() {
        return showRunInMenu;
    }

    public SoqlDataGridOptions setShowRunInMenu(boolean showRunInMenu) {
        this.showRunInMenu = showRunInMenu;
        return this;
    }
}
