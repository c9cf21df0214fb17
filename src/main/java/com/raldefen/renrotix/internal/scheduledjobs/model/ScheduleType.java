/*
 * Enum of the two ways a job can be scheduled, each carrying a display label that both getUILabel
 * and getLabel return.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum ScheduleType implements UILabelProvider {
    one_time("One Time"), cron("Cron");

    private String label;

    ScheduleType(String label) {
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
     * Identity comparison is enough because enum constants are singletons; for example
     * cron.isCron() is true and one_time.isCron() is false.
     */
    public boolean isCron() {
        if (this == cron)
            return true;
        return false;
    }

    public boolean isOneTime() {
        if (this == one_time)
            return true;
        return false;
    }
}
