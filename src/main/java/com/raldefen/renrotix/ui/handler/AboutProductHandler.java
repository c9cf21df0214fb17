/*
 * Opens the about dialog, parented to the main application shell, each time the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.about.AboutProductDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class AboutProductHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        new AboutProductDialog(Utils.getMainShell()).open();
    }

}
