/*
 * Checks internet access by fetching two URLs and shows a dialog when either fetch fails.
 * canConnect runs each GET in a background job while the caller polls a flag every 10 ms for up to
 * 5 seconds. The static errorMessage keeps the text of the last failure, and the help message
 * shown in the dialog appends it. The dialog closes only after Try Again succeeds, or through Exit
 * App when network errors are set to be ignored. Network Config opens the preferences and then
 * schedules the same recheck.
 */
package com.raldefen.renrotix.internal.startup;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeNoCloseTitleAreaDialog;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.ProxyProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class NetworkConnectionErrorDialog extends RfeNoCloseTitleAreaDialog {

	/**
	 * Custom button ids, passed to createButton and matched in buttonPressed.
	 */
	private static final int CONFIG = 999;
	private static final int EXIT = 998;
	private static final int RESTART = 997;

	/**
	 * Static and shared by all instances and calls. canConnect writes it on failure or timeout,
	 * and getMessageSuffix reads it. It stays null until a failure occurs.
	 */
	private static String errorMessage;

	private String title;
	private String message;
	private LongText longText;

	public NetworkConnectionErrorDialog(Shell parentShell) {
		this(parentShell, "Network Connectivity Error", null);
	}

	public NetworkConnectionErrorDialog(Shell parentShell, String title, String message) {
		super(parentShell, NetworkConnectionErrorDialog.class.getSimpleName());
		this.title = title;
		this.message = message;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/web_wizban.png"));
		setTitle(title);
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);

		container.setLayout(new GridLayout(1, false));

		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// A non-blank message from the constructor wins. Otherwise the default text is built here,
		// so it includes errorMessage as it stands when the dialog area is created.
		message = Dtils.firstNotBlank(message, "Error connecting to Internet. " + getMessageSuffix());

		longText = new LongText(container, true, true, false);
		longText.setBackground(UIResources.getColorWidgetBg());
		longText.setForeground(UIResources.getColorErrorFg());
		longText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		longText.setText(message);

		return area;
	}

	private static String getMessageSuffix() {
		return "Renrotix needs internet connection to interact with Salesforce and Renrotix license server.\n" + "\n"
				+ "If you are using Renrotix in your company network, this is usually due to Proxy requirements. You can try to do following things in the Network Config (button below).\n"
				+ "\n"
				+ "1. If your company Network requires Proxy, configure proxy server settings (host, port, [and user name/passwrod if applicable]).\n"
				+ "2. If error shown below is related to certificate verification, it means your company network is intercepting the SSL Certs and injecting custom Certs to decrypt https traffic. Check the 'Ignore Certificate Errors' checkbox, which will supress Cert validation errors.\n"
				+ "3. If your company requires all remote domains to be whitelisted, give them [*.salesforce.com, *.vendor.example].\n"
				+ "\n" + "If issue persists, please reach out to us (support@vendor.example"
				+ ") and will do our best to get you going.\n" + "\n" + "Error: " + errorMessage;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "Try Again", true);
		createButton(parent, CONFIG, "Network Config", false);
		createButton(parent, EXIT, "Exit App", false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// With network errors ignored, Exit App calls the base okPressed, which closes the dialog
		// without a recheck so startup continues. Otherwise the whole process ends with status -1.
		if (buttonId == EXIT) {
			if (SettingsService.INSTANCE.isIgnoreNetworkErrors()) {
				super.okPressed();
			} else {
				System.exit(-1);
			}
		} else if (buttonId == CONFIG) {
			Preferences.openNetworkPreferencesPage();
			// The recheck goes through the overridden okPressed, so the dialog still closes only
			// if the connection test passes.
			Utils.runInJob("", true, monitor -> okPressed());
		} else if (buttonId == RESTART) {
			Utils.restart();
		} else {
			// Try Again uses the standard OK id, which the base dialog routes to the overridden
			// okPressed.
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {

		// Proxy and REST client settings are reloaded before the check so that changed network
		// preferences take effect. Widget updates and closing go through syncExec to reach the UI
		// thread.
		Utils.runInProgressDialog("Checking Internet Connection...", IProgressMonitor.UNKNOWN, monitor -> {

			ProxyProvider.reinit();
			RestClient.reinit();

			boolean online = isInternetConnectionAvailable();

			if (!online) {
				Utils.syncExec(() -> {
					setErrorMessage("Still not able to connect to Internet");
					message = "Still not able to connect to Internet. " + getMessageSuffix();
					longText.setText(message);
				});
			} else {
				Utils.syncExec(() -> super.okPressed());
			}
		});
	}

	/**
	 * Salesforce login is checked first and the license server only if that succeeds, so
	 * errorMessage describes the first URL that fails.
	 */
	public static boolean isInternetConnectionAvailable() {

		if (!canConnect("https://login.salesforce.com")) {
			return false;
		}

		if (!canConnect(Urls.INSTANCE.getLicenseServerCheckUrl())) {
			return false;
		}

		return true;
	}

	public static boolean canConnect(String url) {
		try {
			AtomicBoolean running = new AtomicBoolean(true);
			AtomicBoolean success = new AtomicBoolean(false);

			Job job = Utils.runInJob("Connection detection", true, monitor -> {
				try {
					RestClient restClient = new RestClient(null, null, 500, 2000);
					restClient.setUsePerRequestTimetouts(false);
					restClient.httpGet(url);
					success.set(true);
				} catch (Exception e1) {
					Utils.logException(e1);
					errorMessage = e1.getMessage();
				} finally {
					running.set(false);
				}
			});

			// For example, if the GET is still running after 5000 ms, errorMessage becomes "Timed
			// out connecting to <url>" and the result is false. The finally block cancels the job
			// whether it timed out or finished.
			long time = System.currentTimeMillis();
			// Wait for up to 5 seconds, then cancel the job
			try {
				while (running.get() == true) {
					Thread.yield();

					if ((System.currentTimeMillis() - time) > 5000) {
						errorMessage = "Timed out connecting to " + url;
						return false;
					}

					Dtils.sleepMs(10);
				}
				// False when the job's GET threw, in which case errorMessage already holds the
				// exception text.
				return success.get();
			} finally {
				job.cancel();
			}
		} catch (Exception e) {
			Utils.logException(e);
			return false;
		}
	}
}
