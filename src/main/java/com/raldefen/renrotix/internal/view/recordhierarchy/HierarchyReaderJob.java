/*
 * Eclipse background job that builds a record hierarchy from its parameters and hands the root
 * node to the parameters' onSuccess callback through Utils.syncExec.
 */
package com.raldefen.renrotix.internal.view.recordhierarchy;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class HierarchyReaderJob extends Job {
	private HierarchyReaderJobParms parms = null;
	
	public HierarchyReaderJob(final HierarchyReaderJobParms parms) {
		// The job name is built before the fields are set, so parms and parms.sobject must be
		// non-null when the job is created.
		super(new StringBuilder("Building Hierarchy of ").append(parms.sobject.getName()).append(" object and ")
				.append(parms.field).append(" field for record id ").append(parms.id).toString());
		
		this.parms = parms;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Building Hierarchy...", 1);
		
		final HierarchyBuilder builder = new HierarchyBuilder(parms.sobject);
		
		// An exception here ends run before the callback, so onSuccess is called only after a
		// successful build.
		final HierarchyRecord hierarchy = builder.buildHierarchy(parms.field, parms.id);
		
		// onSuccess is not set by the parameters' constructor and must be assigned before the job
		// runs.
		Utils.syncExec(() -> parms.onSuccess.accept(hierarchy));
		
		return Status.OK_STATUS;
	}
}
