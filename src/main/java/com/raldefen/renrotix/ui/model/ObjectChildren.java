/*
 * Wraps one ObjectComponent, readable through the public field or getObject.
 */
package com.raldefen.renrotix.ui.model;

public class ObjectChildren {
  public ObjectComponent object = null;

  public ObjectChildren(ObjectComponent object) {
    this.object = object;
  }

  public ObjectComponent getObject() {
    return object;
  }
}
