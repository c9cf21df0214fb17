/*
 * Base editor part that declares getConnection abstract again, so each concrete subclass must
 * supply its connection.
 */
package com.raldefen.renrotix.ui.editor;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.RfeEditorPart;

public abstract class RfeConnectionEditor extends RfeEditorPart implements ConnectionProvider {
	public abstract Connection getConnection();
}
