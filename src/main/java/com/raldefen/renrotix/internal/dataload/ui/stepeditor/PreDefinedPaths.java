/*
 * Declares shared folder choices. Each pairs a display label with a path template that uses ${...}
 * placeholders. Interface fields are implicitly public static final, so these are constants.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Common paths as constants that are to be available across multiple places.
 *
 */
public interface PreDefinedPaths {
	public Pair<String, String> runDir = new ImmutablePair<>("Run Folder", "${run.dir}");
	public Pair<String, String> userHome = new ImmutablePair<>("User Home", "${user.home}");
	/**
	 * Desktop, Downloads, Documents and Temp each append a subfolder to the ${user.home} template.
	 */
	public Pair<String, String> userDesktop = new ImmutablePair<>("User Desktop", "${user.home}/Desktop");
	public Pair<String, String> userDownloads = new ImmutablePair<>("User Downloads", "${user.home}/Downloads");
	public Pair<String, String> userDocuments = new ImmutablePair<>("User Documents", "${user.home}/Documents");
	public Pair<String, String> userTemp = new ImmutablePair<>("User Temp", "${user.home}/Temp");
}
