/*
 * Runs the query in the active SOQL editor; when Utils finds no active query editor, the command
 * is ignored.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor;

public class ExecuteSoqlHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        QueryEditor editor = Utils.getActiveSoqlEditor();

        if (editor != null) {
            editor.executeQuery();
        }
    }

}
