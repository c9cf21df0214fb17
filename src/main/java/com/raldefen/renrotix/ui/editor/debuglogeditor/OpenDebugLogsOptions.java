/*
 * Two flags describing how debug logs are opened.
 */
package com.raldefen.renrotix.ui.editor.debuglogeditor;

public class OpenDebugLogsOptions {

    private boolean ignoreUnimportant;
    private boolean openAsOneLog;

    public boolean isIgnoreUnimportant() {
        return ignoreUnimportant;
    }

    /**
     * Returns this so settings can be chained, as the other setter does.
     */
    public OpenDebugLogsOptions setIgnoreUnimportant(boolean ignoreUnimportant) {
        this.ignoreUnimportant = ignoreUnimportant;
        return this;
    }

    public boolean isOpenAsOneLog() {
        return openAsOneLog;
    }

    public OpenDebugLogsOptions setOpenAsOneLog(boolean openAsOneLog) {
        this.openAsOneLog = openAsOneLog;
        return this;
    }
}
