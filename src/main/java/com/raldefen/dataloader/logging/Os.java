/*
 * Works out once, at class load, which operating system family the JVM runs on and captures the OS
 * version and Java runtime details from system properties. Everything is read in the private
 * constructor into final fields, so the shared INSTANCE is the only object and its values never
 * change afterwards. The isX checks and toString read only that stored state; RemoteLogger uses
 * the getters to tag its error events.
 */
package com.raldefen.dataloader.logging;

public class Os {

    public static final Os INSTANCE = new Os();

    private final String osType;

    private final String osVersion;

    private final String javaVersion;

    private final String javaVendor;

    private final String javaHome;

    /**
     * The checks run in order and the first match wins. "Mac OS X" lowercases to "mac os x" and
     * becomes "mac"; "Windows 10" becomes "windows".
     */
    private Os() {
        String osName = System.getProperty("os.name");
        String osNameMatch = osName.toLowerCase();
        if (osNameMatch.contains("linux")) {
            osType = "linux";
        } else if (osNameMatch.contains("windows")) {
            osType = "windows";
        } else if (osNameMatch.contains("mac os") || osNameMatch.contains("macos")
                || osNameMatch.contains("darwin")) {
            osType = "mac";
        } else {
            // The raw name is kept inside the marker, so "FreeBSD" gives "unknown [FreeBSD]". That
            // is why isUnknown matches by prefix while the other checks compare the whole value.
            osType = "unknown [" + osName + "]";
        }

        javaVersion = System.getProperty("java.version");
        osVersion = System.getProperty("os.version");
        javaVendor = System.getProperty("java.vendor");
        javaHome = System.getProperty("java.home");
    }

    public boolean isMac() {
        return "mac".equalsIgnoreCase(osType);
    }

    public boolean isWindows() {
        return "windows".equalsIgnoreCase(osType);
    }

    public boolean isLinux() {
        return "linux".equalsIgnoreCase(osType);
    }

    public boolean isUnknown() {
        // Every type the constructor builds is either one of the three literals or starts with
        // "unknown", so exactly one of the four checks is true.
        return osType.startsWith("unknown");
    }

    @Override
    public String toString() {
        return "Environment [os=" + osType + ", osVersion=" + osVersion + ", javaVersion="
                + javaVersion + ", javaVendor=" + javaVendor + ", javaHome=" + javaHome + "]";
    }

    public String getJavaHome() {
        return javaHome;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsType() {
        return osType;
    }

}
