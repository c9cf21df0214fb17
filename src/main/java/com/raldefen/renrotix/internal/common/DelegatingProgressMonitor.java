package com.raldefen.renrotix.internal.common;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Passes every call on to the wrapped monitor.
 */
public class DelegatingProgressMonitor extends ProgressMonitorWrapper {

	public DelegatingProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}
}
