/*
 * Names the file formats a step can read or write and infers one from a file name's extension.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.exception.ValEx;

import org.apache.commons.lang3.StringUtils;

public enum FileFormat {
    auto,
    csv,
    tsv,
    txt,
    excel;

    /**
     * Matches .xlsx, .csv and .tsv case-insensitively, so report.CSV gives csv; any other name,
     * including null or .txt, throws ValEx, which means auto and txt are never returned here.
     */
    public static FileFormat detectFileFormat(String fileName) {
        if (StringUtils.endsWithIgnoreCase(fileName, ".xlsx"))
            return excel;
        else if (StringUtils.endsWithIgnoreCase(fileName, ".csv"))
            return csv;
        else if (StringUtils.endsWithIgnoreCase(fileName, ".tsv"))
            return tsv;
        throw new ValEx("Could not determine the File Format from the file extension [" + fileName + "]");
    }

    public boolean isAuto() {
        if (auto == this) {
            return true;
        }
        return false;
    }

    public boolean isExcel() {
        if (excel == this)
            return true;
        return false;
    }
}
