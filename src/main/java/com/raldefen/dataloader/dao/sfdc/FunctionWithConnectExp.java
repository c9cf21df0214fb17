/*
 * Maps a list of inputs to a result array, permitting ConnectionException.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.sforce.ws.ConnectionException;

import java.util.List;

interface FunctionWithConnectExp<I, O> {
	O[] apply(List<I> input) throws ConnectionException;
}
