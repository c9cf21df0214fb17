/*
 * Read-only view of an object's label, name, namespace and ObjectType category.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.sfdc.model.ObjectType;

public interface ObjectItem {

	String getLabel();

	String getName();

	String getNamespace();

	ObjectType getObjectCategory();
}
