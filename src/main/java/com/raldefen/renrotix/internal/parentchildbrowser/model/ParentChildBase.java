/*
 * Abstract node of the parent/child browser tree, built for lazy loading. Each node takes its
 * connection and viewer from its parent when constructed; root nodes get them through setConn and
 * setViewer. fetchDetails calls the subclass's loadDetails under a lock, sorts the result by
 * label, stores it as children and refreshes the viewer. The SOQL helpers select Id, name fields
 * and configured fields. They add child relationships as subqueries or parent relationships as
 * dotted paths, twenty relationships per query. Node identity is a random UUID per instance, not a
 * record id.
 */
package com.raldefen.renrotix.internal.parentchildbrowser.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.SobjectUtils;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.parentchildbrowser.ParentChildService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

public abstract class ParentChildBase
		implements ChildrenProvider<ParentChildBase> {

	/**
	 * Relationship batch sizes; more applicable relationships than this split into several
	 * queries.
	 */
	private static final int MAX_CHILD_REFS_PER_SOQL = 20;
	private static final int MAX_PARENT_REFS_PER_SOQL = 20;
	/**
	 * Row limit put on subqueries of child objects that are not queryMoreable; ParentChildChild
	 * reads a total equal to it as possibly truncated.
	 */
	protected static final int NO_QUERYMORE_LIMIT = 1000;

	/**
	 * Serializes loadDetails so concurrent fetchDetails calls on one node load only once.
	 */
	private Object loaderLock = new Object();
	private Object loader;
	/**
	 * True only while loadDetails runs; the finally block resets it even on failure.
	 */
	private AtomicBoolean loading = new AtomicBoolean();

	/**
	 * Random per instance, so two nodes for the same record are never equal.
	 */
	private String id = Utils.randomUuid();
	private String name;
	private ParentChildBase parent;
	private StyledString label;
	private Image image;

	protected List<ParentChildBase> children;
	protected Connection conn;
	protected TreeViewer viewer;

	/**
	 * A null parent leaves conn and viewer unset until setConn and setViewer are called.
	 */
	public ParentChildBase(ParentChildBase parent) {
		this.parent = parent;
		if (parent != null) {
			conn = parent.getConn();
			viewer = parent.getViewer();
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ParentChildBase setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public List<ParentChildBase> getChildren() {
		return this.children;
	}

	public List<ParentChildBase> getChildrenWithoutCheck() {
		return this.children;
	}

	public Object[] getChildrenArray() {
		// Null means not loaded yet, which is different from an empty array for a loaded node with
		// no children.
		return children == null ? null : children.toArray();
	}

	public ParentChildBase setChildren(List<ParentChildBase> children) {
		this.children = children;
		return this;
	}

	public ParentChildBase addChild(ParentChildBase child) {
		// Creating the list here also makes isDetailsAvailable true, so fetchDetails will not load
		// over added children.
		if (children == null)
			children = new ArrayList<>();
		child.setParent(this);
		children.add(child);

		return this;
	}

	/**
	 * Sorts by name at every level; sort only reorders this node's direct children.
	 */
	public void sortDeep() {
		if (children == null)
			return;
		children.sort(TypeUtils.compare(o -> o.getName()));
		for (ParentChildBase child : children)
			child.sortDeep();
	}

	public void sort() {
		if (children == null)
			return;
		children.sort(TypeUtils.compare(o -> o.getName()));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParentChildBase other = (ParentChildBase) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public ParentChildBase getParent() {
		return parent;
	}

	public ParentChildBase setParent(ParentChildBase parent) {
		this.parent = parent;
		return this;
	}

	public StyledString getLabel() {
		// Cached until clearLabel, which fetchDetails calls so labels can reflect the loaded
		// children.
		if (label == null)
			label = getLabelInternal();
		return label;
	}

	public Image getImage() {
		if (image == null)
			image = UIResources.getImage(getImageId());
		return image;
	}

	abstract protected StyledString getLabelInternal();

	abstract protected String getImageId();

	public Connection getConn() {
		return conn;
	}

	public ParentChildBase setConn(Connection conn) {
		this.conn = conn;
		return this;
	}

	public boolean isDetailsAvailable() {
		// Nodes that never have children are always available; others become available once
		// children is non-null, even when empty.
		return hasChildren() ? children != null : true;
	}

	public boolean hasChildren() {
		return true;
	}

	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null, null, monitor);
	}

	public void fetchDetails(Runnable onSuccess, Consumer<Exception> onError, IProgressMonitor monitor) {
		// Fast path without the lock: the label is reset and the viewer is refreshed for the
		// already loaded node.
		if (isDetailsAvailable()) {
			clearLabel();
			fireLoadingSuccess();
			Utils.call(onSuccess);
			return;
		}
		// first caller loads the details,
		// later callers find them already available
		synchronized (loaderLock) {
			// A caller that waited on the lock finds the details loaded by the first caller and
			// only runs onSuccess.
			if (isDetailsAvailable()) {
				Utils.call(onSuccess);
				return;
			}

			loading.set(true);
			try {
				List<ParentChildBase> loaded = loadDetails(monitor);
				// Sorting happens before assignment, so the children field never holds an unsorted
				// list.
				sortChildren(loaded);
				children = loaded;
				loading.set(false);
				clearLabel();
				fireLoadingSuccess();
				Utils.call(onSuccess);
			} catch (Exception e) {
				// On failure children stays null, so a later call retries; onSuccess is not run.
				if (onError != null)
					onError.accept(e);
				else
					Utils.handleException(e);
				fireLoadingError();

			} finally {
				loading.set(false);
			}
		}
	}

	/**
	 * Orders by the label text, which computes and caches each child's label.
	 */
	protected void sortChildren(List<ParentChildBase> children) {
		if (children == null)
			return;
		Collections.sort(children, TypeUtils.compare(o -> o.getLabel().toString()));
	}

	/**
	 * Default loadDetails yields an empty list, leaving the node loaded with no children.
	 */
	protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
		return new ArrayList<>();
	}

	public void clearLabel() {
		label = null;
	}

	protected void fireLoadingSuccess() {
		Utils.refreshViewer(viewer, this);
	}

	protected void fireLoadingError() {
	}

	/**
	 * Placeholder node created once per node and shown while its children load.
	 */
	public Object getLoader() {
		if (loader == null)
			loader = new ParentChildLoading();
		return loader;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public ParentChildBase setViewer(TreeViewer viewer) {
		this.viewer = viewer;
		return this;
	}

	/**
	 * Placeholder row with no parent or children that serves as its own loader.
	 */
	public static class ParentChildLoading extends ParentChildBase {

		public ParentChildLoading() {
			super(null);
		}

		@Override
		public StyledString getLabelInternal() {
			return new StyledString("Loading...");
		}

		@Override
		protected String getImageId() {
			return "icons2/buildLoadChanges.png";
		}

		@Override
		public Object getLoader() {
			return this;
		}

		@Override
		public boolean hasChildren() {
			return false;
		}

		public boolean isChildrenAvailable() {
			return true;
		}

		@Override
		public String getSobjName() {
			return null;
		}

	}

	public Object[] getLoaderArray() {
		return Dtils.listOf(getLoader()).toArray();
	}

	/**
	 * Builds one query when no child relationship applies. Otherwise it builds one query per batch
	 * of twenty relationships, each repeating the parent fields and the same id filter. For
	 * example, 45 applicable relationships give three queries with 20, 20 and 5 subqueries.
	 */
	protected List<String> getChildRecordSoqls(String sobjName, List<String> ids, IProgressMonitor monitor) {
		SobjectDetails sobject = conn.getSobject(sobjName, monitor);
		List<String> parentFields = getFields(sobjName);
		List<ChildField> childFields = sobject.getChildRelationships().stream()
				.filter(childField -> isChildFieldApplicable(childField))
				.collect(Collectors.toList());

		if (childFields.isEmpty())
			return Dtils.listOf("select " + joinSoqlFields(parentFields) + " from " + sobjName + " where id in " + Dtils.joinAsInClause(ids));

		List<List<ChildField>> childFieldsList = Dtils.splitLists(childFields, MAX_CHILD_REFS_PER_SOQL);
		return childFieldsList.stream().map(childFieldsBatch -> {
			List<String> fields = childFieldsBatch.stream().map(childField -> {
				SobjectDetails childSobj = conn.getSobject(childField.getChildSObject(), monitor);
				String limitClause = "";
				// Child objects that are not queryMoreable get a limit of NO_QUERYMORE_LIMIT rows
				// in their subquery.
				if (!childSobj.isQueryMoreable())
					limitClause = " limit " + NO_QUERYMORE_LIMIT;
				return "(select " + joinSoqlFields(getFields(childField.getChildSObject())) + " from " + childField.getRelationshipName() + " " + limitClause + ")";
			}).collect(Collectors.toList());

			// The parent object's own fields go before the subqueries in the select list.
			fields.addAll(0, parentFields);
			return "select " + joinSoqlFields(fields) + " from " + sobjName + " where id in " + Dtils.joinAsInClause(ids);
		}).collect(Collectors.toList());
	}

	private boolean isChildFieldApplicable(ChildField childField) {
		// Keeps only named relationships that are not on the ignore lists. It also drops children
		// that lack a queryable summary or whose object name ends in __b.
		if (Dtils.isBlank(childField.getRelationshipName()))
			return false;

		List<String> ignoredChildObjects = Dtils.listOf("UserFieldAccess", "UserEntityAccess", "NetworkUserHistoryRecent", "RecordActionHistory");
		if (Dtils.containsIgnoreCase(ignoredChildObjects, childField.getChildSObject()))
			return false;

		List<String> ignoredChildFields = Dtils.listOf("NotesAndAttachments", "OutgoingEmailRelations");
		if (Dtils.containsIgnoreCase(ignoredChildFields, childField.getRelationshipName()))
			return false;

		SobjectSummary sum = conn.getSobjectSummary(childField.getChildSObject());
		if (sum == null || !sum.isQueryable())
			return false;

		// skip objects whose name ends with __b
		if (sum.getName().endsWith("__b"))
			return false;

		return true;
	}

	/**
	 * For each parent relationship in a batch of twenty, selects Rel.Id plus Rel.<field> for every
	 * field getFields gives the parent object, then appends this object's own fields. The
	 * duplicate Rel.Id that results from getFields starting with Id is removed by joinSoqlFields.
	 */
	protected List<String> getParentRecordSoqls(String sobjName, List<String> ids, IProgressMonitor monitor) {
		SobjectDetails sobject = conn.getSobject(sobjName, monitor);
		List<String> fields = getFields(sobjName);
		List<List<ParentField>> parentFieldsList = Dtils.splitLists(sobject.getParentFields().stream()
				.filter(parentField -> isParentFieldApplicable(parentField))
				.collect(Collectors.toList()), MAX_PARENT_REFS_PER_SOQL);

		if (parentFieldsList.isEmpty())
			return Dtils.listOf("select " + joinSoqlFields(fields) + " from " + sobjName + " where id in " + Dtils.joinAsInClause(ids));

		return parentFieldsList.stream().map(parentFields -> {
			List<String> fieldsList = new ArrayList<>();
			for (ParentField pfld : parentFields) {
				SobjectDetails pSobj = conn.getSobject(pfld.getObjectName(), monitor);
				fieldsList.add(pfld.getRelationshipName() + ".Id");
				fieldsList.addAll(getFields(pSobj.getName()).stream()
						.map(pfldName -> pfld.getRelationshipName() + "." + pfldName)
						.collect(Collectors.toList()));
			}
			fieldsList.addAll(fields);
			return "select " + joinSoqlFields(fieldsList) + " from " + sobjName + " where id in " + Dtils.joinAsInClause(ids);
		}).collect(Collectors.toList());
	}

	protected String getRecordSoql(String sobjName, List<String> ids) {
		return "select " + joinSoqlFields(getFields(sobjName)) + " from " +
				sobjName + " where id in " + Dtils.joinAsInClause(ids);
	}

	/**
	 * Order is Id, then name fields, then additional fields; repeats are left for joinSoqlFields
	 * to remove.
	 */
	protected List<String> getFields(String sobjName) {
		List<String> fields = Dtils.listOf(getAdditionalFields(sobjName));
		fields.addAll(0, SobjectUtils.getNameFields(conn, sobjName));
		fields.add(0, "Id");
		return fields;
	}

	private String joinSoqlFields(List<String> fields) {
		// Removes duplicates ignoring case before comma-joining, so Id and id appear once.
		return Dtils.join(Dtils.dedupeIgnoreCase(fields), ", ");
	}

	/**
	 * Returns nothing until the connection has the object's details. Configured fields are kept
	 * only when valid for SOQL, without repeats. With none configured, history objects get Field,
	 * OldValue and NewValue.
	 */
	protected List<String> getAdditionalFields(String sobjName) {
		List<String> fields = new ArrayList<>();
		SobjectDetails sobj = conn.getSobjectInProgress(sobjName);
		if (sobj == null)
			return fields;

		// configured preference fields
		fields = ParentChildService.instance.getAdditionalFields(sobjName);
		if (Dtils.isNotBlank(fields)) {
			return fields.stream()
					.filter(fld -> conn.isValidSoqlField(sobjName, fld))
					.distinct()
					.collect(Collectors.toList());
		}

		if (sobj.isHistoryObject())
			return Dtils.listOf("Field", "OldValue", "NewValue");

		return fields;
	}

	/**
	 * Rejects unnamed relationships, the CreatedBy and LastModifiedBy audit links, and targets
	 * that lack a queryable summary or end in __b.
	 */
	private boolean isParentFieldApplicable(ParentField parentField) {
		if (Dtils.isBlank(parentField.getRelationshipName()))
			return false;

		List<String> ignoredParentFields = Dtils.listOf("LastModifiedBy", "CreatedBy");
		if (Dtils.containsIgnoreCase(ignoredParentFields, parentField.getRelationshipName()))
			return false;

		SobjectSummary sum = conn.getSobjectSummary(parentField.getObjectName());
		if (sum == null || !sum.isQueryable())
			return false;

		// skip objects whose name ends with __b
		if (sum.getName().endsWith("__b"))
			return false;

		return true;
	}

	/**
	 * Runs one query for the ids and wraps each returned record as a ParentChildRecord under this
	 * node.
	 */
	protected List<ParentChildBase> getRecords(String sobjName, List<String> ids, IProgressMonitor monitor) {
		List<ParentChildBase> children = new ArrayList<>();
		SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, getRecordSoql(sobjName, ids)), monitor);
		for (SfdcRecord rec : state.getRecords()) {
			ParentChildRecord recordContainer = new ParentChildRecord(this, sobjName, rec, null);
			children.add(recordContainer);
		}
		return children;
	}

	public void clearChildren() {
		// Resetting to null makes isDetailsAvailable false, so the next fetchDetails reloads.
		children = null;
	}

	abstract public String getSobjName();
}
