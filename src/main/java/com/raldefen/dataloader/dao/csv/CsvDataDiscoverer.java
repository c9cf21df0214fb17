/*
 * Finds a csv source's fields by opening a TextFileReader on the file behind the step's URL,
 * reading its field list and closing the reader.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.dao.DataDiscoverer;

import java.io.File;
import java.util.List;

/**
 * Implementation for discovering the csv file
 */
public class CsvDataDiscoverer implements DataDiscoverer  {
    @Override
    public List<Field> getFields(StepSource stepSource) {
        // A URL that is not a file is rejected before any file is opened. This check sits outside
        // the try, so its BusinessException is not wrapped.
        if (!stepSource.getUrlObj().isFile()) {
            throw new BusinessException("CsvDataDiscoverer supports only file urls");
        }

        try {
            File file = new File(stepSource.getUrlObj().getPath());
            TextFileReader reader = new TextFileReader(file);
            try {
                List<Field> fields = reader.getFields();

                return fields;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Any failure while opening or reading is rethrown as SystemException carrying the
            // file path.
            throw new SystemException("Exception while reading the fields from csv file " + stepSource.getUrlObj().getPath(), e);
        }
    }
}
