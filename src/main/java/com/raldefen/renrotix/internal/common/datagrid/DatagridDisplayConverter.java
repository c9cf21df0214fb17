/*
 * Converts cell values between their stored form and the text the grid shows, using the options'
 * null string and the date preferences. On display, null becomes the null string, dates and
 * date-times are formatted, and Field values show their label and name; anything else passes
 * through unchanged. On the way back only the null string is recognised, so all other edited text
 * stays as typed.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;

/**
 * Convert display values
 */
public class DatagridDisplayConverter extends DisplayConverter {
    private DatagridOptions options;

    public DatagridDisplayConverter(DatagridOptions options) {
        this.options = options;
    }

    @Override
    public Object canonicalToDisplayValue(Object canonicalValue) {
        if (canonicalValue == null) {
            return options.getNullString();
        } else if (canonicalValue instanceof LocalDate) {
            String format = null;
            if (Preferences.isFormatDates()) {
                format = Preferences.getDateFormat();
            }
            // When date formatting is on, the preferred format comes first; otherwise the list
            // starts with null, leaving yyyy-MM-dd as the other candidate.
            return TypeUtils.toString((LocalDate) canonicalValue, Dtils.listOf(format, "yyyy-MM-dd"), null);
        } else if (canonicalValue instanceof ZonedDateTime) {
            String format = null;
            // With date formatting off, no format is passed and the time zone stays Z.
            String timezone = "Z";
            if (Preferences.isFormatDates()) {
                format = Preferences.getDatetimeFormat();
                timezone = Preferences.getTimezoneId();
            }
            return Utils.formatDatetime((ZonedDateTime) canonicalValue, format, timezone);
        } else if (canonicalValue instanceof Field) {
            Field field = (Field) canonicalValue;
            String value = StringUtils.isNotBlank(field.getLabel()) ?
                    field.getLabel() + " (" + field.getName() + ")"
                    : field.getName();
            return value;
        }
        return canonicalValue;
    }

    @Override
    public Object displayToCanonicalValue(Object displayValue) {
        if (options.getNullString().equals(displayValue)) {
            return null;
        }
        return displayValue;
    }

}
