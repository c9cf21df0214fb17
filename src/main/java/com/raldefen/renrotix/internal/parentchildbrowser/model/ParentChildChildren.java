/*
 * Builds the "Children" node under a record in the parent/child browser. It asks the base class
 * for child-relationship SOQL queries on this one record id and runs each query. Every
 * related-record set found in a result row is wrapped as a ParentChildChild node. Each new child
 * node is fetched at once, so the whole branch is loaded inside this node's own load and under the
 * same progress monitor. The label adds the child count once loading has filled children.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildChildren extends ParentChildBase {
	
	private String sobjName;
	private String id;
	private SobjectDetails sobj;

	public ParentChildChildren(ParentChildBase parent, String sobjName, String id) {
		super(parent);
		this.sobjName = sobjName;
		// The object description is looked up once here; loadDetails later takes its name for
		// every child node it builds.
		this.sobj = conn.getSobjectInProgress(sobjName);
		this.id = id;
	}
	
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString("Children");
		if(children != null)
			string.append(" [" + children.size() + "]", StyledString.QUALIFIER_STYLER);
		return string;
	}
	
	protected String getImageId() {
		return "icons2/subtypes.png;icons2/subtypes_dark.png";
	}

	protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
		List<String> soqls = getChildRecordSoqls(sobjName, Dtils.listOf(id), monitor);
		List<ParentChildBase> children = new ArrayList<>();
		// get all child records, create child node for each of them
		for (String soql : soqls) {
			SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);
			for (SfdcRecord rec : state.getRecords()) {
				for (String childField : rec.getValues().keySet()) {
					Object value = rec.getValue(childField);
					// Only subquery results, which arrive as SfdcRecordSet values, become child
					// nodes; nulls and plain field values in the row are skipped.
					if (value == null || !(value instanceof SfdcRecordSet) )
						continue;
					ParentChildChild child = new ParentChildChild(this, sobj.getName(), id, (SfdcRecordSet) value, childField);
					children.add(child);
					// Loaded right away rather than lazily, so each child's records are ready by
					// the time this node's list is returned.
					child.fetchDetails(null, null, monitor);
				}
			}
		}
		return children;
	}
	
	@Override
	public String getSobjName() {
		return sobjName;
	}

}
