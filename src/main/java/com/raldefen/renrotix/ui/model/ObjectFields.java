/*
 * Wraps one ObjectComponent, readable through the public field or getObject.
 */
package com.raldefen.renrotix.ui.model;

public class ObjectFields {

  public ObjectComponent object = null;

  public ObjectFields(ObjectComponent object) {
    this.object = object;
  }

  public ObjectComponent getObject() {
    return object;
  }
}
