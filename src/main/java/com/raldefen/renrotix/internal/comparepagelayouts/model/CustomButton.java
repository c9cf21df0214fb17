/*
 * Describes a button by label, name and namespace and turns it into a display label. getUILabel
 * builds that label, and compareTo orders buttons by it.
 */
package com.raldefen.renrotix.internal.comparepagelayouts.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

/**
 * Name  => Custom_Quote_Button_Name__c
 * Label => Custom Quote Button Name
 * become
 * Custom Quote Button Name (Custom_Quote_Button_Name__c)
 *
 * Name  => Quote.CustomLookup
 * Label => Whatever Lookup
 * become
 * Whatever Lookup (Quote.CustomLookup)
 */
public class CustomButton implements UILabelProvider, Comparable<CustomButton> {
  /**
   * Only label, name and namespace feed getUILabel. Setters return this, so calls chain.
   */
  private String label;
  private String name;
  private String namespace;

  public CustomButton() {}

  public CustomButton(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public CustomButton setLabel(String label) {
    this.label = label;
    return this;
  }

  public String getName() {
    return name;
  }

  public CustomButton setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public String getUILabel() {
    // A blank label falls back to the bare name, with no namespace and no brackets, and that name
    // may itself be null.
    if (Dtils.isBlank(label)) {
      return name;
    }

    // A non-blank namespace is prefixed with two underscores. Example: label Send, namespace abc,
    // name Go gives "Send (abc__Go)". A missing name leaves "Send (abc__)".
    return label + " (" + (Dtils.isBlank(namespace) ? "" : (namespace + "__"))
        + Dtils.firstNotBlank(name, "")
        + ")";
  }

  @Override
  public int compareTo(CustomButton o) {
    // Ordering follows the composed UI label rather than the raw name, so buttons sort by what is
    // displayed.
    return TypeUtils.compare(this.getUILabel(), o.getUILabel());
  }

  public String getNamespace() {
    return namespace;
  }

  public CustomButton setNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }
}
