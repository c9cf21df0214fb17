/*
 * Holds a connection reference marked transient, so default Java serialization skips it.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.renrotix.internal.connection.Connection;

public class UsersSecurityAccess {
	private transient Connection connection;

}
