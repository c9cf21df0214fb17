package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.ConnectionEditorDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

public class NewConnectionHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // The license check runs first; a throw here stops the dialog opening.
        LicenseLimits.instance.ensureCanAddNewConnection();
        new ConnectionEditorDialog(Utils.getMainShell()).open();
    }

}
