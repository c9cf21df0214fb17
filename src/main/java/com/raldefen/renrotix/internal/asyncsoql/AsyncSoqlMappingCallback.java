/*
 * Lets a mapping editor ask its owner for source and target field lists.
 */
package com.raldefen.renrotix.internal.asyncsoql;

import com.raldefen.common.core.model.Field;

import java.util.List;

public interface AsyncSoqlMappingCallback {
  List<Field> getInputFields(boolean force);
  List<Field> getOutputFields(boolean force);
}
