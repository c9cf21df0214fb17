package com.raldefen.renrotix.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.editorfiles.EditorFilesService;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;

/**
 * Window lifecycle advisor. It sets up the window chrome and preference defaults before the window
 * opens, restores state after it opens, and closes transient editors and views around shutdown.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

    /**
     * Preference node of the console plugin whose defaults setGrepConsoleDefault seeds.
     */
    public final static String GREP_CONSOLE_PLUGIN_ID = "name.schedenig.eclipse.grepconsole";
    public final static String PREFS_EXPRESSIONS = "expressions";

    /**
     * This XML is stored as the plugin's expression set when none is stored yet. Group elements
     * refer to styles by id, so changing a style id means changing every group that points to it.
     */
    public final static String PREFS_EXPRESSIONS_DEFAULT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><folders xmlns=\"http://eclipse.musgit.com/grepconsole\"><style background=\"ffd27f\" bold=\"false\" border=\"false\" id=\"2d9ece6e-0325-4d39-8579-4456851f259c\" italic=\"false\" name=\"Warn\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" foreground=\"c16100\" id=\"5a391a4c-ac0e-453b-9e97-b31489d70845\" italic=\"false\" name=\"Salesforce Id\" strikeout=\"false\" underline=\"false\"/><style background=\"ff0000\" bold=\"false\" border=\"false\" id=\"8720d322-7fd4-4bac-84cb-71a89591bbbb\" italic=\"false\" name=\"Error\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" id=\"bab732b4-62fa-4e54-9349-fa8f12ed050f\" italic=\"false\" strikeout=\"false\" underline=\"false\"/><style bold=\"false\" border=\"false\" foreground=\"7f7f7f\" id=\"539dd97b-36dc-4d5f-9fd2-14e94d9b015d\" italic=\"false\" name=\"Debug\" strikeout=\"false\" underline=\"false\"/><style bold=\"true\" border=\"false\" foreground=\"008000\" id=\"66269ce7-bccf-4cb8-b474-54667f1b426e\" italic=\"false\" name=\"User Debug\" strikeout=\"false\" underline=\"false\"/><style background=\"a52a2a\" bold=\"true\" border=\"false\" foreground=\"ffff00\" id=\"79ade458-a1ae-498b-9d83-a6a9f469185f\" italic=\"false\" name=\"Fatal\" strikeout=\"false\" underline=\"false\"/><folder enabled=\"true\" filter=\"true\" id=\"f976c194-b6fd-461b-baa3-8974739efee6\"><folder enabled=\"true\" id=\"75da4f67-40e8-45e0-8c75-8292c6f9e5db\" name=\"Log Output\"><item enabled=\"true\" expression=\".*(Q[DEBUG]E).*\" id=\"733554cb-6759-46e4-96b4-05b0ae9686e8\" name=\"Debug\"><group style=\"539dd97b-36dc-4d5f-9fd2-14e94d9b015d\"/><group/></item><item enabled=\"true\" expression=\".*(Q[WARN]E).*\" id=\"805195bb-ae5d-4b68-b2c8-11e4688de116\" name=\"Warn\"><group style=\"2d9ece6e-0325-4d39-8579-4456851f259c\"/><group/></item><item enabled=\"true\" expression=\".*(Q[ERROR]E).*\" id=\"0f03e7f0-7082-462f-ae84-1883904b5301\" name=\"Error\"><group style=\"8720d322-7fd4-4bac-84cb-71a89591bbbb\"/><group/></item><item enabled=\"true\" expression=\".*(Q[FATAL]E).*\" id=\"6da0cf2f-86fe-4054-9f74-522cb8137a72\" name=\"Fatal\"><group style=\"79ade458-a1ae-498b-9d83-a6a9f469185f\"/><group/></item><item enabled=\"true\" expression=\".*\\|USER_DEBUG\\|.*\" filter=\"true\" id=\"0e724340-86f2-4c5b-b77b-2239f29297f9\" name=\"User Debug\"><group style=\"66269ce7-bccf-4cb8-b474-54667f1b426e\"/></item><item enabled=\"true\" expression=\"([a-zA-Z0-9]{18})\" filter=\"true\" id=\"3ea78351-77c0-4b3c-9c22-e6cec5b8081a\" name=\"Salesforce Id\"><group/><group style=\"5a391a4c-ac0e-453b-9e97-b31489d70845\"/></item></folder></folder></folders>";

	public final static String PREFS_SHOW_WHATS_NEW = "showWhatsNew";
	/**
	 * This is stored only when the key is empty. postWindowOpen also turns the plugin's what's-new
	 * display off directly.
	 */
	public final static String PREFS_SHOW_WHATS_NEW_DEFAULT = "340";

	public final static String PREFS_STYLE_MATCH_LENGTH = "styleMatchLength";
	/**
	 * Match lengths are kept as strings because the preference node stores string values.
	 */
	public final static String PREFS_STYLE_MATCH_LENGTH_DEFAULT = "999";

	public final static String PREFS_FILTER_MATCH_LENGTH = "filterMatchLength";
	public final static String PREFS_FILTER_MATCH_LENGTH_DEFAULT = "999";

	/**
	 * Static so that setWindowTitle works without an instance. It is null until preWindowOpen has
	 * run.
	 */
	public static IWorkbenchWindowConfigurer configurer;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	/**
	 * Runs before the window is built, so chrome flags set here apply on first display.
	 */
	@Override
	public void preWindowOpen() {
		configurer = getWindowConfigurer();

		// A failed license check must not block startup. Any Throwable hides the cool bar, the
		// same as an unpaid license.
		try {
			if (LicenseLimits.instance.isPaid()) {
				configurer.setShowCoolBar(true);
			} else {
				configurer.setShowCoolBar(false);
			}
		} catch (Throwable e) {
			configurer.setShowCoolBar(false);
		}

		configurer.setShowStatusLine(true);
		configurer.setShowMenuBar(true);
		configurer.setShowProgressIndicator(true);

		// set the window title
		configurer.setTitle(LicenseService.INSTANCE.getWindowTitle());

		// Hide a funding message
		Dtils.runQuietly(() -> {
			String prefPage = "org.brainwy.liclipsetext.editor";
			String prefName = "LICLIPSETEXT_FUNDING_SHOW_AT_TIME";
			String value = "1539053389028";
			IPreferencesService preferencesService = Platform.getPreferencesService();
			preferencesService.getRootNode().node(prefPage).put(prefName, value);
		});

		// ********************************************************************
		// PREFERENCE DEFAULTS
		// ********************************************************************
		PlatformUI.getPreferenceStore().setValue("CLOSE_EDITORS_ON_EXIT", true);
		// These use setValue, not setDefault, so they replace the user's stored values every time
		// the window opens.
		PlatformUI.getPreferenceStore().setValue("ENABLE_MIN_MAX", true);
		PlatformUI.getPreferenceStore().setValue("KEY_CONFIGURATION_ID", "com.raldefen.ui.scheme");
		PlatformUI.getPreferenceStore().setValue("LINK_NAVIGATOR_TO_EDITOR", true);
		PlatformUI.getPreferenceStore().setValue("NO_NEW_PERSPECTIVE", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_PROGRESS_ON_STARTUP", true);
		PlatformUI.getPreferenceStore().setValue("SHOW_TRADITIONAL_STYLE_TABS", true);
		PlatformUI.getPreferenceStore().setValue("RUN_IN_BACKGROUND", true);

        // ********************************************************************
        // PREFERENCE DEFAULTS - GREP CONSOLE
        // ********************************************************************
        setGrepConsoleDefault(PREFS_EXPRESSIONS, PREFS_EXPRESSIONS_DEFAULT);
		// Each key is written only when it is missing or empty, so values the user changed survive
		// restarts.
		setGrepConsoleDefault(PREFS_SHOW_WHATS_NEW, PREFS_SHOW_WHATS_NEW_DEFAULT);
		setGrepConsoleDefault(PREFS_STYLE_MATCH_LENGTH, PREFS_STYLE_MATCH_LENGTH_DEFAULT);
		setGrepConsoleDefault(PREFS_FILTER_MATCH_LENGTH, PREFS_FILTER_MATCH_LENGTH_DEFAULT);

		// This lets files be dropped on the editor area. The drop listener set next handles them,
		// so the two belong together.
		configurer.addEditorAreaTransfer(FileTransfer.getInstance());

		configurer.configureEditorAreaDropListener(new EditorAreaDropAdapter(configurer.getWindow()));

		// Clears markers before any files from the previous session are reopened.
		Utils.removeAllMarkers();

		// load custom fonts
		loadFont();
	}

	/**
	 * Transient editors restored with the saved workbench state are closed before the window
	 * shows.
	 */
	@Override
	public void postWindowCreate() {
		closeTransientEditorViews();
		super.postWindowCreate();
	}

	/**
	 * Writes defaultValue only when the key is absent or empty; a stored non-empty value is kept.
	 * Example: a stored "" for styleMatchLength becomes "999".
	 */
	private void setGrepConsoleDefault(final String key, final String defaultValue) {

		// check if there is a stored preference for it
		IEclipsePreferences scope = InstanceScope.INSTANCE.getNode(GREP_CONSOLE_PLUGIN_ID);
		String pref = scope.get(key, null);
		if (pref == null || pref.length() == 0) {
			scope.put(key, defaultValue);
		}

	}

	/**
	 * Order matters here. The main shell and title are set first, and the perspective is reset
	 * before files reopen. Transient editors are closed before files from the previous session are
	 * reopened, so those files stay open.
	 */
	@Override
	public void postWindowOpen() {
		super.postWindowOpen();

		// Kept statically for code that needs the main shell, such as the exit prompt.
		Application.mainShell = Utils.getWorkbenchWindow().getShell();
		setWindowTitle();

        // If the workspace's initial settings version is older than the running release, the
        // perspective is reset.
        Dtils.runQuietly(() -> {
            Version workspaceVersion = SettingsService.INSTANCE.getInitialSettingsVersion();
            if (workspaceVersion.isBefore(ReleaseInfo.VERSION)) {
                Utils.resetPerspective();
            }
        });

        closeTransientEditorViews();

		// Reopen the files which were opened in previous app session
		EditorFilesService.instance.getPreviouslyOpenedFiles().forEach(Utils::openFileInternally);

		// Grep console
		Dtils.runQuietly(() -> {
			// Creates a new activator instance rather than looking up the running one.
			new name.schedenig.eclipse.grepconsole.Activator().setShowWhatsNew(false);
		});

	}

	/**
	 * Loads the bundled font into the current display. The session flag is raised before the load
	 * is tried, so it is set even when loading fails. The stored flag is set only after a
	 * successful load.
	 */
	private void loadFont() {
		if (!SettingsService.INSTANCE.isConsolasFontInitialized()) {
			Utils.consolasInitializedInThisSession = true;
		}

		try {
			Bundle bundle = Activator.getDefault().getBundle();
			Path path = new Path("fonts/JetBrainsMono-Regular.ttf");
			URL url = FileLocator.find(bundle, path, Collections.emptyMap());
			// toFileURL gives a local file even when the bundle is packed, because loadFont needs
			// a file system path.
			URL fileUrl = FileLocator.toFileURL(url);
			File file = new File(fileUrl.getPath());
			// Display.getCurrent() is null off the UI thread, so this must run on it. Any failure
			// is logged and not thrown.
			Display.getCurrent().loadFont(file.toString());
			SettingsService.INSTANCE.setConsolasFontInitialized(true);

		} catch (Exception e) {
			Utils.logException(e);
		}

	}

    /**
     * Returning false cancels the close. During an update there is no prompt and every editor and
     * view is closed; otherwise only transient ones are closed.
     */
    @Override
    public boolean preWindowShellClose() {
        if (!Application.UPDATE_INPROGRESS_DO_NOT_PROMPT) {
            // Confirmation dialog
            boolean exitConfirmationRequired = Preferences.getExitConfirmation();
            if (exitConfirmationRequired) {
                // The toggle starts unchecked because exitConfirmationRequired is true here.
                // Ticking it stores false, so later exits skip the prompt.
                MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(Utils.getMainShell(), "Exit?", "Exit Renrotix?", "Always exit without prompt (can be changed later in startup/shutdown preferences)", !exitConfirmationRequired, null, null);
                // Any answer but Yes, including dismissing the dialog, keeps the window open.
                if (dialog.getReturnCode() != IDialogConstants.YES_ID)
                    return false;
                exitConfirmationRequired = !dialog.getToggleState();
                Preferences.setExitConfirmation(exitConfirmationRequired);
            }

            closeTransientEditorViews();
        } else {
            closeAllEditorViews();
        }

        return super.preWindowShellClose();
    }

    /**
     * Each editor and view type is closed in its own quiet call so one failure does not stop the
     * rest. Any editors left after that are then closed.
     */
    private void closeAllEditorViews() {
        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.ui.editor.objecteditor.ObjectEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.ui.editor.ConnectionEditor");
        });

        // Close empty editor tabs
        Dtils.runQuietly(() -> {
            Utils.closeEditors("org.eclipse.ui.internal.emptyEditorTab");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.renrotix.ui.editor.restexp.RestExplorer");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.renrotix.ui.editor.csveditor.CsvEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeView("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView");
        });

        Dtils.runQuietly(() -> {
            Utils.closeView("com.raldefen.renrotix.ui.view.soslresult.SoslResultsView");
        });

        Dtils.runQuietly(() -> {
            Utils.closeView("com.raldefen.renrotix.ui.view.sqlresult.SqlResultsView");
        });

        // close other editors which are not closed
        Dtils.runQuietly(() -> {
            Utils.closeAllEditors();
        });
    }

    /**
     * Same list as closeAllEditorViews plus WidgetedEditor, but with no final close-all, so other
     * editors stay open.
     */
    private void closeTransientEditorViews() {
        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.ui.editor.objecteditor.ObjectEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.ui.editor.ConnectionEditor");
        });

        // Close empty editor tabs
        Dtils.runQuietly(() -> {
            Utils.closeEditors("org.eclipse.ui.internal.emptyEditorTab");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.renrotix.ui.editor.restexp.RestExplorer");
        });

        Dtils.runQuietly(() -> {
            Utils.closeEditors("com.raldefen.renrotix.ui.editor.csveditor.CsvEditor");
        });

        Dtils.runQuietly(() -> {
            Utils.closeView("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView");
        });

        Dtils.runQuietly(() -> {
            Utils.closeView("com.raldefen.renrotix.ui.view.soslresult.SoslResultsView");
        });

        Dtils.runQuietly(() -> {
            Utils.closeView("com.raldefen.renrotix.ui.view.sqlresult.SqlResultsView");
        });
    }

    /**
     * Requires preWindowOpen to have run, since configurer is null before that.
     */
    public static void setWindowTitle() {
        configurer.setTitle(LicenseService.INSTANCE.getWindowTitle());
    }

    /**
     * Logs the event subscriptions still active as the window closes.
     */
    @Override
    public void postWindowClose() {
        EventService.instance.logActiveSubscriptions();
        super.postWindowClose();
    }
}
