/*
 * Wraps an ObjectComponent and acts as its ConnectionProvider, passing getConnection through to
 * the object, so the object must not be null.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

public class ObjectFieldGroups implements ConnectionProvider {

  public ObjectComponent object = null;

  public ObjectFieldGroups(ObjectComponent object) {
    this.object = object;
  }

  public ObjectComponent getObject() {
    return object;
  }

  @Override
  public Connection getConnection() {
    return object.getConnection();
  }

}
