/*
 * Finds the dataloader JAR in the workspace cache, reports its version, and builds a plain-text
 * system report. The JAR path comes from the system property first, then from settings, and
 * otherwise from the newest matching JAR in the cache. getCurrentDataloaderVersion reports "0.0.0"
 * when no usable JAR exists, and deletes a file it cannot open as a ZIP. The Java helpers turn the
 * java.version property into a major number.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.RenrotixLicense;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class UpdateUtils {
  private static final String DATALOADER_JAR_PREFIX = "raldefen-dataloader-";
  private static final RenrotixLogger logger = new RenrotixLogger("com.raldefen.renrotix.internal.dataload.UpdateUtils");

  /**
   * Cached result used only by getDataloaderJarFilePathOld; clearCache forces it to be resolved
   * again.
   */
  private static String jarFilePath;

  public static void clearCache() {
    jarFilePath = null;
  }

  public static String getDataloaderJarFilePathOld() {
    if (jarFilePath == null) {
      jarFilePath = getDataloaderJarFilePathWoCache();
    }
    return jarFilePath;
  }

  public static String getDataloaderJarFilePathWoCache() {
    String jarFile = System.getProperty("renrotix.dataloaderJarFile");
    if (StringUtils.isBlank(jarFile)) {
      jarFile = SettingsService.INSTANCE.getDataloaderPath();
    }

    if (StringUtils.isBlank(jarFile)) {
      // Names containing "dataloader-common" are excluded here, with case ignored, even though the
      // cache scan includes them.
      List<Path> paths = getDataloaderJarPaths().stream().filter(
          path -> !path.toString().toLowerCase().contains("dataloader-common")).collect(Collectors.toList());
      logger.debug("Identified dataloader jar paths are " + paths);

      if (paths.isEmpty()) {
        throw new BusinessException(
            "Could not locate the Raldefen Dataloader jar file!. It may be being updated or never downloaded. Please try after few minutes or update the Dataloader.");
      }

      // Sorted ascending by the version in the file name, so the last entry is the newest. For
      // example, 2.10.0 weighs 2,100,000 and 2.9.5 weighs 2,090,500, so 2.10.0 wins. A version
      // that does not parse as a.b.c counts as 0.0.0 and sorts first.
      Collections.sort(paths, (p1, p2) -> {
        Version v1 = new Version(extractDataloaderJarVersion(p1.toFile()));
        Version v2 = new Version(extractDataloaderJarVersion(p2.toFile()));
        return v1.compareTo(v2);
      });
      jarFile = paths.get(paths.size() - 1).toString();
    }

    // The existence check applies to all three sources, so a configured path that does not exist
    // also throws.
    File file = new File(jarFile);
    if (!file.exists()) {
      throw new BusinessException("Dataloader jar file doesn't exist at path " + Dtils.getAbsolutePath(file)
          + ". Please download dataloader and try again.");
    }
    return jarFile;
  }

  public static String getCurrentDataloaderVersion() {
    try {
      // Resets the cache so that the next getDataloaderJarFilePathOld call resolves the path
      // again.
      clearCache();
      File jarFile = new File(getDataloaderJarFilePathWoCache());
      // A missing file, or one that cannot be opened as a ZIP, is deleted and reported as version
      // "0.0.0".
      if (!jarFile.exists() || !isJarValid(jarFile)) {
        Dtils.deleteFileQuietly(jarFile.getAbsolutePath());
        return "0.0.0";
      }

      return extractDataloaderJarVersion(jarFile);
    } catch (BusinessException e) {
      return "0.0.0";
    } catch (Exception e) {
      LoggerService.INSTANCE.error("Error while getting current dataloader version", e);
      return "0.0.0";
    }
  }

  private static String extractDataloaderJarVersion(File jarFile) {
    // Takes the text between the prefix and ".jar", so "raldefen-dataloader-3.2.1.jar" gives
    // "3.2.1".
    return StringUtils.substringBetween(jarFile.getName(), DATALOADER_JAR_PREFIX, ".jar");
  }

  /**
   * Counts as valid if the ZIP opens and its first entry, if any, can be read. An empty archive
   * therefore passes.
   */
  private static boolean isJarValid(File jarFile) {
    ZipFile file = null;
    try {
      file = new ZipFile(jarFile);
      Enumeration<? extends ZipEntry> e = file.entries();
      if (e.hasMoreElements()) {
        e.nextElement();
      }
    } catch (Exception ex) {
      return false;
    } finally {
      IOUtils.closeQuietly(file);
    }
    return true;
  }

  public static List<Path> getDataloaderJarPaths() {
    try {
      File dataloaderJarParentDir = getDataloaderCacheDir();
      if (!dataloaderJarParentDir.exists()) {
        return new ArrayList<>();
      }

      // Searches subdirectories with no depth limit. It matches names that contain the prefix and
      // end in ".jar", so common JARs are included.
      List<Path> paths = Files.find(dataloaderJarParentDir.toPath(), Integer.MAX_VALUE, (path, basicFileAttributes) -> {
        if (path.toFile().getName().contains(DATALOADER_JAR_PREFIX)
            && path.toFile().getName().endsWith(".jar")) {
          return true;
        }
        return false;
      }).collect(Collectors.toList());
      return paths;
    } catch (Exception e) {
      LoggerService.INSTANCE.error("Error while getting dataloader jar paths", e);
    }

    // Reached only after an error has been logged, so callers get an empty list rather than an
    // exception.
    return new ArrayList<>();
  }

  private static File getDataloaderCacheDir() {
    return new File(WorkspaceManager.INSTANCE.getDataloaderCacheDir());
  }

  public static void deleteDataloaderJarFiles() {
    try {
      // Removes every matching JAR, including common ones. Results of the individual deletes are
      // ignored.
      getDataloaderJarPaths().forEach(path -> path.toFile().delete());
    } catch (Exception e) {
      LoggerService.INSTANCE.error("Error while deleting dataloader jar files", e);
    }
  }

  public static String getSystemInfo() {
    List<String> lines = new ArrayList<>();

    lines.add("Renrotix Version: " + Utils.getApplicationVersion());
    lines.add("Renrotix Build Date: " + ReleaseInfo.BUILD_DATE_STRING);
    lines.add("Dataloader Version: " + UpdateUtils.getCurrentDataloaderVersion());
    lines.add("Sfdc Api Version: 65.0");
    lines.add("License Key: " + LicenseService.INSTANCE.getLicenseKey());
    lines.add("Instal Id: " + LicenseService.INSTANCE.getInstallationId());
    lines.add("Licensed By: " + getLicensedTo());
    lines.add("Activated By: " + getActivatedTo());

    lines.add("Workspace Dir: " + Utils.getWorkspacePath());
    lines.add("Install Dir: " + Utils.getInstallDir());
    lines.add("Temp Dir: " + System.getProperty("java.io.tmpdir"));
    lines.add("OS: " + RuntimeInfo.INSTANCE.getOsString());
    lines.add("Processors: " + Runtime.getRuntime().availableProcessors());
    lines.add("Memory: " + Dtils.formatBytes(Runtime.getRuntime().freeMemory()) + " free of " 
      + Dtils.formatBytes(Runtime.getRuntime().totalMemory()));

    lines.add("Java Version: " + RuntimeInfo.INSTANCE.getJavaVersion());
    lines.add("Java Vendor: " + RuntimeInfo.INSTANCE.getJavaVendor());
    lines.add("Java Home: " + RuntimeInfo.INSTANCE.getJavaHome());
    lines.add("Jvm Args: " + JvmArgs.fullVMArguments());
    lines.add("Java Args: " + System.getProperty("sun.java.command"));

    lines.add("Eclipse Args: " + System.getProperty("eclipse.commands"));
    // Entries are separated by blank lines, and the text ends with a newline.
    return Dtils.join(lines, "\n\n") + "\n";
  }

  private static String getActivatedTo() {
    // An empty license stands in when none is loaded, and a missing contact gives an empty string.
    RenrotixLicense license = Dtils.firstNotNull(LicenseService.INSTANCE.getLicense(), new RenrotixLicense(new UserLicense()));
    UserLicenseContact user = license.getActivatedTo();
    if (user == null) return "";

    return user.firstName + " " + user.lastName + " - " + user.email;
  }

  private static String getLicensedTo() {
    RenrotixLicense license = Dtils.firstNotNull(LicenseService.INSTANCE.getLicense(), new RenrotixLicense(new UserLicense()));

    UserLicenseContact licensedTo = license.getLicensedTo();
    if (licensedTo == null) return "";
    // Formats the contact as "First Last@Company - email", using "Self" when the company is blank.
    return licensedTo.firstName + " " + licensedTo.lastName + "@" + Dtils.firstNotBlank(licensedTo.company, "Self")
          + " - " + licensedTo.email;
  }
  
  public static int getJavaMajorVersion() {
		try {
			// Splits on dots, dashes, plus signs and underscores, and skips a leading "1". For
			// example, "1.8.0_292" gives 8, "11.0.2" gives 11 and "9-ea" gives 9.
			String value = getJavaVersion(); // 9-ea or 11.2
			String[] parts = value.split("[.\\-+_]");
			return Dtils.parseInt("1".equals(parts[0]) && parts.length > 1 ? parts[1] : parts[0], 1);
		} catch (Exception e) {
			logger.error("Error getting java major version from [" + getJavaVersion() + "]", e);
			// Any parsing exception is logged and then reported as 9.
			return 9;
		}
	}

	public static String getJavaVersion() {
		// String.valueOf turns a missing property into the text "null" rather than returning null.
		return String.valueOf(System.getProperties().get("java.version"));
	}
}
