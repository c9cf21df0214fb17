/*
 * Holds a value together with a Consumer writer. Both are set once in the constructor and are
 * afterwards only read through getters.
 */
package com.raldefen.renrotix.internal.valueviewer.model;

import java.util.function.Consumer;

public class WritableValue {

  private Object value;
  private Consumer<Object> writer;

  public WritableValue(Object value, Consumer<Object> writer) {
    super();
    this.value = value;
    this.writer = writer;
  }

  public Object getValue() {
    return value;
  }

  public Consumer<Object> getWriter() {
    return writer;
  }



}
