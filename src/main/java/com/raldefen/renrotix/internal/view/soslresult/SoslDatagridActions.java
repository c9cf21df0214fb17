/*
 * Operations a SOSL result view exposes: rerun, stop, show the query or error, and report
 * execution and input state.
 */
package com.raldefen.renrotix.internal.view.soslresult;

public interface SoslDatagridActions {
    void refresh();

    void viewCode();

    void stop();

    void viewError();

    boolean isExecuting();

    boolean isExecutionError();

    boolean isValidInputSet();
}
