package com.raldefen.dataloader.dao;

import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.dao.model.Batch;

/**
 * Transforms a batch using the mapping
 */
public interface DataTransformer {
    /**
     * Applies the mapping to the batch and returns the result.
     */
    Batch transform(Batch batch, DataloadMapping mapping);
}
