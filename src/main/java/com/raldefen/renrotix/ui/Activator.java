package com.raldefen.renrotix.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator. getDefault() is null when OSGi is not running, e.g. in unit tests.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.raldefen.renrotix.core";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
