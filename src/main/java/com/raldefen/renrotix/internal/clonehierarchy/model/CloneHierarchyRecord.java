/*
 * Builds the tree node for one record in the clone hierarchy. When the record was reached through
 * a lookup field, the node works on the object that field points to (the effective object) rather
 * than on the object holding the field. Expanding the node creates two child groups, parents then
 * children, and each is fetched right away with the caller's monitor. After loading, the node
 * refreshes itself in the viewer and opens two levels.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.SobjectUtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class CloneHierarchyRecord extends CloneHierarchyBase {

	private String sobjName;
	private SfdcRecord record;
	/**
	 * Lookup field on sobjName through which this record was reached; blank for a record listed
	 * directly.
	 */
	private String parentField;
	private String parentSobjName;
	/**
	 * Lookup target when parentField is set, otherwise sobjName; labels, extra fields and both
	 * child groups use this name.
	 */
	private String effectiveSobjName;
	private SobjectDetails sobj;
	/**
	 * Holds the children group built by the last loadDetails call.
	 */
	private CloneHierarchyChildren parentChildren;
	

	public CloneHierarchyRecord(CloneHierarchyBase parent, String sobjName, SfdcRecord record, String parentField) {
		super(parent);
		this.sobjName = sobjName;
		this.record = record;
		this.parentField = parentField;
		// Only a non-blank parentField is resolved, so parentSobjName stays null and firstNotBlank
		// below falls back to sobjName.
		if (Dtils.isNotBlank(parentField))
			this.parentSobjName = conn.getSobjectInProgress(sobjName).getParentField(parentField).getObjectName();
		this.effectiveSobjName = Dtils.firstNotBlank(parentSobjName, sobjName);
		this.sobj = conn.getSobjectInProgress(effectiveSobjName);
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString string = new StyledString();
		// Prefixes the label with the path, e.g. "AccountId (Account)> ".
		if (Dtils.isNotBlank(parentField)) {
			String parentSobjName = conn.getSobjectInProgress(sobjName).getParentField(parentField).getObjectName();
			string.append(parentField + " (" + parentSobjName + ")> ", StyledString.COUNTER_STYLER);
		}
		
		// add name
		String primaryValue = Dtils.firstNotBlank(record.getString(SobjectUtils.getNameFields(conn, effectiveSobjName).get(0)), record.getId());
		string.append(primaryValue);
		
		// add additional fields, include Id field always
		List<String> additionalFields = Dtils.listOf(getAdditionalFields(effectiveSobjName));
		// Id is always shown, so it is appended when the configured field list lacks it in any
		// letter case.
		if (!Dtils.containsIgnoreCase(additionalFields, "Id"))
			additionalFields.add("Id");

		string.append(" [", StyledString.QUALIFIER_STYLER);
		// Blank values are skipped and a space goes only between shown pairs: with Email blank and
		// Id set, the result is " [Id=<id>]".
		boolean skipSpace = true;
		for(String field : additionalFields) {
			String value = record.getString(field);
			if (Dtils.isNotBlank(value)) {
				if (!skipSpace)
					string.append(" ");
				else
					skipSpace = false;
				string.append(field + "=", StyledString.QUALIFIER_STYLER).append(value);
			}
		}
		string.append("]", StyledString.QUALIFIER_STYLER);
		return string;
	}

	@Override
	protected String getImageId() {
		return "icons2/showCurrentFrame.png;icons2/showCurrentFrame_dark.png";
	}

	@Override
	public boolean hasChildren() {
		// Records of history objects are shown as leaves.
		return !sobj.getObjectCategory().isHistory();
	}

	@Override
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
		List<CloneHierarchyBase> children = new ArrayList<>();

		// add parent items
		CloneHierarchyParents parents = new CloneHierarchyParents(this, effectiveSobjName, record.getId());
		// Parents are added before children, which fixes the order the two groups appear in.
		parents.fetchDetails(null, null, monitor);
		children.add(parents);
		
		// add children items
		parentChildren = new CloneHierarchyChildren(this, effectiveSobjName, record.getId());
		parentChildren.fetchDetails(null, null, monitor);
		children.add(parentChildren);

		return children;
	}

	@Override
	protected void fireLoadingSuccess() {
		Utils.refreshViewer(viewer, this);
		Utils.syncExec(()-> viewer.expandToLevel(this, 2));
	}

	@Override
	protected void sortChildren(List<CloneHierarchyBase> children) {
	}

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
