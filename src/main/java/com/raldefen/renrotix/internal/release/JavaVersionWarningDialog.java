package com.raldefen.renrotix.internal.release;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeMessageAction;
import com.raldefen.renrotix.internal.utils.Utils;

/**
 * Shows a warning dialog whenever Renrotix is run with a Java version older than 11,
 * so customers can upgrade their Java.
 */
public class JavaVersionWarningDialog {


	public static void checkVersionAndWarn() {
		if (isJavaVersionOutdated()) {
			Utils.syncExec(() -> {
				String msg =  "Your current Java version [" + getJavaVersion() + "] is outdated. Next major version of Renrotix [6.x] will run only on Java 11 or above."
				+ " Please upgrade your Jdk version to Java 11 or latest. You check the Docs page to see how to install Java 11.";
				
				Utils.showInfo("Outdated Java Version", msg, Dtils.listOf(new RfeMessageAction("Open Docs", ac -> {
						Utils.openUrl("https://docs.vendor.example/getting-started/setup");
						return false;
					}), new RfeMessageAction("Close", ac -> {
						return true;
					})));
			});
		}
	}

	/*
	 * Checks whether the running Java major version is below 11
	 */
	public static boolean isJavaVersionOutdated() {
		
	    String value = getJavaVersion();
	    int majorVersion = 1;
	    
	    // The major version is the first number, or the second after a leading "1.": "1.8.0_292"
	    // gives 8 (outdated), "17.0.2" gives 17 and "21-ea" gives 21.
	    String[] parts = value.split("[.\\-+_]");
	    majorVersion = Dtils.parseInt("1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0], 1);
	    
	    // A missing "java.version" property becomes the text "null" via String.valueOf and does
	    // not parse, so the check treats it as major version 1, which counts as outdated.
	    if (majorVersion < 11) {
			return true;
	    }

	    return false;
	}

	private static String getJavaVersion() {
	    return String.valueOf(System.getProperties().get("java.version"));
	}
}
