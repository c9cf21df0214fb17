/*
 * Holds a per-category debug log level map that is serialized as JSON. The map is filled either
 * with built-in defaults or from a caller's map topped up with INFO for absent categories, and get
 * answers INFO for any category still missing.
 */
package com.raldefen.renrotix.ui.editor.apexeditor.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.debuglogs.model.LogCategory;
import com.raldefen.renrotix.internal.debuglogs.model.LogLevel;

import java.util.HashMap;
import java.util.Map;

public class DebugLogLevels implements JsonSerializable {

    private Map<LogCategory, LogLevel> logLevels = new HashMap<>();

    /**
     * Seeds nine categories: APEX_CODE starts at DEBUG, SYSTEM at ERROR and the rest at INFO.
     * Categories not listed here stay absent until initMissing runs.
     */
    public DebugLogLevels() {
        logLevels.put(LogCategory.APEX_CODE, LogLevel.DEBUG);
        logLevels.put(LogCategory.APEX_PROFILING, LogLevel.INFO);
        logLevels.put(LogCategory.CALLOUT, LogLevel.INFO);
        logLevels.put(LogCategory.DB, LogLevel.INFO);
        logLevels.put(LogCategory.SYSTEM, LogLevel.ERROR);
        logLevels.put(LogCategory.VALIDATION, LogLevel.INFO);
        logLevels.put(LogCategory.VISUALFORCE, LogLevel.INFO);
        logLevels.put(LogCategory.WORKFLOW, LogLevel.INFO);
        logLevels.put(LogCategory.WAVE, LogLevel.INFO);
    }

    /**
     * Keeps the caller's map itself, so initMissing adds its INFO entries to that same map. A null
     * map fails there with a NullPointerException.
     */
    public DebugLogLevels(Map<LogCategory, LogLevel> logLevels) {
        this.logLevels = logLevels;
        initMissing();
    }

    public Map<LogCategory, LogLevel> getLogLevels() {
        return logLevels;
    }

    /**
     * Unlike the map constructor, this does not call initMissing, so categories absent from the
     * new map rely on get's fallback.
     */
    public DebugLogLevels setLogLevels(Map<LogCategory, LogLevel> logLevels) {
        this.logLevels = logLevels;
        return this;
    }

    /**
     * Add any missing logs with default INFO log level
     */
    public void initMissing() {
        for (LogCategory cat : LogCategory.values()) {
            if (!logLevels.containsKey(cat)) {
                logLevels.put(cat, LogLevel.INFO);
            }
        }
    }

    /**
     * Return the category log level. Returns INFO as default
     */
    public LogLevel get(LogCategory cat) {
        return Dtils.firstNotNull(logLevels.get(cat), LogLevel.INFO);
    }

    public void put(LogCategory category, LogLevel logLevel) {
        this.logLevels.put(category, logLevel);
    }

}
