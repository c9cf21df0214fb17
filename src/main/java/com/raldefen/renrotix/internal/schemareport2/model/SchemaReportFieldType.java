/*
 * Enum of field categories, each holding a fixed display label that getUILabel returns.
 */
package com.raldefen.renrotix.internal.schemareport2.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum SchemaReportFieldType implements UILabelProvider {
  /**
   * Constant names use underscores, and the text in parentheses is the label shown to users.
   */
  standard_field ("Standard Fields"), custom_field("Custom Fields"), 
  system_field("System Fields"), packaged_apps_field("Packaged App Fields");
  private String label;
  
  SchemaReportFieldType(String label) {
    this.label = label;
  }
  
  @Override
  public String getUILabel() {
    return label;
  }

}
