/*
 * Contract for property editors that can write their widget state back into the model, which also
 * makes them Disposable.
 */
package com.raldefen.renrotix.internal.testdatagenerator.editors;

import com.raldefen.renrotix.internal.utils.Disposable;

public interface TestDataPropEditor extends Disposable {

	void syncUIToModel();
}
