/*
 * Kind of path a picker accepts; both passes the file check and the folder check.
 */
package com.raldefen.renrotix.internal.common.widgets;

public enum PathType {
  file, folder, both;

  public boolean isFileAllowed() {
    if (this == file || this == both) {
      return true;
    }
    return false;
  }

  public boolean isDirAllowed() {
    if (this == folder || this == both) {
      return true;
    }
    return false;
  }
}
