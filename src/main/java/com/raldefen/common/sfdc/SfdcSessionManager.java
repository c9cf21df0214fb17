package com.raldefen.common.sfdc;

import com.raldefen.renrotix.internal.connection.model.SfdcSession;

/**
 * Supplies a valid session, logging in again when needed.
 */
@FunctionalInterface
public interface SfdcSessionManager {

	SfdcSession getSession();
}
