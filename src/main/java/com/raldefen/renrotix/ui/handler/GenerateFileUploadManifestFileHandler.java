/*
 * Opens the file upload manifest generator dialog after LicenseLimits confirms it may be opened;
 * if that check throws, the dialog is not shown.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.fileuploadmanifest.GenerateFileUploadManifestFileDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

public class GenerateFileUploadManifestFileHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseLimits.instance.ensureCanOpenFileUploadManifestGenerator();
        new GenerateFileUploadManifestFileDialog(Utils.getMainShell()).open();
    }

}
