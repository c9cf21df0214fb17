/*
 * Wraps another QueryResponseCallback and passes each call to it through Utils.syncExec. With no
 * delegate, record and completion calls are dropped, while errors and exceptions are thrown back
 * to the caller.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.connection.model.query.Record;
import com.raldefen.renrotix.internal.connection.model.query.RecordGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

public class QueryResponseCallbackInvoker implements QueryResponseCallback {

	/**
	 * May be null; each method checks it before use.
	 */
	public QueryResponseCallback delegate = null;

	public QueryResponseCallbackInvoker(QueryResponseCallback delegate) {
		this.delegate = delegate;
	}

	@Override
	public void processRecord(RecordGroup recordGroup, Record record) {
		if (delegate == null)
			return;

		Utils.syncExec(() -> delegate.processRecord(recordGroup, record));
	}

	@Override
	public void processCompleted(Map<String, RecordGroup> recordsMap) {
		if (delegate == null)
			return;

		Utils.syncExec(() -> delegate.processCompleted(recordsMap));
	}

	@Override
	public void processError(String errorCode, String message) {
		// With no delegate the error becomes a SystemException, e.g. message "Bad query" with code
		// "X" gives "Bad query. Code: X".
		if (delegate == null)
			throw new SystemException(message + ". Code: " + errorCode);

		Utils.syncExec(() -> delegate.processError(errorCode, message));

	}

	@Override
	public void processException(Exception e) {
		// With no delegate the exception is converted by SysEx.handle and the result is thrown.
		if (delegate == null)
			throw SysEx.handle(e);

		Utils.syncExec(() -> delegate.processException(e));
	}

}
