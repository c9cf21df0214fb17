/*
 * Combines two editor pages over one CustomLablesEditorInput: a labels list and a translations
 * table. The same input object is passed to both pages, so both read the same ComponentGroup. When
 * the user switches tabs, pageActivated copies the selected label from the page being left to the
 * page being entered. Nothing is saved: both save methods are empty and Save As is disallowed.
 */
package com.raldefen.renrotix.ui.editor.customlabels;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.model.ComponentGroup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wb.swt.ResourceManager;

public class CustomLabelsEditor extends MultiPageEditorPart {
    /**
     * These indexes must match the order of the addPage calls in createPages.
     */
    private static final int OVERVIEW_PAGE_INDEX = 0;
    private static final int TRANSLATIONS_PAGE_INDEX = 1;

    public static final String ID = "com.raldefen.ui.editor.customlabels.CustomLabelsEditor";

    private CustomLablesEditorInput input;

    private CustomLabelsEditorOverviewPage overviewPage;
    private CustomLabelsEditorTranslationsPage translationsPage;

    public CustomLabelsEditor() {
        super();
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/showcat_co.png"));
    }

    @Override
    public void init(IEditorSite site, IEditorInput input)
            throws PartInitException {
        // A different input type causes a ClassCastException here, so only CustomLablesEditorInput
        // can open this editor.
        this.input = (CustomLablesEditorInput)input;
        setSite(site);
        setInput(input);
        setTitleToolTip(getPartName());
    }

    @Override
    protected void createPages() {
        try {
            // Each addPage initializes the page with the shared input before its controls are
            // created.
            addPage(overviewPage = new CustomLabelsEditorOverviewPage(), input);
            addPage(translationsPage = new CustomLabelsEditorTranslationsPage(), input);
            setPageImage(OVERVIEW_PAGE_INDEX, UIResources.getImage("showcat_co.png"));
            setPageText(OVERVIEW_PAGE_INDEX, "Labels");
            setPageImage(TRANSLATIONS_PAGE_INDEX, UIResources.getImage("custom_labels_translation.png"));
            setPageText(TRANSLATIONS_PAGE_INDEX, "Translations");
            // The listener is added only after both pages exist, because pageActivated reads from
            // both of them.
            addPageChangedListener(event -> pageActivated());
        } catch (PartInitException e) {
            throw SysEx.handle(e);
        }
    }

    /**
     * Selection is synchronized by object identity. Both tables are fed the same
     * group.getComponents() elements, so a CustomLabel taken from one table can be selected in the
     * other. A null selection is ignored by the receiving page.
     */
    protected void pageActivated() {
        if (getActivePage() == OVERVIEW_PAGE_INDEX) {
            overviewPage.setSelection(translationsPage.getSelectedObject());
        }
        else {
            translationsPage.setSelection(overviewPage.getSelectedObject());
        }
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * The pages never report a dirty state, so there is nothing to write.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {}

    @Override
    public void doSaveAs() {}

    public ComponentGroup getGroup() {
        return input.getGroup();
    }
}
