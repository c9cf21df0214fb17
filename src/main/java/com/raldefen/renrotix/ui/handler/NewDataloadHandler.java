package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.dataload.DataloadService;

public class NewDataloadHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // Creating the new dataload is delegated to the shared DataloadService.
        DataloadService.INSTANCE.addNew();
    }

}
