/*
 * Lets a lambda that returns a value propagate the checked ConnectionException.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.sforce.ws.ConnectionException;

/**
 * Supplier which throws ConnectionException
 * 
 */
interface SupplierWithConnectExp<O> {
    O get() throws ConnectionException;
}
