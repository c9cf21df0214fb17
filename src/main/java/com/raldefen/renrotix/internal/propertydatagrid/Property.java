package com.raldefen.renrotix.internal.propertydatagrid;

/**
 * The property grid's row type; the same class as the properties widget's Property.
 */
public class Property extends com.raldefen.renrotix.internal.common.widgets.Property {
}
