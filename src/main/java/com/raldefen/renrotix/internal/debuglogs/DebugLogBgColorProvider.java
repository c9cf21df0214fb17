/*
 * Maps each debug log entry to a row background color and a matching config label, using the same
 * order of checks in both methods. Error rows always get the error color, and only when
 * highlighting is on do user debug entries and then event categories get their colors.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.renrotix.ui.UIResources;

import java.util.function.Function;

import org.eclipse.swt.graphics.Color;

public class DebugLogBgColorProvider implements Function<DebugLogEntry, Color> {
    public static final String COLOR_USER_DEBUG = "#a5d3f6";

    public static final String COLOR_ERROR = "#FFD2D2";

    // Decides if the row background color should be shown or not
    private boolean highlight;


    @Override
    public Color apply(DebugLogEntry entry){
        if (entry.isError()) return UIResources.getColor(COLOR_ERROR);
        // With highlighting off, every non-error row gets null and so keeps the default
        // background.
        if (!isHighlight()) return null;
        if (entry.isUserDebug()) return UIResources.getColor(COLOR_USER_DEBUG);
        return UIResources.getColor(entry.getEventType().getCategory().getColor());
    }

    public boolean isHighlight() {
        return highlight;
    }

    public DebugLogBgColorProvider setHighlight(boolean highlight) {
        this.highlight = highlight;
        return this;
    }

    public String getConfigLabel(DebugLogEntry entry) {
        if (entry.isError()) return "RENROTIX_ERROR_ROW";
        if (!isHighlight()) return null;
        if (entry.isUserDebug()) return "ENTRY_USER_DEBUG";
        return "ENTRY_"+entry.getEventType().getCategory();
    }
}
