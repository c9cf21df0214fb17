/*
 * Enum of the four kinds of task a job can hold, each with a display label that both getUILabel
 * and getLabel return. Each isX predicate is true for exactly one constant, for example
 * apex.isApex() is true and ant.isApex() is false.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum ScheduledTaskType implements UILabelProvider {
    dataload("Dataload"),
    ant("Ant"),
    apex("Apex"),

    deployment("Deployment");

    private String label;

    ScheduledTaskType(String label) {
        this.label = label;
    }

    @Override
    public String getUILabel() {
        return label;
    }


    public String getLabel() {
        return label;
    }

    /**
     * Identity comparison works because each enum constant exists once.
     */
    public boolean isAnt() {
        if (this == ant)
            return true;
        return false;

    }

    public boolean isApex() {
        if (this == apex)
            return true;
        return false;

    }

    public boolean isDataload() {
        if (this == dataload)
            return true;
        return false;
    }

    public boolean isDeployment() {
        if (this == deployment)
            return true;
        return false;
    }
}
