package com.raldefen.dataloader.dao.sfdc;

import com.sforce.ws.ConnectionException;

/**
 * A functional interface for operations which can throw {@link ConnectionException}
 * 
 */
interface WscExecutor<T> {
    /**
     * Like Callable, but limited to ConnectionException so callers catch only that checked type.
     */
    T call() throws ConnectionException;
}
