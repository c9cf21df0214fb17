/*
 * Wraps one metadata-API CustomLabel as a tree component, and its value getters read straight from
 * the wrapped object. Details are always reported as available, and wireUpHierarchy does nothing.
 */
package com.raldefen.renrotix.ui.model;

public class CustomLabel extends Component {
  private com.sforce.soap.metadata.CustomLabel customLabelObject = null;

  /**
   * The metadata full name serves as both the full name and the displayed label.
   */
  public CustomLabel(ComponentGroup group, com.sforce.soap.metadata.CustomLabel customLabelObject) {
    setGroup(group);
    setFullName(customLabelObject.getFullName());
    setLabel(customLabelObject.getFullName());
    setCustomLabelObject(customLabelObject);
  }

  public CustomLabel() {}

  public com.sforce.soap.metadata.CustomLabel getCustomLabelObject() {
    return customLabelObject;
  }

  public void setCustomLabelObject(com.sforce.soap.metadata.CustomLabel customLabelObject) {
    this.customLabelObject = customLabelObject;
  }

  @Override
  public boolean isDetailsAvailable() {
    return true;
  }

  @Override
  public void wireUpHierarchy(ComponentGroup group) {
  }

  /**
   * The no-argument constructor leaves the wrapped object null, so these getters need
   * setCustomLabelObject first.
   */
  public String getLanguage() {
    return customLabelObject.getLanguage();
  }

  public boolean getProtected() {
    return customLabelObject.getProtected();
  }

  public String getShortDescription() {
    return customLabelObject.getShortDescription();
  }

  public String getValue() {
    return customLabelObject.getValue();
  }

  public String getCategories() {
    return customLabelObject.getCategories();
  }

}
