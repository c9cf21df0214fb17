/*
 * Drives the workbench lifecycle for the application. It supplies the window advisor, initial
 * perspective, error handler and default page input. initialize turns on layout save and restore
 * and declares project images. preStartup retries migration and the license fetch until they
 * succeed or the user exits. postStartup prunes preference pages and runs the startup service,
 * which can exit or restart the application. If no connection exists it opens the initial
 * connection dialog. On shutdown, editor file state is saved before the workbench closes editors,
 * and the shutdown service runs after the workbench is gone.
 */
package com.raldefen.renrotix.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;
import com.raldefen.renrotix.internal.connection.AddInitialConnectionDialog;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editorfiles.EditorFilesService;
import com.raldefen.renrotix.internal.license.InitStatus;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.logger.RaldefenErrorHandler;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.migration.MigrationService;
import com.raldefen.renrotix.internal.startup.StartupShutdownService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    private final static RenrotixLogger logger = new RenrotixLogger("com.raldefen.renrotix.ui.ApplicationWorkbenchAdvisor");


    public ApplicationWorkbenchAdvisor() {

    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return "com.raldefen.renrotix.ui.RenrotixPerspective";
    }

    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        configurer.setSaveAndRestore(true); // for save and restore
        // Setting this preference to false selects the non-traditional tab style for views and
        // editors.
        PlatformUI.getPreferenceStore().setValue("SHOW_TRADITIONAL_STYLE_TABS", false);
        // Registers the IDE adapters so that workspace resources, such as the root returned by
        // getDefaultPageInput, can be shown in IDE views.
        IDE.registerAdapters();

        // Replaces the workbench's shared open and closed project images with the application's
        // own icons.
        declareWorkbenchImage(configurer, IDE.SharedImages.IMG_OBJ_PROJECT, "icons2/Module.png");
        declareWorkbenchImage(configurer, IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED, "metadata_folder_closed.png");

    }

    private void declareWorkbenchImage(IWorkbenchConfigurer configurer, String symbolicName, String image) {
        // The final true marks the image as shared.
        configurer.declareImage(symbolicName, UIResources.getImageDescriptor(image), true);
    }

    @Override
    public void preStartup() {
        // Repeats until migration finishes without throwing. "Try Again" returns true and loops
        // back, and "Exit App" logs the error and ends the process with status -1.
        while (true) {
            try {
                MigrationService.instance.migrate();

                // failures here are ignored so that startup can continue
                Dtils.runQuietly(() -> {
                    // The license is fetched from the server only when the license.json file is
                    // missing from the workspace's rfcommon settings, for example on a first
                    // start. Because runQuietly absorbs fetch failures, the catch below sees
                    // failures from migration and not from this fetch.
                    File file = new File(Utils.getWorkspacePath() + "/" + "rfcommon" + "/settings/license.json");
                    if (!file.exists())
                        LicenseService.INSTANCE.initLicenseFromServer();
                });
                break;
            } catch (Throwable t) {
                List<RfeMessageAction> actions = Dtils.listOf(
                        new RfeMessageAction("Try Again", (o) -> true),
                        new RfeMessageAction("Exit App", (o) -> {
                            logger.error("Error in preStartup and user chose to exit", t);
                            System.exit(-1);
                            return false;
                        }, true)
                );
                Utils.showError("Error Starting the Application", t.getMessage(), t, actions);
            }
        }
    }

    public void postStartup() {

        PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();

        // Preference pages are addressed by their path, with the parent page id, a slash, and the
        // child page id.
        pm.remove("org.eclipse.ui.preferencePages.Workbench/org.eclipse.equinox.security.ui.category");
        pm.remove("org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Perspectives");
        pm.remove("org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Workspace");
        pm.remove("org.eclipse.debug.ui.DebugPreferencePage");
        pm.addTo("com.raldefen.ui.preferences.Renrotix", pm.find("org.eclipse.debug.ui.ConsolePreferencePage")); // move the Console options under Renrotix Preferences

        InitStatus status = StartupShutdownService.INSTANCE.startup();
        // An exit status ends the process with -1. A restart status returns after starting the
        // restart, so the connection dialog below is not opened.
        if (status == InitStatus.exit) System.exit(-1);
        else if (status == InitStatus.restart) {
            Utils.restart();
            return;
        }

        // When no connection exists, for example on a first start, the user is asked to add one.
        if (ConnectionService.INSTANCE.getConnections().isEmpty())
            (new AddInitialConnectionDialog(Utils.getMainShell(), true)).open();
    }

    @Override
    public synchronized AbstractStatusHandler getWorkbenchErrorHandler() {
        // A new handler is created on each call.
        return new RaldefenErrorHandler();
    }

    @Override
    public boolean preShutdown() {
        // The workbench closes the editors after this, so their files are saved here for the
        // next start to reopen.
        EditorFilesService.instance.saveEditorFilesState();
        // The base result decides whether shutdown goes ahead, and the editor state above has
        // already been saved either way.
        return super.preShutdown();
    }

    @Override
    public void postShutdown() {
        // The application's shutdown service runs before the base class's own post-shutdown work.
        StartupShutdownService.INSTANCE.shutdown();
        super.postShutdown();
    }

    public IAdaptable getDefaultPageInput() {
        // The workspace root becomes the input of new workbench pages, so resource views show the
        // workspace's projects.
        return ResourcesPlugin.getWorkspace().getRoot();
    }

}
