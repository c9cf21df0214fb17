/*
 * Declares one method, dispose, for objects that can be disposed.
 */
package com.raldefen.renrotix.internal.utils;

public interface Disposable {
  public void dispose();
}
