/*
 * Starts and stops the Eclipse RCP application. start routes System.out and System.err to SLF4J
 * and loads the bundled logback configuration. It then logs the version, memory limit and
 * workspace, and runs the workbench with ApplicationWorkbenchAdvisor until the workbench closes. A
 * restart return code becomes EXIT_RESTART and any other code becomes EXIT_OK. On both paths the
 * update starter runs before the display is disposed. The public static flags and mainShell are
 * shared state for other UI code, and the constructor records the instance that getInstance
 * returns.
 */
package com.raldefen.renrotix.ui;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.update.UpdateStarter;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

public class Application implements IApplication {
    private final static Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.ui.Application");

    public static boolean MANUAL_UPDATE_TRIGGERED = false;
    public static boolean RESTORE_IN_PROGRESS = false;
    public static boolean starting = true;

    /**
     * The ID of the application.
     */
    public static final String ID = "com.raldefen.renrotix.Application";
    public static boolean UPDATE_INPROGRESS_DO_NOT_PROMPT = false;
    public static Shell mainShell = null;
    /**
     * Stays null until the framework has constructed the application.
     */
    private static Application instance = null;

    public Application() {
        instance = this;
    }

    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    public Object start(IApplicationContext context) {
        // Logging is configured first so that the startup line below, and everything logged after
        // it, goes through logback.
        initLogging();
        // Integer division converts bytes to megabytes and drops the remainder, so a
        // 2147483648-byte limit is logged as 2048 MB.
        logger.info("Starting Renrotix " + ReleaseInfo.VERSION_STRING_DISPLAY + " with maxMememory=" + Runtime.getRuntime().maxMemory() / 1048576 + " MB, workspace=" + Utils.getWorkspacePath());
        Display display = PlatformUI.createDisplay();

        try {
            // Blocks until the workbench closes and returns its exit code.
            int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());

            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IApplication.EXIT_RESTART;
            } else {
                return IApplication.EXIT_OK;
            }
        } finally {
            // The finally block runs both after a normal return and when the workbench throws, so
            // the update starter is always reached before the display is disposed.
            UpdateStarter.startUpdate();
            display.dispose();
        }
    }

    private void initLogging() {
        // bind System.err and System.out to slf4j
        SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();

        // load logback config file
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        LoggerContext loggerContext = (LoggerContext) iLoggerFactory;
        // Resetting drops any configuration already loaded, so logback.xml replaces it rather than
        // adding to it.
        loggerContext.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        try {
            configurator.doConfigure(this.getClass().getResourceAsStream("/logback.xml"));
        } catch (Throwable e) {
            // report logging setup failures without stopping the application start
            LoggerService.INSTANCE.trackError("Exception while initializing logging", e);
        }
    }


    /* (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop() {
        // stop can be called when no workbench is running, and in that case there is nothing to
        // close.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        // syncExec runs the close on the display's UI thread and waits for it, and the disposed
        // check skips the close once the display has gone away.
        display.syncExec(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }

    public static Application getInstance() {
        return instance;
    }
}
