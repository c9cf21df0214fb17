/*
 * Represents one record in the browser tree and expands it into two sub-nodes, Parents and
 * Children, both loaded eagerly for the record's id. The object type used for all lookups is the
 * target of parentField when that field is given, otherwise sobjName. Its label shows the name
 * field or the id, followed by bracketed field=value pairs. After loading, it refreshes the viewer
 * and opens two levels below itself.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.SobjectUtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ParentChildRecord extends ParentChildBase {

	private String sobjName;
	private SfdcRecord record;
	private String parentField;
	private String parentSobjName;
	private String effectiveSobjName;
	private SobjectDetails sobj;
	private ParentChildChildren parentChildren;

	public ParentChildRecord(ParentChildBase parent, String sobjName, SfdcRecord record, String parentField) {
		super(parent);
		this.sobjName = sobjName;
		this.record = record;
		this.parentField = parentField;
		// For a record reached through a parent field, the field's target object replaces
		// sobjName; for example, a record reached via a Contact field AccountId gets Account as
		// its effective type.
		if(Dtils.isNotBlank(parentField))
			this.parentSobjName = conn.getSobjectInProgress(sobjName).getParentField(parentField).getObjectName();
		this.effectiveSobjName = Dtils.firstNotBlank(parentSobjName, sobjName);
		this.sobj = conn.getSobjectInProgress(effectiveSobjName);
	}

	protected StyledString getLabelInternal() {
		StyledString string = new StyledString();
		if(Dtils.isNotBlank(parentField)) {
			String parentSobjName = conn.getSobjectInProgress(sobjName).getParentField(parentField).getObjectName();
			string.append(parentField + " (" + parentSobjName + ")> ", StyledString.COUNTER_STYLER);
		}
		
		// Takes the first name field of the effective object, so getNameFields must return at
		// least one entry; when that value is blank, the record id is shown instead.
		String primaryValue = Dtils.firstNotBlank(record.getString(SobjectUtils.getNameFields(conn, effectiveSobjName).get(0)), record.getId());
		string.append(primaryValue);
		
		List<String> additionalFields = Dtils.listOf(getAdditionalFields(effectiveSobjName));
		// Id is added to the shown fields unless it is already listed under any letter case.
		if(!Dtils.containsIgnoreCase(additionalFields, "Id"))
			additionalFields.add("Id");
		
		string.append(" [", StyledString.QUALIFIER_STYLER);
		// skipSpace drops the separator only before the first non-blank field, so the result reads
		// like [Type=X Id=Y]; fields with blank values are left out entirely.
		boolean skipSpace = true;
		for(String field : additionalFields) {
			String value = record.getString(field);
			if(Dtils.isNotBlank(value)) {
				if(!skipSpace)
					string.append(" ");
				else
					skipSpace = false;
				string.append(field + "=", StyledString.QUALIFIER_STYLER).append(value);
			}
		}
		string.append("]", StyledString.QUALIFIER_STYLER);
		return string;
	}
	
	protected String getImageId() {
		return "icons2/showCurrentFrame.png;icons2/showCurrentFrame_dark.png";
	}

	@Override
	public boolean hasChildren() {
		// Records of history objects are shown as leaves, with no Parents or Children expansion
		// offered.
		return !sobj.getObjectCategory().isHistory();
	}
	
    protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    	List<ParentChildBase> children = new ArrayList<>();
    	
    	// Both sub-nodes use the effective object type, so a parent record is browsed as its own
    	// object, not as the object that refers to it.
    	ParentChildParents parents = (new ParentChildParents(this, effectiveSobjName, record.getId()));
    	parents.fetchDetails(null, null, monitor);
    	children.add(parents);
    	
       parentChildren = (new ParentChildChildren(this, effectiveSobjName, record.getId()));
       parentChildren.fetchDetails(null, null, monitor);
       children.add(parentChildren);
      
      return children;
     }
	
	protected void fireLoadingSuccess() {
		Utils.refreshViewer(viewer, this);
		// Expansion runs on the UI thread; level 2 opens this record and also its Parents and
		// Children nodes, so their contents show at once.
		Utils.syncExec(() -> viewer.expandToLevel(this, 2) );
	}
	
	/**
	 * Left empty so that the sub-nodes keep their insertion order: Parents first, then Children.
	 */
	protected void sortChildren(List<ParentChildBase> children) { }

	public SfdcRecord getRecord() {
		return record;
	}

	public String getEffectiveSobjName() {
		return effectiveSobjName;
	}
	
	@Override
	public String getSobjName() {
		return effectiveSobjName;
	}

}
