/*
 * Keeps a vertically scrolling list of sort rows for one object and joins the valid rows into an
 * order by clause. Each row is a FieldSort that shares the update callback and reports requests
 * for a new row, or its own removal, through handleNewSort and handleRemoveSort. The last
 * remaining row is cleared instead of disposed, so after setSobject at least one row is always
 * present. After each add or remove, the scroll area's minimum height is set again from the rows'
 * computed height.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SortBuilder extends Composite {

	private SobjectDetails sobject;
	private Connection conn;
	private List<FieldSort> fieldSorts = new ArrayList<>();
	private ScrolledComposite scrolledComposite;
	private Composite containerMain;
	private Runnable updateCallback;

	/**
	 * Create the composite.
	 */
	public SortBuilder(Composite parent, Connection conn, SobjectDetails sobject, Runnable updateCallback) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.sobject = sobject;
		this.updateCallback = updateCallback;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;

		scrolledComposite.setLayout(gridLayout);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		containerMain = new Composite(scrolledComposite, SWT.NONE);
		containerMain.setLayout(new GridLayout(1, false));
		containerMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		scrolledComposite.setContent(containerMain);
		// With vertical expansion on, the scroll bar appears once the visible area is shorter than
		// the minimum, which starts at 100 px and follows the rows' height as they change.
		scrolledComposite.setMinHeight(100);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * A different object name, compared ignoring case, disposes all existing rows first. A row is
	 * then appended in every case, so setting the same object again keeps the old rows and adds
	 * one more.
	 */
	public void setSobject(SobjectDetails newSobject) {

		if (sobject != null && !newSobject.getName().equalsIgnoreCase(sobject.getName())) {
			clearSorts();
		}
		this.sobject = newSobject;

		addSort();
	}

	private void clearSorts() {

		fieldSorts.forEach(fieldSort -> fieldSort.dispose());
		fieldSorts.clear();

	}

	/**
	 * Each row gets a random id that handleRemoveSort later matches on. The minimum height is
	 * measured at the scroll area's current client width, so the content is sized at the width it
	 * will really have.
	 */
	private void addSort() {
		FieldSort fieldSort = new FieldSort(containerMain, conn, sobject, Utils.randomUuid(),
				updateCallback,
				this::handleNewSort, this::handleRemoveSort);
		fieldSorts.add(fieldSort);
		containerMain.layout();
		scrolledComposite.setMinHeight(containerMain.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT).y);
		scrolledComposite.layout();
	}

	private void handleNewSort(String id) {
		addSort();
	}

	/**
	 * With one row left, that row is cleared instead of disposed. Otherwise the row whose id
	 * matches, ignoring case, is disposed and removed through the iterator.
	 */
	private void handleRemoveSort(String id) {
		if (fieldSorts.size() == 1) {
			fieldSorts.get(0).clear();
		} else {
			Iterator<FieldSort> itr = fieldSorts.iterator();
			while (itr.hasNext()) {
				FieldSort fieldSort = itr.next();
				if (fieldSort.getId().equalsIgnoreCase(id)) {
					fieldSort.dispose();
					itr.remove();
				}
			}
			containerMain.layout();
			scrolledComposite.setMinHeight(containerMain.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT).y);
		}
	}

	/**
	 * Rows that are not valid are left out. Valid row clauses A and B give "order by A, B"; with
	 * no valid rows the result is empty, and updatePreview then skips it.
	 */
	public String getClause() {
		String value = fieldSorts.stream().filter(fieldSort -> fieldSort.isValid())
				.map(fieldSort -> fieldSort.getClause()).collect(Collectors.joining(", "));

		if (Dtils.isNotBlank(value)) {
			value = "order by " + value;
		}

		return value;
	}

	/**
	 * Each row but the last is disposed, and the last one is only cleared, so one empty row
	 * remains.
	 */
	public void clear() {
		// iterate over a copy, since handleRemoveSort removes entries from fieldSorts
		new ArrayList<>(fieldSorts).forEach(fieldSort -> handleRemoveSort(fieldSort.getId()));
	}
}
