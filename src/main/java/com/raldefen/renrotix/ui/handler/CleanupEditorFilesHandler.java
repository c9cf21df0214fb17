/*
 * Runs the ActionsManager merge of editor files; any exception it throws propagates out of
 * execute.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.ActionsManager;

public class CleanupEditorFilesHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) throws Exception {
        ActionsManager.instance.mergeEditorFiles();
    }

}
