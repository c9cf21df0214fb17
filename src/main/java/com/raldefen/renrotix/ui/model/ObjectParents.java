/*
 * Wraps one ObjectComponent, readable through the public field or getObject.
 */
package com.raldefen.renrotix.ui.model;

public class ObjectParents {

  public ObjectComponent object = null;

  public ObjectParents(ObjectComponent object) {
    this.object = object;
  }

  public ObjectComponent getObject() {
    return object;
  }
}
