/*
 * A Component that never reports details and ignores hierarchy wiring.
 */
package com.raldefen.renrotix.ui.model;

public class Profile extends Component {

  @Override
  public boolean isDetailsAvailable() {
    return false;
  }

  @Override
  public void wireUpHierarchy(ComponentGroup group) {
  }
}
