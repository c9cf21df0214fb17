/*
 * Button description for RfeMessageDialog, made of a label, a runner called with this action when
 * the button is pressed, and a flag for the default button. A true result from the runner closes
 * the dialog, and false keeps it open.
 */
package com.raldefen.renrotix.internal.common.widgets;

import java.util.function.Function;

public class RfeMessageAction {
  private String label;
  private Function<RfeMessageAction, Boolean> runner;
  private boolean defaultAction;

  public RfeMessageAction(String label, Function<RfeMessageAction, Boolean> runner) {
    this(label, runner, false);
  }

  public RfeMessageAction(String label, Function<RfeMessageAction, Boolean> runner, boolean defaultAction) {
    this.label = label;
    this.runner = runner;
    this.defaultAction = defaultAction;
  }

  public String getLabel() {
    return label;
  }

  public Function<RfeMessageAction, Boolean> getRunner() {
    return runner;
  }
  
  public boolean isDefaultAction() {
    return defaultAction;
  }
}
