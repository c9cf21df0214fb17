/*
 * Supplies a JFace tree viewer with field-picker nodes for one sobject, gives them icons, and
 * tracks which leaf fields are checked. setSobject builds the root list from plain fields,
 * parent-relationship nodes and, when the options allow, child-relationship nodes. Relationship
 * nodes load their own children lazily in getChildren through the connection. The selection lives
 * in a map keyed by field id, and each of select, unselect, selectAll and unselectAll passes a
 * fresh list to the change handler. filterFields pushes a pattern into the nodes and refreshes the
 * viewer while a flag stops lazy loading; the selection methods do nothing until an sobject is
 * set.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeLabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

class FieldPickerWidgetContentProvider extends RfeLabelProvider implements ITreeContentProvider {
	private Connection conn;
	private List<FieldPickerBase> rootElements;
	private TreeViewer viewer;
	private String pattern;
	/**
	 * True only while filterFields is refreshing, so that getChildren does not fetch relationship
	 * children for nodes expanded by the refresh.
	 */
	private AtomicBoolean filtering = new AtomicBoolean(false);
	/**
	 * Keyed by field id, so selecting a second object with the same id replaces the first.
	 */
	private Map<String, FieldPickerField> selectedFields = new HashMap<>();
	private Consumer<List<FieldPickerField>> selectionChangeHandler;
	private FieldPickerOptions options;
	private SobjectDetails sobject;

	public FieldPickerWidgetContentProvider(Connection conn, FieldPickerOptions options,
			Consumer<List<FieldPickerField>> selectionChangeHandler) {
		this.conn = conn;
		this.options = options;
		this.selectionChangeHandler = selectionChangeHandler;

	}

	public FieldPickerWidgetContentProvider setConn(Connection conn) {
		this.conn = conn;
		return this;
	}

	/**
	 * Removing an id that is not selected still notifies the handler.
	 */
	public void unselect(FieldPickerBase fld) {
		if (sobject == null)
			return;

		selectedFields.remove(fld.getId());
		selectionChangeHandler.accept(getSelectedFields());
	}

	public void select(FieldPickerField obj) {
		if (sobject == null)
			return;

		selectedFields.put(obj.getId(), obj);
		selectionChangeHandler.accept(getSelectedFields());
	}

	public List<FieldPickerField> getSelectedFields() {
		return Dtils.listOf(selectedFields.values());
	}

	/**
	 * The handler is called twice: once with an empty list from unselectAll, then with every
	 * filtered leaf currently in the tree.
	 */
	public void selectAll() {
		if (sobject == null)
			return;

		unselectAll();
		selectedFields.putAll(getAllFilteredFields());
		selectionChangeHandler.accept(getSelectedFields());
	}

	public void unselectAll() {
		if (sobject == null)
			return;

		selectedFields.clear();
		selectionChangeHandler.accept(getSelectedFields());
	}

	/**
	 * Only leaves whose isFiltered is true are collected; relationship nodes that were never
	 * expanded have null children and contribute nothing.
	 */
	public Map<String, FieldPickerField> getAllFilteredFields() {
		Map<String, FieldPickerField> map = new HashMap<>();
		for (FieldPickerBase fld : rootElements) {
			traverse(map, fld);
		}

		return map;
	}

	/**
	 * Any node that is not a FieldPickerField is assumed to be a FieldPickerRefField; its own
	 * filter state is not checked, only that of its descendants.
	 */
	private Map<String, FieldPickerField> traverse(Map<String, FieldPickerField> map, FieldPickerBase fld) {
		if (fld instanceof FieldPickerField) {
			if (fld.isFiltered())
				map.put(fld.getId(), (FieldPickerField) fld);
		} else {
			FieldPickerRefField ref = (FieldPickerRefField) fld;
			if (ref.getChildren() == null)
				return map;

			for (FieldPickerBase child : ref.getChildren()) {
				traverse(map, child);
			}
		}

		return map;
	}

	public List<FieldPickerBase> getRootElements() {
		return rootElements;
	}

	public void setViewer(TreeViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Clears the selection without calling the handler. The root placeholder has null name and
	 * full name, and its level bounds how deep relationships go.
	 */
	public void setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		selectedFields.clear();

		if (sobject != null)
			rootElements = getSobjectChildren(sobject, new FieldPickerField(null, null), true, true);
		else
			rootElements = new ArrayList<>();
	}

	/**
	 * The input element is ignored; roots that do not match the current filter are hidden.
	 */
	public Object[] getElements(Object inputElement) {
		return rootElements.stream().filter(ele -> ele.isFiltered()).toArray();
	}

	/**
	 * Nodes get the name and full name of pfld, and relationship nodes get one level more than
	 * pfld. Parent nodes are added while pfld's level is below 5, and child nodes only while it is
	 * below 1. For example, expanding a parent node yields its fields and further parent nodes,
	 * but never child nodes.
	 */
	private List<FieldPickerBase> getSobjectChildren(SobjectDetails sobject, FieldPickerBase pfld,
			boolean includeParents, boolean includeChildren) {
		List<FieldPickerBase> elements = new ArrayList<>();
		elements.addAll(sobject.getFields().stream().filter(
						fld -> options.getFieldFilterer() == null ? true : options.getFieldFilterer().test(fld))
				.map(fld -> new FieldPickerField(fld.getName(), fld.getLabel()).setParentName(pfld.getName())
						.setParentFullName(pfld.getFullName()))
				.collect(Collectors.toList()));

		if (includeParents && pfld.getLevel() < 5)
			elements.addAll(sobject.getParentFields().stream().filter(fld -> Dtils.isNotBlank(fld.getRelationshipName()))
					.map(fld -> new FieldPickerParentField(fld.getRelationshipName(), fld.getRelationshipName())
							.setHostObject(sobject.getName()).setRefObject(fld.getObjectName())
							.setParentName(pfld.getName()).setParentFullName(pfld.getFullName())
							.setLevel(pfld.getLevel() + 1))
					.collect(Collectors.toList()));

		if (options.isShowChildFields() && includeChildren && pfld.getLevel() < 1)
			elements.addAll(sobject.getChildRelationships().stream()
					.filter(fld -> Dtils.isNotBlank(fld.getRelationshipName()))
					.map(fld -> new FieldPickerChildField(fld.getRelationshipName(), fld.getRelationshipName())
							.setHostObject(sobject.getName()).setRefObject(fld.getChildSObject())
							.setParentName(pfld.getName()).setParentFullName(pfld.getFullName())
							.setLevel(pfld.getLevel() + 1))
					.collect(Collectors.toList()));

		// Sorted by order, then by UI label.
		Comparator<FieldPickerBase> finalComp = Comparator.comparing(FieldPickerBase::getOrder)
				.thenComparing(FieldPickerBase::getUILabel);
		elements.sort(finalComp);

		return elements;
	}

	/**
	 * Children load on first expansion and take the current pattern, so late-loaded nodes match
	 * the active filter. It returns null for leaves, and for unloaded nodes during filtering.
	 */
	public Object[] getChildren(Object element) {
		if (element instanceof FieldPickerRefField pfld) {
			if (pfld.getChildren() == null && !filtering.get()) {
				pfld.setChildren(getSobjectChildren(this.conn.getSobjectInProgress(pfld.getRefObject()), pfld, true, false));
				pfld.setFilterPattern(this.pattern);
			}

			if (pfld.getChildren() != null)
				return pfld.getChildren().stream().filter(ele -> ele.isFiltered()).toArray();

			return null;

		}

		return null;
	}

	public Object getParent(Object element) {
		return null;
	}

	/**
	 * Every non-leaf reports children even if loading would find none, so the viewer shows an
	 * expand arrow before anything is fetched.
	 */
	public boolean hasChildren(Object element) {
		return !(element instanceof FieldPickerField);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof FieldPickerField)
			return UIResources.getImage("icons2/codeAssistantField.png");

		if (element instanceof FieldPickerParentField)
			return UIResources.getImage("icons2/supertypes.png;icons2/supertypes_dark.png");

		if (element instanceof FieldPickerChildField)
			return UIResources.getImage("icons2/subtypes.png;icons2/subtypes_dark.png");

		return null;
	}

	public void filterFields(String pattern) {
		if (sobject == null)
			return;

		try {
			filtering.set(true);
			this.pattern = pattern;
			// Only nodes already loaded are filtered, since getChildren skips loading while the
			// flag is set.
			rootElements.forEach(ele -> ele.setFilterPattern(pattern));
			// Expanding up to five levels during the refresh reveals matching descendants;
			// resetting to 0 afterwards leaves later expansion to the user.
			viewer.setAutoExpandLevel(5);
			viewer.refresh(true);
			// Checks are re-applied from the map after the refresh.
			if (viewer instanceof CheckboxTreeViewer)
				((CheckboxTreeViewer) viewer).setCheckedElements(selectedFields.values().toArray());

			viewer.setAutoExpandLevel(0);
		} finally {
			filtering.set(false);
		}
	}

}
