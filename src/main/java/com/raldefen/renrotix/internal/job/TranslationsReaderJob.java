/*
 * Background job that turns metadata Translations into the app's own Translations model, keyed by
 * full name in a TreeMap. It stores the map on the component group under "Translations" and runs
 * the success callback on the UI thread.
 */
package com.raldefen.renrotix.internal.job;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.sforce.soap.metadata.Translations;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TranslationsReaderJob extends Job {
    private final ComponentGroup group;
    private final Runnable successRunnable;
    private final Runnable failureRunnable;
    
    public TranslationsReaderJob(ComponentGroup group, Runnable successRunnable, Runnable failureRunnable) {
        super("Retrieving " + group.getType().toString() + " Translations");
        this.group = group;
        this.successRunnable = successRunnable;
        this.failureRunnable = failureRunnable;
        setPriority(Job.SHORT);
        setUser(false);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            List<Translations> translations = null;
            // The TreeMap keeps entries sorted by full name; an entry with an empty or null name
            // is dropped, and a repeated name keeps the last entry.
            Map<String, com.raldefen.renrotix.ui.model.Translations> translationsMap = new TreeMap<>();
            for (Translations trans : translations) {
                if (StringUtils.isNotEmpty(trans.getFullName())) {
                    translationsMap.put(trans.getFullName(), new com.raldefen.renrotix.ui.model.Translations(trans));
                }
            }
                        
            group.setAttribute("Translations", translationsMap);
            
            if (successRunnable != null)
                Utils.getDisplay().syncExec(successRunnable);
            
            return Status.OK_STATUS;
        } catch (Exception e) {
            // An org without the Translations entity is not treated as a failure: the group is
            // tagged NOT_AVAILABLE under "Translations_Status" and the success callback runs.
            if (e.toString().contains("Entity type 'Translations' is not available in this organization")) {
                group.setAttribute("Translations_Status", "NOT_AVAILABLE");
                if (successRunnable != null)
                    Utils.getDisplay().syncExec(successRunnable);
            } else {
                // Any other error runs the failure callback and is rethrown as SystemException.
                Utils.syncExec(failureRunnable);
                throw new SystemException(e.getMessage(), e);
            }
        } finally {
            // Retrieval is ended on the group whatever the outcome.
            group.endDetailsRetrieval();
        }    
        
        return Status.OK_STATUS;
    }
    
}
