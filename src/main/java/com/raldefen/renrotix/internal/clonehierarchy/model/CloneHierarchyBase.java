/*
 * Builds a lazily loaded tree of record nodes for a tree viewer, and builds the SOQL strings that
 * subclasses use to fill it. Each node gets its connection and viewer from its parent when it is
 * constructed. fetchDetails calls the subclass's loadDetails under a per-node lock, sorts the
 * result by label, stores it as the children, clears the cached label and refreshes the viewer. A
 * null children list means "not loaded yet", while an empty list means "loaded with nothing". The
 * query helpers put child-relationship subqueries or parent lookup paths into batches of 20 per
 * query and remove duplicate field names without regard to case.
 */
package com.raldefen.renrotix.internal.clonehierarchy.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.clonehierarchy.CloneHierarchyService;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.editor.queryeditor.SobjectUtils;
import com.raldefen.renrotix.internal.model.ParentField;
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

public abstract class CloneHierarchyBase implements ChildrenProvider<CloneHierarchyBase> {

	/**
	 * Each child-record query carries at most 20 subqueries. For example, 45 applicable
	 * relationships give batches of 20, 20 and 5, so three queries are built and each repeats the
	 * record's own fields.
	 */
	private static final int MAX_CHILD_REFS_PER_SOQL = 20;
	private static final int MAX_PARENT_REFS_PER_SOQL = 20;
	/**
	 * Subqueries on child objects that cannot use queryMore get " limit 1000". CloneHierarchyChild
	 * shows a total equal to this value as "?".
	 */
	protected static final int NO_QUERYMORE_LIMIT = 1000;

	/**
	 * Serialises loadDetails for this node, so concurrent fetchDetails calls load it only once.
	 */
	private Object loaderLock = new Object();

	/**
	 * Placeholder node, created on first use by getLoader.
	 */
	private Object loader;

	private AtomicBoolean loading = new AtomicBoolean();

	/**
	 * A new random id for each instance. hashCode and equals use only this id, so two nodes for
	 * the same record are unequal unless they are the same object.
	 */
	private String id = Utils.randomUuid();
	private String name;

	private CloneHierarchyBase parent;

	private StyledString label;

	private Image image;

	protected List<CloneHierarchyBase> children;
	protected Connection conn;
	protected TreeViewer viewer;

