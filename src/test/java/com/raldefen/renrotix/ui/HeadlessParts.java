package com.raldefen.renrotix.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.util.PrefUtil;

import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.restclient.RestClientOptions;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.renrotix.ui.preferences.Preferences;

/**
 * What the view and editor tests share: a program started behind the licence check without a
 * workbench, and lookups in the controls a part built.
 */
public final class HeadlessParts {

	private static RestClient restClient;
	/** The workbench preference callback can be set once per JVM. */
	private static boolean preferencesSet;

	private HeadlessParts() {
	}

	/**
	 * A fresh workspace, the enterprise edition in memory, every fetch sent through the program's
	 * proxy settings to a closed local port, the workbench preference store FilteredTree reads, and
	 * one saved connection that is not logged in.
	 */
	public static Connection start(Path workspace) throws Exception {
		System.setProperty("renrotix.workspace", workspace.toString());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		restClient = RestClient.INSTANCE;
		RestClient.INSTANCE = new RestClient(new RestClientOptions().setNetworkConfig(new NetworkConfig().setProxyHost("127.0.0.1").setProxyPort(port)));
		Preferences.setString("network.proxyDetection", "network.proxyDetectionManual");
		Preferences.setString("network.proxyHost", "127.0.0.1");
		Preferences.setString("network.proxyPort", String.valueOf(port));
		LicenseService.INSTANCE.setEdition(ProductEdition.enterprise);
		workbenchPreferences();
		Connection conn = ConnectionService.INSTANCE.getConnectionByName("Test Org");
		return conn != null ? conn : ConnectionService.INSTANCE.addConnection(new ConnectionConfig().setName("Test Org").setUsername("user@example.com"));
	}

	/** The workbench preference store that FilteredTree reads, set once per JVM. */
	public static void workbenchPreferences() {
		if (!preferencesSet) {
			IPreferenceStore store = new PreferenceStore();
			PrefUtil.setUICallback(new PrefUtil.ICallback() {
				public IPreferenceStore getPreferenceStore() {
					return store;
				}

				public void savePreferences() {
				}
			});
			preferencesSet = true;
		}
	}

	public static void stop() {
		LicenseService.INSTANCE.clearCache();
		RestClient.INSTANCE = restClient;
		Preferences.setString("network.proxyDetection", "network.proxyDetectionAuto");
		Preferences.setString("network.proxyHost", "");
	}

	/** An interface whose named methods answer the given values and the rest nothing. */
	public static <T> T stub(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : answers.get(method.getName())));
	}

	/** The first control, depth first, of the class or a subclass of the class with this simple name. */
	public static Control find(Control control, String simpleClassName) {
		for (Class<?> c = control.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(simpleClassName)) {
				return control;
			}
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Control found = find(child, simpleClassName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The control tree by class names, with the text of error notices, for failure messages. */
	public static String describe(Control control) {
		String text = control.getClass().getSimpleName() + (control instanceof ErrorText ? "[" + ((ErrorText) control).getText() + "]" : "");
		if (control instanceof Composite && ((Composite) control).getChildren().length > 0) {
			text += List.of(((Composite) control).getChildren()).stream().map(HeadlessParts::describe).collect(Collectors.joining(", ", "(", ")"));
		}
		return text;
	}

	/**
	 * Waits up to a minute for done. On the UI thread it serves the display meanwhile, as the
	 * program's jobs hand their results to it.
	 */
	public static void waitFor(BooleanSupplier done) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (display == null) {
				Dtils.sleepMs(50);
			} else if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	/** Closes the program's message dialogs as they open, from now on, noting their messages. */
	public static void closeMessages(List<String> messages) {
		Display display = Display.getDefault();
		for (Shell s : display.getShells()) {
			if (s.isVisible() && s.getData() instanceof RfeMessageDialog dialog) {
				messages.add(find(s, StyledText.class).get(0).getText());
				dialog.close();
			}
		}
		display.timerExec(100, () -> closeMessages(messages));
	}

	/** What a click on the button with this label does. */
	public static void press(Composite parent, String label) {
		find(parent, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, null);
	}

	/** The control and the controls below it that are of the type, depth first. */
	public static <C> List<C> find(Control control, Class<C> type) {
		List<C> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
