/*
 * Shows each label's key and default value plus one column per language, using translations stored
 * as attributes on the group. If neither the "Translations" nor the "Translations_Status"
 * attribute is present, a TranslationsReaderJob is scheduled to load them, with a loading message
 * shown until its callback builds the table. Otherwise the table is built at once. A
 * "NOT_AVAILABLE" status replaces the table with a message. The page is read-only, and its
 * selection methods serve the tab sync in the multi-page editor.
 */
package com.raldefen.renrotix.ui.editor.customlabels;

import com.raldefen.renrotix.internal.job.TranslationsReaderJob;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.model.CustomLabel;
import com.raldefen.renrotix.ui.model.Translations;
import com.sforce.soap.metadata.CustomLabelTranslation;

import java.util.Map;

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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wb.swt.ResourceManager;

public class CustomLabelsEditorTranslationsPage extends EditorPart {
	private Table table;
	private CustomLablesEditorInput input = null;

	public CustomLabelsEditorTranslationsPage() {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/package_object.png"));
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		this.input = (CustomLablesEditorInput)input;
		setSite(site);
		setInput(input);
		setPartName("Overview");
		setContentDescription(getPartName());
		setTitleToolTip(getPartName());
	}

	private TableViewer tableViewer;
	/**
	 * A placeholder that holds the loading text or the "not enabled" message until the table
	 * replaces it.
	 */
	private Label statusLabel;

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout(SWT.HORIZONTAL));

		statusLabel = new Label(container, SWT.NONE);
		// If both attributes are absent, the group has never been loaded. If either is present, an
		// earlier load has already stored its result, so the job is not run again.
		if (input.getGroup().getAttribute("Translations") == null && 
		    input.getGroup().getAttribute("Translations_Status") == null) {
			// The job receives the group, plus a callback that builds the table in this container
			// once loading finishes.
			Utils.scheduleJob(new TranslationsReaderJob(input.getGroup(), () -> createTranslationTable(container), null));
			statusLabel.setText("Loading Translations...");
		}
		else {
			createTranslationTable(container);
		}
	}

	private void createTranslationTable(Composite container) {

		// With this status, the page keeps only the message and no table is created.
		if ("NOT_AVAILABLE".equals(input.getGroup().getAttribute("Translations_Status"))) {
			statusLabel.setText("Translations are not enabled for your organization.");
			statusLabel.redraw();
			return;
		}
		// Removing the existing children, including the status label, leaves the table as the only
		// child, so FillLayout gives it the whole area.
		for (Control child : container.getChildren()) {
			child.dispose();
		}

		tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);

		tableViewer.setComparator(new ViewerComparator());
		table = tableViewer.getTable();
		table.setHeaderVisible(true);

		tableViewer.setContentProvider(new ArrayContentProvider());
		Utils.createTableViewerColumn(tableViewer, "Key", 100, 1, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getFullName();
			}
			public Image getImage(Object element) {
				return UIResources.getImage("custom_labels_translation.png");
			}
		});

		Utils.createTableViewerColumn(tableViewer, "Default Value", 100, new ColumnLabelProvider() {
			public String getText(Object element) {
				CustomLabel label = ((CustomLabel)element);
				return label.getValue();
			}
		});

		// The unchecked cast assumes the attribute maps language codes to Translations. One column
		// is added per key, in the map's iteration order. For example, a key "de" gives a header
		// of its language name followed by "(de)", plus that language's flag image.
		Map<String, Translations> translationsMap = (Map<String, Translations>)input.getGroup().getAttribute("Translations");
		for (String langCode : translationsMap.keySet()) {
			Utils.createTableViewerColumn(tableViewer, Utils.langCodeToName(langCode) + " (" + langCode + ")", Utils.langCodeToFlag(langCode), 100, new ColumnLabelProvider() {
				public String getText(Object element) {
					// Each cell looks up the translation for its language and then the entry for
					// the row's full name.
					Translations translations = translationsMap.get(langCode);
					CustomLabelTranslation ct = translations.getCustomLabelTranslation(((CustomLabel)element).getFullName());
					return ct.getLabel();
				}
			});
		}

		tableViewer.setInput(input.getGroup().getComponents());
		// The table is added after the container was first shown, so layout must be called again
		// for it to get a size and appear.
		container.layout();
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

	/**
	 * A null selection is ignored. Passing true scrolls the table to the selected row.
	 */
	public void setSelection(CustomLabel selectedObject) {
		if (selectedObject != null) {
			tableViewer.setSelection(new StructuredSelection(selectedObject), true);
		}
	}
}
