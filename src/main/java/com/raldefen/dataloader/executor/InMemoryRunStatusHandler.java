/*
 * Keeps run status only in memory: a new run without a run file is accepted, saves do nothing and
 * isCanceled never sees a cancel file.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.dataloader.common.model.DataloadRun;

import java.io.File;

public class InMemoryRunStatusHandler extends FileRunStatusUpdater {
    public InMemoryRunStatusHandler() {
        super(new DataloadRun());
    }

    @Override
    protected void validate(DataloadRun run) {
    }

    @Override
    public void save(File file, DataloadRun dataloadRun) {
        // perform nothing
    }
}
