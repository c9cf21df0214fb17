package com.raldefen.dataloader.executor;

import com.raldefen.dataloader.model.DataloadConfig;
import com.raldefen.dataloader.model.DataloadState;

/**
 * Handles exceptions raised while executing a dataload.
 */
public interface DataloadExceptionHandler {

    /**
     * Called with the failing run's config, its state and the error thrown.
     */
    public void handleException(DataloadConfig config, DataloadState dataState, Throwable e);
}
