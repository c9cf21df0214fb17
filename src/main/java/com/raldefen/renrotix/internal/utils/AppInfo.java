/*
 * Works out the application install directory from the Eclipse platform install location,
 * normalising the path and trimming the macOS bundle suffix.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about the app
 *  
 */
public class AppInfo {

	private static final Logger logger = LoggerFactory.getLogger(AppInfo.class);

	public static final AppInfo INSTANCE = new AppInfo();

	/**
	 * OS checks used to choose the platform-specific trimming.
	 */
	private RuntimeInfo runtimeInfo = RuntimeInfo.INSTANCE;
	
	/** Return the application install path */
	public String getAppPath() {
		String appPath;
		try {
			appPath = Dtils.normalizeFilePath(Platform.getInstallLocation().getURL().getFile().toString());
			// Cuts at the last /Contents/Eclipse, so /Applications/App.app/Contents/Eclipse/
			// becomes /Applications/App.app. If the marker is absent, the path is kept as it is.
			if (runtimeInfo.isMac()) {
				appPath = StringUtils.substringBeforeLast(appPath, "/Contents/Eclipse");
			}
			if (runtimeInfo.isLinux() || runtimeInfo.isWindows()) {
				appPath = StringUtils.substringBeforeLast(appPath, "");
			}
			
			// Normalised again because trimming may change the form of the path.
			appPath = Dtils.normalizeFilePath(appPath);
			logger.info("Identified AppPath = " + appPath);
			return appPath;
		} catch (Exception e) {
	        Utils.logException(e);
			throw new SystemException("Exception while getting the app path", e);
		}
	}

}
