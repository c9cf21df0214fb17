/*
 * Runs the code in the active Apex editor; when Utils finds no active Apex editor, the command is
 * ignored.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.apexeditor.ApexEditor;

public class ExecuteApexHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        ApexEditor editor = Utils.getActiveApexEditor();
        if (editor != null) {
            editor.execute();
        }
    }

}
