package com.raldefen.renrotix.internal.update;

import java.lang.management.ManagementFactory;

/**
 * The arguments the running JVM was started with, for the system info text.
 */
public class JvmArgs {

  private JvmArgs() {
  }

  /**
   * The JVM options (not the program arguments) joined by spaces, e.g. "-Xmx2g -Dosgi.requiredJavaVersion=17".
   */
  public static String fullVMArguments() {
    return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
  }
}
