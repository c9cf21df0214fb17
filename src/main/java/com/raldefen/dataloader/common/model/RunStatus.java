/*
 * Enumerates run lifecycle states with their display labels and groups them through predicates
 * such as isFinished and isErrored.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum RunStatus implements UILabelProvider {
    created("Created"),
    not_started("Not Started"),
    processing("Processing"),
    completed("Completed"),
    errored("Errored"),
    /**
     * error and errored share the label Errored, and isErrored accepts either, so it catches both.
     */
    error("Errored"),
    /**
     * The constant is spelled cancelled while its label reads Canceled.
     */
    cancelled("Canceled"),
    success("Success"),
    completed_with_errors("Completed with Errors"),
    skipped("Skipped");

    private String label;

    RunStatus(String label) {
        this.label = label;
    }

    /**
     * getLabel and getUILabel return the same text.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Every state except created, not_started and processing counts as finished, including both
     * error constants and skipped.
     */
    public boolean isFinished() {
        if (this == completed || this == cancelled || isErrored() || this == success || this == completed_with_errors || this == skipped)
            return true;
        return false;
    }

    public boolean isCancelled() {
        if (this == cancelled) return true;
        return false;
    }

    public boolean isCompletedWithErrors() {
        if (this == completed_with_errors)
            return true;
        return false;
    }

    public boolean isErrored() {
        if (this == error || this == errored)
            return true;
        return false;
    }

    public boolean isCompleted() {
        if (this == completed) return true;
        return false;
    }

    @Override
    public String getUILabel() {
        return label;
    }

    public boolean isCreated() {
        if (this == created) return true;
        return false;
    }

    public boolean isSkipped() {
        if (this == skipped) return true;
        return false;
    }
}
