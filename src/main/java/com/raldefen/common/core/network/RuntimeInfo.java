package com.raldefen.common.core.network;

import com.raldefen.dataloader.logging.Os;

/**
 * Facts about the running OS and JVM. Delegates to {@link Os} (which cannot be subclassed) and
 * adds the CPU architecture.
 */
public class RuntimeInfo {

	public static final RuntimeInfo INSTANCE = new RuntimeInfo();

	private final Os os = Os.INSTANCE;

	private final String osArch = System.getProperty("os.arch");

	private RuntimeInfo() {
	}

	public boolean isMac() {
		return os.isMac();
	}

	public boolean isWindows() {
		return os.isWindows();
	}

	public boolean isLinux() {
		return os.isLinux();
	}

	public String getOsType() {
		return os.getOsType();
	}

	public String getOsVersion() {
		return os.getOsVersion();
	}

	public String getOsArch() {
		return osArch;
	}

	/** OS name, version and architecture in one line, for example "Windows 11 10.0 (amd64)". */
	public String getOsString() {
		return System.getProperty("os.name") + " " + getOsVersion() + " (" + getOsArch() + ")";
	}

	public String getJavaVersion() {
		return os.getJavaVersion();
	}

	public String getJavaVendor() {
		return os.getJavaVendor();
	}

	public String getJavaHome() {
		return os.getJavaHome();
	}

	@Override
	public String toString() {
		return os.toString() + " [osArch=" + osArch + "]";
	}
}
