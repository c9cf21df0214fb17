/*
 * Hooks that a result view calls to refresh the action state, set its tooltip, and report status
 * or errors.
 */
package com.raldefen.renrotix.internal.view.soslresult;

public interface SoslDatagridActionsCallback {
    void refreshActionsState();

    void setDatagridTooltip(String tooltip);

    void setStatusError(String message);

    void setStatus(String status);
}
