/*
 * Shows, in tabs, the child records of whichever parent rows are currently selected in a SOQL
 * result. The constructor parses the parent query and maps each subquery's from object to its
 * statement. It then builds one initially empty grid tab per requested child field.
 * setParentRecords pulls the nested child record sets out of the given parents and pushes them
 * into those grids. It also forwards the parents to any extra relationship tabs opened through
 * viewChildField or viewParentField. currentParentIds holds the ids last shown, so a repeated call
 * with the same selection does nothing.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChildRecordsViewerWidget extends RfeFillingComposite {

	private RfeTabFolder tabFolder;
	private Composite container;
	/**
	 * Subquery tabs keyed case-insensitively by child field name, filled in the constructor
	 * together with childGrids under the same keys.
	 */
	private Map<String, CTabItem> tabItems = Dtils.newMapIgnoreCase();
	private Map<String, SoqlDatagrid> childGrids = Dtils.newMapIgnoreCase();
	private List<String> childFields;
	private SoqlQueryState parentQueryState;
	/**
	 * Extra tabs keyed by relationship name; entries are removed by the folder's close listener
	 * when the tab is closed.
	 */
	private Map<String, ChildRecordsTabWidget> childTabItems = new HashMap<>();
	private Map<String, ParentRecordsTabWidget> parentTabItems = new HashMap<>();
	private Connection conn;
	/**
	 * Sorted, deduplicated ids of the parents last rendered, compared in setParentRecords to skip
	 * redundant refreshes.
	 */
	private List<String> currentParentIds = new ArrayList<>();

	public ChildRecordsViewerWidget(Composite parent, Connection conn, SoqlQueryState parentQueryState,
			List<String> childFields) {
		super(parent);
		this.conn = conn;
		this.parentQueryState = parentQueryState;
		childFields = Utils.initList(childFields);
		this.childFields = childFields;

		container = new Composite(this, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		tabFolder = new RfeTabFolder(container);
		tabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {

			// Dropping the closed tab from its map makes the next viewChildField or
			// viewParentField call build a fresh tab instead of reselecting a dead one.
			public void close(CTabFolderEvent event) {
				if (event.item instanceof ChildRecordsTabWidget) {
					childTabItems.remove(((ChildRecordsTabWidget) event.item).getChildField().getRelationshipName());
				}
				if (event.item instanceof ParentRecordsTabWidget) {
					parentTabItems
							.remove(((ParentRecordsTabWidget) event.item).getParentField().getRelationshipName());
				}
			}
		});

		tabItems.values().forEach(tabItem -> Utils.dispose(tabItem.getControl()));
		tabItems.clear();

		String soql = parentQueryState.getSoql();
		// The parent SOQL is parsed as one select, and each aliased statement in its select list
		// is a subquery. The subquery is keyed by its from object, which is the child relationship
		// name that childFields uses.
		SoqlStatement stmt = (SoqlStatement) SfSqlUtils.parseToSingleStatement(soql, "select");
		Map<String, SoqlStatement> childFieldToStmt = Dtils.newMapIgnoreCase();
		stmt.getSelectClause().getFields().stream().filter(field -> (field instanceof SoqlAliasedStatement))
				.forEach(field -> {
					SoqlStatement childStmt = ((SoqlAliasedStatement) field).getStatement();
					childFieldToStmt.put(childStmt.getFromClause().getObject(), childStmt);
				});

		childFields.forEach(childField -> {
			CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
			Composite childCmp = new RfeFillingComposite(tabFolder);

			SobjectDetails sobj = parentQueryState.getSobject();
			// Parent columns shown beside child rows leave out child relationship fields. When any
			// remain, only the first chunk of at most two is passed, e.g. [Id, Name, Type] gives
			// [Id, Name].
			List<String> parentFieldsToShow = parentQueryState.getFieldSoqlResponseNames().stream()
					.filter(fld -> !sobj.isChildField(fld)).collect(Collectors.toList());
			SoqlDatagrid soqlDatagrid = new SoqlDatagrid(childCmp, null, true, null, null, true,
					parentFieldsToShow.isEmpty() ? parentFieldsToShow
							: Lists.partition(parentFieldsToShow, 2).get(0));

			SoqlQueryState soqlQueryState = new SoqlQueryState();
			SobjectDetails parentSobj = parentQueryState.getConnection()
					.getSobjectInProgress(parentQueryState.getSobject().getName());
			ChildField childFieldObj = parentSobj.getChildField(childField);
			// A name that is not a child relationship of the parent object gets no tab, so both
			// the tab and its composite are disposed before moving to the next field.
			if (childFieldObj == null) {
				tabItem.dispose();
				childCmp.dispose();
				return;
			}
			SobjectDetails childSobj = parentQueryState.getConnection()
					.getSobjectInProgress(childFieldObj.getChildSObject());
			List<SfdcRecord> childRecords = new ArrayList<>();
			// Each grid starts from an empty, finished result so its columns exist before any
			// parent is selected; rows arrive later through setParentRecords.
			soqlQueryState.setRecords(childRecords).setSobject(childSobj).setDone(true)
					.setTotalSize(childRecords.size())
					.setFields(getChildFields(childField, childFieldToStmt.get(childField)));
			soqlQueryState.setConnection(parentQueryState.getConnection());
			soqlDatagrid.handleQuerySuccess(soqlQueryState);

			tabItem.setControl(childCmp);
			tabItem.setText("Soql Child - " + childField + " (" + soqlQueryState.getRecords().size() + ")");
			tabItem.setImage(UIResources.getImage("icons2/subtypes.png;icons2/subtypes_dark.png"));
			tabItems.put(childField, tabItem);
			childGrids.put(childField, soqlDatagrid);
		});

		if (tabFolder.getItems().length > 0) {
			tabFolder.setSelection(tabFolder.getItems()[0]);
		}

		tabFolder.layout();
		container.layout(true);
	}

	/**
	 * Columns come straight from the subquery's select list while every field is a plain aliasable
	 * field. The first field of any other kind switches to columns derived from the child records
	 * actually present in the parent results.
	 */
	private List<SoqlField> getChildFields(String childField, SoqlStatement childStmt) {
		List<SoqlField> fields = new ArrayList<>();
		for (SoqlSelectField field : childStmt.getSelectClause().getFields()) {
			if (!(field instanceof SoqlSobjectAliasableField)) {
				return getChildFieldsToShow(childField).stream()
						.map(childFieldItem -> new SoqlField(childFieldItem))
						.collect(Collectors.toList());
			} else {
				fields.add(new SoqlField(((SoqlSobjectAliasableField) field).getName()));
			}
		}

		return fields;
	}

	/**
	 * Gathers the child records under every parent row of the query and lets ColumnsDeriver list
	 * the field paths they carry.
	 */
	private Collection<String> getChildFieldsToShow(String childField) {
		return new ColumnsDeriver(
				new SfdcRecordSet(parentQueryState.getSobject(), getChildRecords(parentQueryState.getRecords(), childField)))
			.getFields();
	}

	public void setParentRecords(List<SfdcRecord> parentRecords) {
		List<String> newParentIds = Dtils
				.dedupeAndSortIgnoreCase(Dtils.mapValues(parentRecords, rec -> rec.getId()));
		// The refresh is skipped only when the count matches and no new id appears. For example,
		// old [a, b] and new [b, a] both sort to [a, b] and skip, while [a, b] to [a, c] refreshes
		// because c is new.
		boolean diffSize = currentParentIds.size() != newParentIds.size();
		newParentIds.removeAll(currentParentIds);
		if (!diffSize && newParentIds.isEmpty()) {
			return;
		}
		// Recomputed because removeAll above has stripped the already-shown ids from newParentIds.
		currentParentIds = Dtils.dedupeAndSortIgnoreCase(Dtils.mapValues(parentRecords, rec -> rec.getId()));

		childFields.forEach(childField -> {
			List<SfdcRecord> childRecords = getChildRecords(parentRecords, childField);
			
			SoqlDatagrid grid = childGrids.get(childField);
			// Child fields whose tab was dropped in the constructor have no grid and are passed
			// over.
			if (grid == null) {
				return;
			}
			
			// The grid's existing query state is reused, so its fields, object and connection
			// stay; only the records and counts change.
			grid
				.getQueryState().setRecords(childRecords).setDone(true).setTotalSize(childRecords.size());
			childGrids.get(childField).updateToolbarStatus().rerender();
			childGrids.get(childField).refreshGrid();
			tabItems.get(childField)
					.setText("Soql Child - " + childField + " (" + childRecords.size() + ")");
		});

		// Extra tabs reload their own data from the full parent list, and any already disposed are
		// skipped.
		childTabItems.values().forEach(tabItem -> {
			if (!Utils.isDisposed(tabItem)) {
				tabItem.setParentRecords(parentRecords);
			}
		});
		parentTabItems.values().forEach(tabItem -> {
			if (!Utils.isDisposed(tabItem)) {
				tabItem.setParentRecords(parentRecords);
			}
		});
	}

	/**
	 * Flattens the record sets found under childField on each parent into one list in parent
	 * order. Each child record is given a link back to its parent. Parents whose value is null or
	 * not a record set add nothing.
	 */
	private List<SfdcRecord> getChildRecords(List<SfdcRecord> parentRecords, String childField) {
		List<SfdcRecord> childRecords = new ArrayList<>();
		parentRecords.forEach(parentRecord -> {
			Object value = parentRecord.getValue(childField);
			if (value != null && value instanceof SfdcRecordSet) {
				SfdcRecordSet records = (SfdcRecordSet) value;
				records.getRecords().forEach(childRec -> {
					childRec.setParentRecord(parentRecord);
					childRecords.add(childRec);
				});
			}
		});
		return childRecords;
	}

	/**
	 * Reuses the open tab for this relationship or creates one. Clearing currentParentIds makes
	 * the next setParentRecords run in full, which is when a new tab first receives parents.
	 */
	public void viewChildField(ChildField childField) {
		ChildRecordsTabWidget tab = childTabItems.get(childField.getRelationshipName());
		if (tab == null || tab.isDisposed()) {
			tab = new ChildRecordsTabWidget(tabFolder, conn, childField);
			childTabItems.put(childField.getRelationshipName(), tab);
			tabFolder.layout(true);
			container.layout(true);
			currentParentIds.clear();
		}
		tabFolder.setSelection(tab);
	}

	/**
	 * Same pattern for a parent relationship, keyed by its relationship name in a separate map.
	 */
	public void viewParentField(ParentField parentField) {
		ParentRecordsTabWidget tab = parentTabItems.get(parentField.getRelationshipName());
		if (tab == null || tab.isDisposed()) {
			tab = new ParentRecordsTabWidget(tabFolder, conn, parentField);
			parentTabItems.put(parentField.getRelationshipName(), tab);
			tabFolder.layout(true);
			container.layout(true);
			currentParentIds.clear();
		}
		tabFolder.setSelection(tab);
	}

}
