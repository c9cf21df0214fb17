/*
 * Opens a local file as an editable CSV grid inside the workbench. init turns the editor input
 * into a File, adds it to the recent-files list and sets the title. createPartControl then builds
 * the grid from that file, so init must run first. The grid reports edits through a dirty callback
 * and asks to be saved through a save handler that calls doSave. doSave writes only when the
 * license allows CSV editing; otherwise it drops the dirty flag.
 */
package com.raldefen.renrotix.ui.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvDatagrid2;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvOptions;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.RfeEditorPart;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class CsvEditor extends RfeEditorPart {

    public static final String ID = "com.raldefen.renrotix.ui.editor.csveditor.CsvEditor";

    /**
     * Null until createPartControl runs and again after dispose, which is why isDirty and dispose
     * check it.
     */
    private CsvDatagrid2 csvDatagrid;

    private IEditorInput fileInput;
    /**
     * Set in init from the input's URI, and replaced by doSaveAs. It stays null if the input is
     * neither of the two file input types handled there.
     */
    private File file;

    @Override
    public void createPartControl(Composite parent) {
        Composite container = new RfeMarginComposite(parent, SWT.NONE);

        try {
            // The callback ignores the flag it is given: updateDirty fires PROP_DIRTY, and the
            // workbench then reads the state back through isDirty. The grid's own save request
            // goes to doSave with no monitor, so the license check applies to it too.
            var options = new CsvOptions()
                    .setDirtyChangeCallback(dirty -> Utils.syncExec(this::updateDirty))
                    .setSaveHandler(() -> doSave(null))
                    .setEditable(true);
            csvDatagrid = new CsvDatagrid2(container, file, options);
        }
        catch (Exception e) {
            // Wrapping the exception means that if the grid cannot be built from the file,
            // creating the part fails instead of showing an empty editor.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setFocus() {
        Utils.setFocus(csvDatagrid);
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Without the license, nothing is written. Clearing the grid's dirty flag and firing
        // PROP_DIRTY lets the editor close or switch without an unsaved-changes state.
        if (!LicenseLimits.instance.isEditingCsvFilesEnabled()) {
            csvDatagrid.clearDirty();
            updateDirty();
            return;
        }
        csvDatagrid.save(monitor);
    }

    @Override
    public void doSaveAs() {
        // The suggested name is the current name with "copy-" in front, e.g. data.csv becomes
        // copy-data.csv, and "csv" is passed as the extension.
        String newFile = Utils.openFileSaveDialog("copy-" + file.getName(), "csv");

        // A blank result leaves the editor bound to its current file.
        if (Dtils.isNotBlank(newFile)) {
            // Order matters here: the file and the grid source are switched before doSave so the
            // save targets the new path, and only then are the title and recent files updated.
            file = new File(newFile);
            csvDatagrid.setCsvSource(file);
            doSave(null);
            updatePartName();
            RecentFilesService.INSTANCE.addToRecentFiles(newFile);
        }
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The input is kept for getEditorInput. Both supported input types are converted through
        // their URI into a java.io.File.
        fileInput = input;
        if (fileInput instanceof FileStoreEditorInput) {
            file = Paths.get(((FileStoreEditorInput) fileInput).getURI()).toFile();
        }
        else if (fileInput instanceof FileEditorInput) {
            file = Paths.get(((FileEditorInput) fileInput).getURI()).toFile();
        }

        setSite(site);
        RecentFilesService.INSTANCE.addToRecentFiles(Dtils.getAbsolutePath(file));
        updatePartName();
    }

    /**
     * The tab shows the bare file name. The tooltip shows the canonical path, or the absolute path
     * if resolving the canonical form throws an IOException.
     */
    private void updatePartName() {
        setPartName(file.getName());
        try {
            setTitleToolTip(file.getCanonicalFile().toString());
        }
        catch (IOException e) {
            setTitleToolTip(Dtils.getAbsolutePath(file));
        }
    }

    @Override
    public boolean isDirty() {
        // The workbench can ask for the dirty state before the controls exist or after disposal,
        // so a missing grid counts as clean.
        if (csvDatagrid == null) {
            return false;
        }
        return csvDatagrid.isDirty();
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    public boolean isSaveOnCloseNeeded() {
        return true;
    }

    @Override
    public IEditorInput getEditorInput() {
        return fileInput;
    }

    @Override
    public void dispose() {
        // Setting the field to null makes later isDirty calls return false and keeps a second
        // dispose from disposing the grid again.
        if (csvDatagrid != null) {
            csvDatagrid.dispose();
            csvDatagrid = null;
        }
        super.dispose();
    }

    private void updateDirty() {
        firePropertyChange(PROP_DIRTY);
    }
}
