/*
 * Exposes the user id that the HistoryUtils columns use to look up a user record.
 */
package com.raldefen.renrotix.internal.reports.loginhistory;

public interface UserIdProvider {
	public String getUserId();
}
