/*
 * Callback contract for adding a step and editing a given step.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepsgrid;

import com.raldefen.dataloader.common.model.DataloadStep;

public interface StepsGridActions {
	DataloadStep addStep();

	DataloadStep editStep(DataloadStep step);
	

}
