package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.model.StepSource;

import java.util.List;

/**
 * To discover the fields of the data from different systems.
 */
public interface DataDiscoverer {
    /**
     * Returns the field list found at the step's source.
     */
    List<Field> getFields(StepSource stepSource);
}
