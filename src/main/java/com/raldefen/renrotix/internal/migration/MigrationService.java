package com.raldefen.renrotix.internal.migration;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.settings.model.Settings;
import com.raldefen.renrotix.internal.update.Version;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Responsibilities
 * -- Get current workspace version -v1
 * -- Get App version -v2
 * -- If v1 is same or after v2 then skip migration
 *      else Run all steps required to migrate
 *
 * */
public class MigrationService {
    private static final Logger logger = LoggerFactory.getLogger(MigrationService.class.getName());

    /**
     * Single shared instance; the constructor is private.
     */
    public static final MigrationService instance = new MigrationService();

    private AntScriptsRunner runner = new AntScriptsRunner();
    private boolean antVerbose = true;

    private MigrationService() {
    }

    /**
     * Steps run in this order: cleanup, .realforce copy, structure migration, cache clear. The
     * workspace version is read once at the start, so every step sees the pre-migration version.
     */
    public void migrate() {

        String workspacePath = Utils.getWorkspacePath();
        Version workspaceVersion = getWorkspaceVersion(workspacePath);
        Version appVersion = ReleaseInfo.VERSION;

        logger.info("Starting migration with workspacePath={}, workspaceVersion={} and appVersion={}", workspacePath, workspaceVersion, appVersion);

        // An unreadable or missing settings file yields the app version, so a fresh workspace
        // takes this early return; one with a .realforce workspace beside it does not.
        if (workspaceVersion.isSameOrAfter(appVersion)) {
            logger.info("Workspace version {} is same or latest than app version {} so no migration is required", workspaceVersion.toString(), appVersion.toString());

            // Always cleanup workspace
            cleanupForNewStructure(false);

            return;
        }

        // When upgrading, old connections and common dirs are left in place for migration
        cleanupForNewStructure(true);

        // The cleanup above kept common and connections in place. Without that, they would have
        // been moved to misc as stray dirs, and the checks below would no longer find them.
        migrateFromRealforceToRenrotix(workspacePath);
        migrateWorkspaceStructure(workspacePath, workspaceVersion, appVersion);
        clearCache(workspacePath, workspaceVersion, appVersion);

    }

    private void clearCache(String workspacePath, Version workspaceVersion, Version appVersion) {
        // Always true when called from migrate, since same-or-after versions return earlier.
        if (workspaceVersion.isBefore(appVersion)) {
            logger.info("Workspace version is behind application version. This would happen during new version update. So clearing all caches");

            WorkspaceManager workspace = WorkspaceManager.INSTANCE;
            workspace.clearCommonCache();
            workspace.clearConnectionCaches();

        }
    }

    private void migrateWorkspaceStructure(String workspacePath, Version workspaceVersion, Version appVersion) {
        // Workspaces from 4.4.10 on already use the new layout.
        if (!workspaceVersion.isBefore(4, 4, 10)) {
            logger.info("Workspace is already on or after 4.4.10 so worksapce structure migration is not required");
            return;
        }

        File oldConnectionsHome = new File(workspacePath + "/connections");

        if (!oldConnectionsHome.exists()) {
            logger.info("Renrotix old connections doesn't exist so not migrating to new workspace structure");
            return;
        }

        logger.info("Migrating workspace to new file structure");

        // Delete invalid connections from old location
        File oldConnectionsDir = new File(Utils.getWorkspacePath(), "/connections");
        if (oldConnectionsDir.exists()) {
            for (File entry : oldConnectionsDir.listFiles()) {
                // A directory without connection.json is not a usable connection, so it is removed
                // before the Ant script moves the rest.
                if (entry.isDirectory() && !new File(entry, "connection.json").exists()) {
                    // Delete invalid connection dir
                    logger.info("Deleting old connection directory {} which doesn't have connection.json file", entry);
                    Dtils.deleteDirQuietly(entry);
                }
            }
        }

        runAntScript("migrate-to-new-workspace-structure.xml");

        logger.info("Migrating workspace to new file structure is completed");

    }

