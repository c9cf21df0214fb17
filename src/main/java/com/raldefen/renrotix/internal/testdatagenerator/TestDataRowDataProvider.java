/*
 * Adapts a test data profile to a three-column NatTable grid, with one row per profile entry:
 * column 0 is the entry's field, column 1 its data type shown by label, and column 2 its transform
 * formula. Reads and writes go straight to the entry returned by getEntry, so grid edits change
 * the profile object in place. The row index is used directly as the entry index.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfileEntry;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataType;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class TestDataRowDataProvider implements DatagridDataProvider {

    private TestDataProfile faker;

    public TestDataRowDataProvider(TestDataProfile faker) {
        this.faker = faker;
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        TestDataProfileEntry entry = faker.getEntry(rowIndex);
        // A row with no entry reads as an empty cell, and any column index other than 0 to 2 also
        // yields null.
        if (entry == null) return null;

        switch (columnIndex) {
            case 0:
                return entry.getField();
            case 1:
                return getFakerLabel(entry.getType());
            case 2:
                return entry.getTransformFormula();
        }
        return null;
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        TestDataProfileEntry entry = faker.getEntry(rowIndex);
        if (entry == null) return;

        switch (columnIndex) {
            case 0:
                // Blank input is stored as null rather than as an empty string, so a cleared cell
                // leaves the field unset; column 2 treats the formula the same way.
                entry.setField(Dtils.isBlank(newValue) ? null : newValue.toString());
                break;
            case 1:
                entry.setType(getFakerType(newValue));
                if (StringUtils.isNotBlank(entry.getType()))
                    entry.setProperties(new HashMap<>(TestDataType.getFakerType(entry.getType()).getDefaultProps()));
                break;
            case 2:
                entry.setTransformFormula(Dtils.isBlank(newValue) ? null : newValue.toString());
                break;
        }
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public int getRowCount() {
        if (faker == null) return 0;
        return faker.getEntries().size();
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
        if (columnPosition == 1) {
            // Only column 1 cells get this label, so grid configuration registered under it
            // applies to the type column alone.
            configLabels.addLabel("LABEL_TYPE");
        }
    }

    @Override
    public Object getRowObject(int rowIndex) {
        return faker.getEntries().get(rowIndex);
    }

    private String getFakerLabel(String value) {
        // A blank stored type is looked up with a null key, and an unknown type gives a null
        // label, which shows as an empty cell.
        TestDataType fakerType = TestDataType.getFakerType(Dtils.isBlank(value) ? null : value.toString());
        return fakerType == null ? null : fakerType.getLabel();
    }

    private String getFakerType(Object newValue) {
        TestDataType fakerType = TestDataType.getFakerType(Dtils.isBlank(newValue) ? null : newValue.toString());
        return fakerType == null ? null : fakerType.getLabel();
    }
}
