/*
 * Severity levels; each picks RfeMessageDialog's icon, and error also sets its text colour.
 */
package com.raldefen.renrotix.internal.common.widgets;

public enum RfeMessageType {
  warning, error, info, success;
}
