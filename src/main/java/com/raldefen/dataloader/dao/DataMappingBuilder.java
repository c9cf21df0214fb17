/*
 * Builds the input and output DataloadMappings for a dataload step from the run state. The output
 * methods take the input mapping as an argument, so the input mapping has to be built first.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.model.DataloadState;

public interface DataMappingBuilder {
    DataloadMapping createInputMapping(DataloadState dlState, DataloadStep dlStep);
    DataloadMapping updateInputMapping(DataloadState dlState, DataloadStep dlStep, DataloadMapping inputMapping);
    
    DataloadMapping createOutputMapping(DataloadState dlState, DataloadStep dlStep, DataloadMapping inputMapping);
    DataloadMapping updateOutputMapping(DataloadState dlState, DataloadStep dlStep, DataloadMapping inputMapping);
}
