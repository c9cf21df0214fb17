/*
 * Lets only one background action run at a time. The processing flag is taken with compareAndSet
 * before any work starts, and a request made while it is held only shows a status error.
 * runInExecutingWidget runs the work under a progress widget and runInJob runs it as a job. Both
 * record the active monitor so that cancel and dispose can mark it canceled. Errors thrown after
 * dispose are logged rather than rethrown.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Refresher {

	private static final Logger logger = LoggerFactory.getLogger(Refresher.class.getName());

	
	private AtomicBoolean processing = new AtomicBoolean();

	private IProgressMonitor monitor;
	/**
	 * Holds the token of the newest runInExecutingWidget call. A callback records its monitor or
	 * releases the flag only while its token is still current, so a stale callback can't free a
	 * newer action.
	 */
	private volatile Object current;
	private boolean disposed;

	private ExecutingWidget widget;

	/**
	 * The flag is cleared at once instead of waiting for the callback's finally block, so a new
	 * action may start while the canceled one winds down.
	 */
	public void cancel() {
		if(monitor != null) monitor.setCanceled(true);
		
		if(widget != null) Utils.dispose(widget);
		
		processing.set(false);
	}
	
	public void runInExecutingWidget(Composite parent, String status, Consumer<IProgressMonitor> monitorConsumer) {
		if(!processing.compareAndSet(false, true)) {
			Utils.setStatusError("Previous action is still in progress! Please try again later.");
			return;
		}
		final Object token = new Object();
		current = token;

		widget = Utils.runInExecutingWidget(parent, status
				, monitor -> {
			try{
				if (current == token) this.monitor = monitor;
				// The work is skipped if the monitor was canceled before the callback began.
				if (!monitor.isCanceled()) {
					monitorConsumer.accept(monitor);
				}
			} catch (Throwable e) {
				if(disposed) {
					logger.warn("Widget is disposed so ignoring error thrown " + e.toString());
				} else throw e;
			} finally {
				// Releases the flag whether the action succeeded or failed, unless a newer action owns it.
				if (current == token) {
					processing.set(false);
					this.monitor = null;
				}
			}
		}, null);
	
	}

	public boolean ensureNotRunning() {
		if(processing.get())
			Utils.setStatusError("Previous action is still in progress! Please try again later.");
		
		return !processing.get();
	}

	public void dispose() {
		disposed = true;
		if(monitor != null) monitor.setCanceled(true);
	}

	public boolean isRunning() {
		return processing.get();
	}

	public void runInJob(String status, Consumer<IProgressMonitor> monitorConsumer) {
		if(!processing.compareAndSet(false, true)) {
			Utils.setStatusError("Previous action is still in progress! Please try again later.");
			return;
		}
		
		Utils.runInJob(status, monitor -> {
			try{
				this.monitor = monitor;
					monitorConsumer.accept(monitor);
			} catch (Exception e) {
				if(disposed) {
					logger.warn("Widget is disposed so ignoring error thrown " + e.toString());
				} else throw e;
			} finally {
				processing.set(false);
				this.monitor = null;
			}
		});
	}


	
}
