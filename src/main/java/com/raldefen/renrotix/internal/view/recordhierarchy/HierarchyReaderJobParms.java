/*
 * Mutable holder for the inputs of a hierarchy job. The job reads sobject, field, id and
 * onSuccess, and onSuccess is left null here until a caller assigns it.
 */
package com.raldefen.renrotix.internal.view.recordhierarchy;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.function.Consumer;

public class HierarchyReaderJobParms {
	public Connection conn;
	public SobjectDetails sobject;
	public String field;
	public String id;
	public Consumer<HierarchyRecord> onSuccess;
	
	public HierarchyReaderJobParms(final Connection conn, final SobjectDetails object, final String field, final String id) {
		this.conn = conn;
		this.sobject = object;
		this.field = field;
		this.id = id;
	}
}
