/*
 * Composite that replaces its children with a loading indicator and runs the refresher callback in
 * a background job. It then rebuilds its content through widgetCreator on the UI thread. A refresh
 * request made while one is still running is dropped, not queued.
 */
package com.raldefen.renrotix.internal.connection.handlers;

import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class RefreshableWidget extends RfeMarginComposite { 
	private Consumer<IProgressMonitor> refresher;
	private Consumer<Composite> widgetCreator;
	private AtomicBoolean refreshing = new AtomicBoolean(false);
	
	private Composite container;

	public RefreshableWidget(
			Composite parent, 
			Consumer<Composite> initialWidgetCreator,
			Consumer<IProgressMonitor> refresher, 
			Consumer<Composite> widgetCreator) {
		
		super(parent);
		this.refresher = refresher;
		this.widgetCreator = widgetCreator;
		
		this.container = this;

		if (initialWidgetCreator != null) {
			initialWidgetCreator.accept(this.container);
		}

	}

	private void disposeChildren() {
		Utils.syncExec(() -> Utils.disposeChildren(this.container));
		updateLayout();
	}

	private void updateLayout() {
		Utils.syncExec( () -> Utils.updateLayout(this.container));
	}

	public void refresh(String status) {
		if (refreshing.get()) {
			return;
		}

		refreshing.set(true);

		disposeChildren();
		new ExecutingWidget(this.container, status, null);
		updateLayout();

		Utils.runInJob(status, false, monitor -> {
			try {
				refresher.accept(monitor);

				disposeChildren();

				// The panel may have been disposed while the job ran, and SWT rejects new children
				// on a disposed composite.
				if (!this.container.isDisposed()) {
					Utils.syncExec( () -> widgetCreator.accept(this.container));
				}
			} catch (Exception e) {
				// On failure the loading indicator is removed and the area stays empty until the
				// next refresh.
				disposeChildren();
				Utils.handleException(e);
			} finally {
				// The flag is cleared in finally so that an exception does not block all later
				// refreshes.
				refreshing.set(false);
			}
			
			updateLayout();
		});
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
