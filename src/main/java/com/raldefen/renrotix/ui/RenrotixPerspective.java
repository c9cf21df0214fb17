package com.raldefen.renrotix.ui;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Builds the initial layout. Which views appear depends on the license tier at the time the layout
 * is created.
 */
public class RenrotixPerspective implements IPerspectiveFactory {

    public final static String ID = "com.raldefen.renrotix.ui.RenrotixPerspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		// Fixed, so users cannot rearrange the views of this perspective.
		layout.setFixed(true);

        // *****************************************************************
		// Setup Views
		// *****************************************************************
		layout.addView("com.raldefen.ui.view.ExplorerView", IPageLayout.LEFT, 0.25f, layout.getEditorArea());

        // The explorer keeps 70% of its space and this folder takes the lower 30%.
        IFolderLayout objectsFolder = layout.createFolder("renrotix-below-explorer",
                IPageLayout.BOTTOM, 0.7f, "com.raldefen.ui.view.ExplorerView");

        if (LicenseLimits.instance.isPaid()) {
            objectsFolder.addView("com.raldefen.renrotix.ui.view.openresource.OpenResourceView");
            objectsFolder.addView("com.raldefen.renrotix.ui.view.dataaccounts.DataAccounts");

            // This check is nested inside the paid check, so these views need both tiers.
            if (LicenseLimits.instance.isProPlus()) {
                objectsFolder.addView(IPageLayout.ID_PROJECT_EXPLORER);
                objectsFolder.addView("com.raldefen.renrotix.ui.view.recordpreview.RecordPreviewView");
            }
        }

        // Same split below the editor area: the editor keeps 70% and the folder gets the lower
        // 30%.
        IFolderLayout folderLayout = layout.createFolder("renrotix-views",
                IPageLayout.BOTTOM, 0.7f, IPageLayout.ID_EDITOR_AREA);

        if (LicenseLimits.instance.isPaid()) {
            folderLayout.addView("com.raldefen.renrotix.ui.view.executionhistory.ExecutionHistoryView");
            folderLayout.addView("com.raldefen.renrotix.ui.view.scripts.SavedScriptsView");

            if (LicenseLimits.instance.isEnterprise()) {
                folderLayout.addView("com.raldefen.renrotix.ui.view.dataload.DataloadsView");
                folderLayout.addView("com.raldefen.renrotix.ui.view.dml.DmlJobsView");
                folderLayout.addView("com.raldefen.renrotix.ui.view.deployments.DeploymentsView");
            }
        }

		// Added whatever the license, so this folder always holds at least one view.
		folderLayout.addView(IPageLayout.ID_PROGRESS_VIEW);

        // *****************************************************************
		// Setup Folders
		// *****************************************************************

		layout.createFolder("renrotix-editor-right", IPageLayout.RIGHT, (float) 0.90,
				IPageLayout.ID_EDITOR_AREA);

		// *****************************************************************
		// Change properties for some ui elements
		// *****************************************************************
		layout.getViewLayout("com.raldefen.ui.view.ExplorerView").setCloseable(false);
	}

}