    /*
     * Moves all non-common, non-dotted files and non-connection dirs to misc dir as stray files
     *
     * */
    private void cleanupForNewStructure(boolean skipOldConnAndCommonDirs) {
        // A directory stays only when its connection.json parses; otherwise it goes to misc. Files
        // always go to misc.
        WorkspaceManager workspace = WorkspaceManager.INSTANCE;
        for (File file : Dtils.listFilesAndDirs(new File(Utils.getWorkspacePath()), false)) {
            if (file.getName().equalsIgnoreCase("rfcommon")) {
                continue;
            }

            if (file.getName().startsWith(".")) {
                continue;
            }

            if (skipOldConnAndCommonDirs &&
                    (file.getName().equalsIgnoreCase("common") ||
                            file.getName().equalsIgnoreCase("connections"))) {
                continue;
            }

            if (file.isFile()) {
                File toFile = new File(workspace.getCommonMiscDir(), file.getName());

                logger.info("There is a stray file {} so moving to {}", file, toFile);

                Dtils.moveFile(file, toFile, true);

            } else {
                    File connFile = new File(file, "connection.json");
                    ConnectionConfig config = JsonMapper.INSTANCE.toObjectQuietly(connFile, ConnectionConfig.class);
                    if (config != null) {

                        // The folder name wins: the saved name is rewritten to match the
                        // directory, even when they differ only in case.
                        if (!config.getName().equals(file.getName())) {
                            logger.info("Connection name {} is not same case as folder name {} so renaming connection name to match folder name", config.getName(), file.getName());

                            config.setName(file.getName());
                            workspace.saveObject(connFile, config);
                        }
                        continue;
                    } else {
                        File toDir = new File(workspace.getCommonMiscDir(), file.getName());

                        logger.info("There is a stray dir {} so moving to {}", file, toDir);

                        Dtils.moveDir(file, toDir, true);
                    }
                }
        }
    }

    private void runAntScript(String scriptFileName) {
        // Scripts are loaded as classpath resources next to this class. They get no variables, and
        // their log always goes to the console.
        String oldStructureMigration = Utils.resourceToString("com/raldefen/renrotix/internal/migration/" + scriptFileName);
        runner.runScript(scriptFileName, oldStructureMigration, antVerbose, true, new HashMap<>());
    }

    private void migrateFromRealforceToRenrotix(String workspacePath) {
        // Swaps the folder suffix, e.g. /home/u/.renrotix becomes /home/u/.realforce. A path
        // without .renrotix stays unchanged.
        File realforce = new File(workspacePath.replace(".renrotix", ".realforce"));
        File oldSettingsFile = new File(workspacePath + "/common/app_settings.json");

        File newSettingsFile = new File(workspacePath + "/" + "rfcommon" + "/settings/app_settings.json");

        // Copies only when no settings file exists in either renrotix layout, so an already
        // populated workspace is not overwritten.
        if (!oldSettingsFile.exists() && !newSettingsFile.exists() && realforce.exists()) {
            logger.info("Migrating workspace from .realforce to .renrotix");

            runAntScript("migrate-from-realforce-to-renrotix.xml");
        } else {
            logger.info("Renrotix settings file exists or realforce doesn't exist so assuming workspace already migrated from .realforce to .renrotix");
        }
    }

    private Version getWorkspaceVersion(String workspacePath) {
        Version workspaceVersion = null;

        try {
            // Settings file locations to look for, in order
            List<String> settingsPath = Dtils.listOf("/rfcommon/settings/app_settings.json",
                "/common/settings/app_settings.json",
                "/common/app_settings.json");
            // Newest layout is checked first, so when several settings files exist, the newest
            // one's version wins.
            for (String path : settingsPath) {
                File settings = new File(workspacePath + path);
                if (settings.exists()) {
                    Settings appSettings = JsonMapper.INSTANCE.toObject(settings, Settings.class);

                    workspaceVersion = new Version(appSettings.getVersion());
                    break;
                }
            }
            // No settings file yet, but a .realforce workspace beside this one: the workspace is
            // older than any release, so migrate copies the old one in.
            if (workspaceVersion == null && workspacePath.contains(".renrotix")
                    && new File(workspacePath.replace(".renrotix", ".realforce")).exists()) {
                workspaceVersion = new Version(0, 0, 0);
            }
        } catch (Exception e) {
            // A read or parse error leaves the version null, which below becomes the app version,
            // so migration is skipped.
            logger.error("Exception while getting current workspace version so using application version", e);
        }

        if (workspaceVersion == null) {
            // No settings file and no .realforce workspace also means the app version, so a new
            // workspace is treated as current.
            workspaceVersion = ReleaseInfo.VERSION;
        }

        return workspaceVersion;
    }

}
