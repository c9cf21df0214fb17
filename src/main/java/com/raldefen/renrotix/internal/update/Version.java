/*
 * Holds a three-part numeric version, parsed from "a.b.c" text or given as ints, with text that
 * does not match leaving it at 0.0.0. compareTo, isAfter and isBefore(Version) order versions by a
 * weighted sum of the parts. The int-based isBefore overloads and isSameAs compare the fields
 * directly.
 */
package com.raldefen.renrotix.internal.update;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
  /**
   * The whole string must match, so "2.1" or "2.1.0-beta" leave 0.0.0. Each part may be empty, as
   * in "1..3", and the empty group goes to parseIntOrZero.
   */
  private static Pattern VERSION_PATTERN = Pattern.compile("(\\d*)\\.(\\d*)\\.(\\d*)");
  private int major = 0;
  private int minor = 0;
  private int revision = 0;

  public Version(int major, int minor, int revision) {
    this.major = major;
    this.minor = minor;
    this.revision = revision;
  }

  public Version(String version) {
    Matcher matcher = VERSION_PATTERN.matcher(version);
    if (matcher.matches()) {
      major = Dtils.parseIntOrZero(matcher.group(1));
      minor = Dtils.parseIntOrZero(matcher.group(2));
      revision = Dtils.parseIntOrZero(matcher.group(3));
    }
  }

  public int getMajor() {
    return major;
  }

  public void setMajor(int major) {
    this.major = major;
  }

  public int getMinor() {
    return minor;
  }

  public void setMinor(int minor) {
    this.minor = minor;
  }

  public int getRevision() {
    return revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + revision;
  }

  @Override
  public int compareTo(Version o) {
    return TypeUtils.compare(getAbsolute(this), getAbsolute(o));
  }

  public boolean isBefore(Version ver) {
    if (compareTo(ver) < 0) return true;
    return false;
  }

  public boolean is(int major, int minor) {
    if (this.major == major && this.minor == minor) return true;
    return false;
  }

  public boolean isBefore(int major, int minor) {
    // A different major decides the result. Otherwise only the minor is compared.
    if (this.major != major) return this.major < major;
    if (this.minor < minor) return true;
    return false;
  }

  public boolean isAfter(Version other) {
    if (compareTo(other) > 0) return true;
    return false;
  }

  private int getAbsolute(Version ver) {
    // For example, 1.2.3 weighs 1,020,300. The order holds only while minor and revision stay
    // below 100: 1.100.0 and 2.0.0 both weigh 2,000,000 and compare as equal.
    return (ver.major * 1000000) + (ver.minor * 10000) + (ver.revision * 100);
  }

  /**
   * For example, 1.2.3 against (1, 2, 5) is true through is(1, 2) and 3 < 5.
   */
  public boolean isBefore(int major, int minor, int revision) {
    if (isBefore(major, minor)) return true;
    if (is(major, minor) && this.revision < revision) return true;
    return false;
  }

  /**
   * Field-wise equality, so it can disagree with a compareTo result of 0 when parts reach 100 or
   * more.
   */
  public boolean isSameAs(Version other) {
    if (major == other.major && minor == other.minor && revision == other.revision) 
      return true;
    return false;
  }
  
  public boolean isSameOrAfter(Version other) {
    if (isSameAs(other) || isAfter(other)) return true;
    return false;
  }

}
