/*
 * Shows every label of the group in one read-only table, with one row per CustomLabel. The columns
 * are full name, value, categories, language name and code, protected flag and short description.
 * init stores the input and createPartControl reads its group, so init must come first. The page
 * has no dirty state and its saves do nothing. Its selection getter and setter let the multi-page
 * editor carry the selected label across tabs.
 */
package com.raldefen.renrotix.ui.editor.customlabels;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.model.CustomLabel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wb.swt.ResourceManager;

public class CustomLabelsEditorOverviewPage extends EditorPart {
	private Table table;
	/**
	 * Assigned in init. createPartControl dereferences it without a check.
	 */
	private CustomLablesEditorInput input = null;

	public CustomLabelsEditorOverviewPage() {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/package_object.png"));
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		this.input = (CustomLablesEditorInput)input;
		setSite(site);
		setInput(input);
		// The same "Overview" text is used for the part name, the content description and the
		// tooltip.
		setPartName("Overview");
		setContentDescription(getPartName());
		setTitleToolTip(getPartName());
	}

	private TableViewer tableViewer;

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));

		// FULL_SELECTION selects and highlights the whole row, not just the first cell.
		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);

		// A default ViewerComparator sorts the rows instead of keeping the order of the group's
		// list.
		tableViewer.setComparator(new ViewerComparator());
		table = tableViewer.getTable();
		table.setHeaderVisible(true);

		tableViewer.setContentProvider(new ArrayContentProvider());
		// Every label provider casts its element to CustomLabel, so each element of the group's
		// components must be a CustomLabel. Only this first column also passes the extra argument
		// 1 and shows an icon.
		Utils.createTableViewerColumn(tableViewer, "Full Name", 100, 1, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getFullName();
			}
			public Image getImage(Object element) {
				return UIResources.getImage("showcat_co.png");
			}
		});
		Utils.createTableViewerColumn(tableViewer, "Value", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getValue();
			}
		});
		Utils.createTableViewerColumn(tableViewer, "Categories", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getCategories();
			}
		});
		Utils.createTableViewerColumn(tableViewer, "Language Name", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				// The language appears twice: converted to a readable name here, and as the raw
				// code in the next column.
				return Utils.langCodeToName(label.getLanguage());
			}
		});
		Utils.createTableViewerColumn(tableViewer, "Language Code", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getLanguage();
			}
		});
		Utils.createTableViewerColumn(tableViewer, "Protected?", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				// A protected label shows "Yes"; an unprotected one shows an empty cell, not "No".
				return label.getProtected() ? "Yes" : "";
			}
		});
		Utils.createTableViewerColumn(tableViewer, "Short Desc", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getShortDescription();
			}
		});

		// The input is set last, after all columns exist, so the first render already uses every
		// column.
		tableViewer.setInput(input.getGroup().getComponents());
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void doSave(IProgressMonitor monitor) {}

	@Override
	public void doSaveAs() {}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	public CustomLabel getSelectedObject() {
		return (CustomLabel) Utils.getSelection(tableViewer);
	}

	public void setSelection(CustomLabel selectedObject) {
		// A null selection is ignored, so this page keeps its current selection. Passing true
		// makes the table scroll to show the selected row.
		if (selectedObject != null) {
			tableViewer.setSelection(new StructuredSelection(selectedObject), true);
		}
	}
}
