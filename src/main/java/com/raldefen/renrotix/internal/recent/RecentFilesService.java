/*
 * Keeps the list of recently opened files and folders, newest first, mirrored to the workspace.
 * The INSTANCE singleton loads it once in its private constructor, drops blank paths, normalizes
 * them and cuts the list to the license limit. Every change goes through addToRecentFiles, remove,
 * clearRecentFiles or cleanupFiles and ends in saveRecentFiles, which writes the list back and
 * publishes RecentFiles_Updated.
 */
package com.raldefen.renrotix.internal.recent;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recent.model.RecentFileItem;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RecentFilesService {

    public static RecentFilesService INSTANCE = new RecentFilesService();

    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    private EventService eventService = EventService.instance;

    private List<RecentFileItem> recentFiles = new ArrayList<>();

    private RecentFilesService() {
        // The folder flag is recomputed from disk at every load, since a saved path may have
        // changed kind; it is checked before the path is normalized.
        recentFiles = Utils.initList(workspace.getRecentFiles())
                .stream()
                .filter(d -> StringUtils.isNotBlank(d.getFile()))
                .map(file -> {
                    // Reset 'isFolder'
                    file.setFolder(isDirectory(file));
                    // normalize file object
                    file.setFile(Dtils.normalizeFilePath(file.getFile()));

                    return file;
                })
                .collect(Collectors.toList());

        trimToLicenseLimits();
    }

    /**
     * Removes recent files more than allowed count in license
     */
    private void trimToLicenseLimits() {
        // Without a loaded license no cut is made, so the list keeps every entry.
        if (LicenseService.INSTANCE.getLicense() == null) return;

        int count = LicenseLimits.instance.getRecentsCount();

        // A limit of zero empties the list; otherwise the first partition holds the newest count
        // entries, e.g. 12 entries with a limit of 10 keep the first 10, while 5 entries stay
        // whole.
        if (count == 0 || recentFiles.isEmpty()) {
            recentFiles.clear();
        } else {
            recentFiles = Lists.partition(recentFiles, count).get(0);
        }
    }

    private boolean isDirectory(RecentFileItem file) {
        try {
            return new File(file.getFile()).isDirectory();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Opens recent files
     */
    public void openRecentFile(String file) {
        if (StringUtils.isBlank(file)) return;

        File fileObj = new File(file);

        // A missing path is dropped from history only when the user confirms; either way nothing
        // is opened.
        if (!fileObj.exists()) {
            if (Utils.openQuestion("File not found", "File " + file + " not found. Remove from history?")) remove(file);

            return;
        }

        if (fileObj.isDirectory()) {
            Utils.openFolder(file);
        } else {
            Utils.openFileInternally(file);
        }
    }

    public void clearRecentFiles() {
        recentFiles.clear();

        saveRecentFiles();
    }

    public void remove(String file) {
        removeWithoutSave(file);

        saveRecentFiles();
    }

    private void removeWithoutSave(String file) {
        // Matches through RecentFileItem equality on a fresh item for the path and removes the
        // first match only.
        int pos = recentFiles.indexOf(new RecentFileItem(file));

        if (pos >= 0) recentFiles.remove(pos);
    }

    private void saveRecentFiles() {
        workspace.setRecentFiles(recentFiles);

        eventService.publish(Events.RecentFiles_Updated);
    }

    public void addToRecentFiles(URI uri) {
        addToRecentFiles(Utils.uriToFile(uri));
    }

    public void addToRecentFiles(File file) {
        addToRecentFiles(file.toString());
    }

    public void addToRecentFiles(String file) {
        if (StringUtils.isBlank(file)) return;

        // Normalizing first lets the same file given in another form match its stored entry, so it
        // moves to the front instead of being listed twice; remove also saves, so one add saves
        // twice.
        file = Dtils.normalizeFilePath(file);

        // Remove already existing
        remove(file);

        RecentFileItem entry = new RecentFileItem(file);
        entry.setFolder(isDirectory(entry));

        recentFiles.add(0, entry);

        // Cuts to the user preference, e.g. a preference of 10 with 11 entries after the insert
        // keeps the 10 newest; the license limit is then applied on top.
        if (recentFiles.size() > Preferences.getRecentFilesCount()) {
            recentFiles = new ArrayList<>(recentFiles.subList(0, Preferences.getRecentFilesCount()));
        }

        // Update to license limits if required
        trimToLicenseLimits();

        saveRecentFiles();
    }

    public List<String> getFileNames() {
        return recentFiles.stream().map(file -> file.getFile()).collect(Collectors.toList());
    }

    public List<RecentFileItem> getRecentFiles() {
        // Returns the field itself, so callers see later in-place changes but not a list that a
        // trim or cut has since replaced.
        return recentFiles;
    }

    public void addToRecentFiles(List<String> outputFiles) {
        for (String file : outputFiles) {
            addToRecentFiles(file);
        }
    }

    public void cleanupFiles() {
        if (!Utils.openQuestion("Cleanup Recent files?", "Each of recent files will be checked if it " +
                "exist. Files which are not found will be removed from the recent files list.\n" +
                "\n" +
                "Do you wish to go ahead and cleanup Recent files?")) return;

        List<RecentFileItem> items = Dtils.listOf(getRecentFiles());

        // Entries are removed without saving inside the loop and saved once after it, so listeners
        // get a single update.
        for (RecentFileItem item : items) {
            if (StringUtils.isBlank(item.getFile()) || !new File(item.getFile()).exists()) {
                removeWithoutSave(item.getFile());
            }
        }

        saveRecentFiles();
    }

    public List<RecentFileItem> getRecent100() {
        // Partitioning an empty list yields no chunks, which firstOrNull covers; otherwise the
        // first chunk holds up to the 100 newest entries.
        return Utils.initList(Dtils.firstOrNull(Lists.partition(getRecentFiles(), 100)));
    }
}
