/*
 * Contract for any part that can hand out the Connection it works against.
 */
package com.raldefen.renrotix.ui.editor;

import com.raldefen.renrotix.internal.connection.Connection;

public interface ConnectionProvider {
	Connection getConnection();
}
