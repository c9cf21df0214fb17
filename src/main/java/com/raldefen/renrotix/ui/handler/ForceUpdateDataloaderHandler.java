/*
 * Delegates to DataloadService to force an update of the data loader when the command runs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.dataload.DataloadService;

public class ForceUpdateDataloaderHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        DataloadService.INSTANCE.forceUpdateDataloader();
    }

}