	/**
	 * A root has a null parent, so conn and viewer stay null until setConn and setViewer are
	 * called. Subclass constructors read conn right away, so their parent must already have a
	 * connection.
	 */
	public CloneHierarchyBase(CloneHierarchyBase parent) {
		super();
		this.parent = parent;
		if(parent != null) {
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

	public CloneHierarchyBase setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public List<CloneHierarchyBase> getChildren() {
		return children;
	}

	public List<CloneHierarchyBase> getChildrenWithoutCheck() {
		return children;
	}

	/**
	 * Returns null rather than an empty array while the node is not loaded.
	 */
	public Object[] getChildrenArray() {
		return children == null ? null : children.toArray();
	}

	public CloneHierarchyBase setChildren(List<CloneHierarchyBase> children) {
		this.children = children;
		return this;
	}

	/**
	 * Creates the list on the first add and points the child back at this node. The child is not
	 * removed from any earlier parent.
	 */
	public CloneHierarchyBase addChild(CloneHierarchyBase child) {
		if(children == null) {
			children = new ArrayList<>();
		}

		child.setParent(this);
		children.add(child);
		return this;
	}

	/**
	 * Sorts every level below this node by name. sort() sorts only the direct children.
	 */
	public void sortDeep() {
		if(children == null) {
			return;
		}
		children.sort(TypeUtils.compare(o -> o.getName()));

		for(CloneHierarchyBase child : children) {
			child.sortDeep();
		}
	}

	public void sort() {
		if(children == null) {
			return;
		}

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
		CloneHierarchyBase other = (CloneHierarchyBase) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public CloneHierarchyBase getParent() {
		return parent;
	}

	public CloneHierarchyBase setParent(CloneHierarchyBase parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * The label is cached until clearLabel is called. fetchDetails clears it after loading so that
	 * subclasses can add child counts to it.
	 */
	public StyledString getLabel() {
		if(label == null) {
			label = getLabelInternal();
		}

		return label;
	}

	/**
	 * @see UIResources - use UIResources#getImage
	 */
	public Image getImage() {
		if(image == null) {
			image = UIResources.getImage(getImageId());
		}

		return image;
	}

	protected abstract StyledString getLabelInternal();
	protected abstract String getImageId();

	public Connection getConn() {
		return conn;
	}

	public CloneHierarchyBase setConn(Connection conn) {
		this.conn = conn;
		return this;
	}

	//--------- Fetching details ---------------

	public boolean isDetailsAvailable() {
		// Nodes without children always count as available. Other nodes count as available once
		// children is non-null, even if the list is empty.
		return hasChildren() ? children != null : true;
	}

	public boolean hasChildren() {
		return true;
	}

	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null, null, monitor);
	}

	/**
	 * Uses double-checked loading. The first check skips the lock once the node is loaded. The
	 * second check, inside the lock, covers a thread that waited while another thread finished the
	 * load. On failure children stays null, so a later call tries again. onSuccess runs while the
	 * lock is held.
	 */
	public void fetchDetails(Runnable onSuccess, Consumer<Exception> onError, IProgressMonitor monitor) {
		if(isDetailsAvailable()) {
			clearLabel();
			fireLoadingSuccess();
			Utils.call(onSuccess);
			return;
		}

		synchronized (loaderLock) {
			if(isDetailsAvailable()) {
				Utils.call(onSuccess);
				return;
			}

			loading.set(true);

			try {
				// The list is sorted before it is assigned, so readers of children never see it
				// unsorted.
				List<CloneHierarchyBase> loaded = loadDetails(monitor);
				sortChildren(loaded);
				children = loaded;
				loading.set(false);
				clearLabel();
				fireLoadingSuccess();
				Utils.call(onSuccess);
			} catch (Exception e) {
				// A supplied onError replaces the default handling. fireLoadingError runs in both
				// cases.
				if(onError != null) {
					onError.accept(e);
				} else {
					Utils.handleException(e);
				}
				fireLoadingError();
			} finally {
				// Clears the flag on the exception path as well.
				loading.set(false);
			}
		}
	}

	protected void sortChildren(List<CloneHierarchyBase> children) {
		if(children == null) {
			return;
		}

		// Sorting by label calls getLabel on each child, which also fills that child's label
		// cache.
		Collections.sort(children, TypeUtils.compare(o -> o.getLabel().toString()));
	}

	/**
	 * By default a node loads an empty list, so a subclass that does not override this shows no
	 * children.
	 */
	protected List<CloneHierarchyBase> loadDetails(IProgressMonitor monitor) {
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
	 * The placeholder has no parent, connection or viewer.
	 */
	public Object getLoader() {
		if(loader == null) {
			loader = new CloneHierarchyLoading();
		}

		return loader;
	}

	/**
	 * A "Loading..." row. getLoader returns the node itself, and hasChildren is false, so this
	 * node always counts as loaded and never queries anything.
	 */
	public static class CloneHierarchyLoading extends CloneHierarchyBase {

		public CloneHierarchyLoading() {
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
		return Dtils.listOf(new Object[] {getLoader()}).toArray();
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public CloneHierarchyBase setViewer(TreeViewer viewer) {
		this.viewer = viewer;
		return this;
	}

	//-------------------------------------------------
	//---------- Methods for children
	//-------------------------------------------------

	protected List<String> getChildRecordSoqls(String sobjName, List<String> ids, IProgressMonitor monitor) {
		// Builds one query per batch of applicable child relationships. Each query selects the
		// record's fields followed by one subquery per relationship, such as "(select Id, ... from
		// Contacts )". If no relationship qualifies, it returns a single plain query for the ids.
		SobjectDetails sobject = conn.getSobject(sobjName, monitor);
		List<String> parentFields = getFields(sobjName);

		List<ChildField> childFields = sobject.getChildRelationships()
				.stream()
				.filter(childField -> isChildFieldApplicable(childField))
				.collect(Collectors.toList());

		if(childFields.isEmpty()) {
			return Dtils.listOf("select "
				+ joinSoqlFields(parentFields)
				+ " from " + sobjName
				+ " where id in " + Dtils.joinAsInClause(ids));
		}
	
		List<List<ChildField>> childFieldsList = Dtils.splitLists(childFields, MAX_CHILD_REFS_PER_SOQL);
	
		return childFieldsList.stream().map(childFieldsBatch -> {
			List<String> fields = childFieldsBatch.stream()
					.map(childField -> {
						SobjectDetails childSobj = conn.getSobject(childField.getChildSObject(), monitor);

						String limitClause = "";
						// Only non-queryMoreable child objects are limited. Other subqueries
						// return everything the server sends.
						if(!childSobj.isQueryMoreable()) {
							limitClause = " limit " + NO_QUERYMORE_LIMIT;
						}

						return "(select "
								+ joinSoqlFields(getFields(childField.getChildSObject()))
								+ " from " + childField.getRelationshipName()
								+ " " + limitClause + ")";
					})
					.collect(Collectors.toList());
	
			// The record's own fields go first, so every batch also returns them.
			fields.addAll(0, parentFields);
	
			return "select "
				+ joinSoqlFields(fields)
				+ " from " + sobjName
				+ " where id in " + Dtils.joinAsInClause(ids);
		}).collect(Collectors.toList());
	}

	/**
	 * Rejects relationships that have no relationship name, child objects and relationships on the
	 * ignore lists (matched without regard to case), child objects that are unknown or not
	 * queryable, and names ending in "__b".
	 */
	private boolean isChildFieldApplicable(ChildField childField) {

		if(Dtils.isBlank(childField.getRelationshipName())) {
			return false;
		}
		
		List<String> ignoredChildObjects = Dtils.listOf("UserFieldAccess", "UserEntityAccess",
				"NetworkUserHistoryRecent", "RecordActionHistory");
		if(Dtils.containsIgnoreCase(ignoredChildObjects, childField.getChildSObject())) {
			return false;
		}

		List<String> ignoredChildFields = Dtils.listOf("NotesAndAttachments", "OutgoingEmailRelations");
		if(Dtils.containsIgnoreCase(ignoredChildFields, childField.getRelationshipName())) {
			return false;
		}

		// A null summary means the connection does not know the child object, so it is skipped.
		SobjectSummary sum = conn.getSobjectSummary(childField.getChildSObject());
		if(sum == null || !sum.isQueryable()) {
			return false;
		}

		return !sum.getName().endsWith("__b");	//Big Object
	}

	/**
	 * If parent field relationship empty, it may be just a lookup or else object api may not be queryable 
	 */
	private boolean isParentFieldApplicable(ParentField parentField) {
		if(Dtils.isBlank(parentField.getRelationshipName())) {
			return false;
		}

		// The audit lookups are always left out of parent queries.
		List<String> ignoredParentFields = Dtils.listOf("LastModifiedBy", "CreatedBy");
		if(Dtils.containsIgnoreCase(ignoredParentFields, parentField.getRelationshipName())) {
			return false;
		}

		SobjectSummary sum = conn.getSobjectSummary(parentField.getObjectName());
		if(sum == null || !sum.isQueryable()) {
			return false;
		}

		return !sum.getName().endsWith("__b");	//Big Object
	}

	/**
	 * Builds one query per batch of at most 20 applicable lookups. Each lookup adds its path Id
	 * plus the parent object's fields through the path; for example, an Account lookup adds
	 * "Account.Id, Account.Name, ...". The record's own fields are appended at the end.
	 */
	protected List<String> getParentRecordSoqls(String sobjName, List<String> ids, IProgressMonitor monitor) {
		SobjectDetails sobject = conn.getSobject(sobjName, monitor);
		List<String> fields = getFields(sobjName);

		List<ParentField> parentFields = sobject.getParentFields().stream()
				.filter(parentField -> isParentFieldApplicable(parentField))
				.collect(Collectors.toList());

		List<List<ParentField>> parentFieldsList = Dtils.splitLists(parentFields, MAX_PARENT_REFS_PER_SOQL);

		// If no lookup qualifies, a single query for the record's own fields is returned.
		if(parentFieldsList.isEmpty()) {
			return Dtils.listOf("select "
					+ joinSoqlFields(fields)
					+ " from " + sobjName
					+ " where id in " + Dtils.joinAsInClause(ids));
		}

		return parentFieldsList.stream().map(parentFieldsBatch -> {
			List<String> fieldsList = new ArrayList<>();

			for(ParentField pfld : parentFieldsBatch) {
				SobjectDetails pSobj = conn.getSobject(pfld.getObjectName(), monitor);
				// getFields also starts with "Id", so "X.Id" is added twice. joinSoqlFields then
				// drops the second copy.
				fieldsList.add(pfld.getRelationshipName() + ".Id");
				fieldsList.addAll(getFields(pSobj.getName())
						.stream()
						.map(pfldName -> pfld.getRelationshipName() + "." + pfldName)
						.collect(Collectors.toList()));
			}

			fieldsList.addAll(fields);

			return "select "
				+ joinSoqlFields(fieldsList)
				+ " from " + sobjName
				+ " where id in " + Dtils.joinAsInClause(ids);
		}).collect(Collectors.toList());
	}

	/**
	 * Selects only the object's own fields for all given ids, in one query.
	 */
	protected String getRecordSoql(String sobjName, List<String> ids) {
		return "select " + joinSoqlFields(getFields(sobjName)) 
				+ " from " + sobjName
				+ " where id in " + Dtils.joinAsInClause(ids);
	}

	/**
	 * The result is ordered "Id", then the name fields from SobjectUtils, then the additional
	 * fields. Duplicates are possible here and are removed only when the fields are joined.
	 */
	protected List<String> getFields(String sobjName) {
		List<String> fields = Dtils.listOf(getAdditionalFields(sobjName));
		fields.addAll(0, SobjectUtils.getNameFields(conn, sobjName));	//Add expanded lookup name field
		fields.add(0, "Id");
		return fields;
	}

	/**
	 * Removes duplicates without regard to case, so "Id" and "ID" appear once, and joins the rest
	 * with ", ".
	 */
	private String joinSoqlFields(List<String> fields) {
		return Dtils.join(Dtils.dedupeIgnoreCase(fields), ", ");
	}

	/**
	 * Returns an empty list when the object's describe is not already held. Otherwise it returns
	 * the fields configured in CloneHierarchyService, kept only if they are valid SOQL fields for
	 * the object and with duplicates removed. If nothing is configured, history objects get their
	 * change columns and other objects get the service's result unchanged.
	 */
	protected List<String> getAdditionalFields(String sobjName) {
		List<String> fields = new ArrayList<>();

		SobjectDetails sobj = conn.getSobjectInProgress(sobjName);	//Will load only if already available
		if(sobj == null) {
			return fields;
		}

		fields = CloneHierarchyService.instance.getAdditionalFields(sobjName);
		if(Dtils.isNotBlank(fields)) {
			return fields.stream()
				.filter(fld -> conn.isValidSoqlField(sobjName, fld))
				.distinct()
				.collect(Collectors.toList());
		}

		if(sobj.isHistoryObject()) {
			return Dtils.listOf("Field", "OldValue", "NewValue");
		}

		return fields;
	}

	/**
	 * Wraps each returned row as a record node with a null field name. All ids go into one query.
	 */
	protected List<CloneHierarchyBase> getRecords(String sobjName, List<String> ids, IProgressMonitor monitor) {
		List<CloneHierarchyBase> children = new ArrayList<>();

		SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, getRecordSoql(sobjName, ids)), monitor);
		
		for(SfdcRecord rec : state.getRecords()) {
			CloneHierarchyRecord recordContainer = new CloneHierarchyRecord(this, sobjName, rec, null);
			children.add(recordContainer);
		}

		return children;
	}

	/**
	 * Resets the node to "not loaded", so the next fetchDetails runs loadDetails again.
	 */
	public void clearChildren() {
		children = null;
	}

	public abstract String getSobjName();
}
