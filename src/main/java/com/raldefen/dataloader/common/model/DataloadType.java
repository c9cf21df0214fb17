/*
 * Catalogs each load operation the dataloader can run, pairing a display label with the groups of
 * data source types allowed as input and as output. Predicate methods let callers branch on an
 * operation without comparing constants, and grouped predicates such as isImportType, isExportType
 * and isDml combine the single-constant checks into families. The group lists come from
 * DataSourceGroups and are held by reference, so every constant built from the same group shares
 * one list instance.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.UILabelProvider;

import java.util.List;

import static com.raldefen.dataloader.common.model.DataSourceGroups.allTypes;
import static com.raldefen.dataloader.common.model.DataSourceGroups.allTypesButSfdc;
import static com.raldefen.dataloader.common.model.DataSourceGroups.none;
import static com.raldefen.dataloader.common.model.DataSourceGroups.onlyFile;
import static com.raldefen.dataloader.common.model.DataSourceGroups.onlySfdc;

public enum DataloadType implements UILabelProvider {
    /**
     * The second argument is the allowed input group and the third the allowed output group; the
     * row operations accept allTypes as input and onlySfdc as output.
     */
    insert("Insert", allTypes, onlySfdc),
    upsert("Upsert", allTypes, onlySfdc),
    update("Update", allTypes, onlySfdc),
    delete("Delete", allTypes, onlySfdc),
    purge("Purge", allTypes, onlySfdc),
    delete_hard("Delete Hard", allTypes, onlySfdc),
    /**
     * Export constants reverse the row operations: input must come from onlySfdc and output may go
     * to allTypesButSfdc.
     */
    export("Export Soql", onlySfdc, allTypesButSfdc),
    /**
     * DML constants take onlySfdc input and pass none as the output group; whether that list is
     * empty decides isOutputApplicable and isMappingApplicable.
     */
    sql_update("DML Update", onlySfdc, none),
    sql_delete("DML Delete", onlySfdc, none),
    sql_undelete("DML Undelete", onlySfdc, none),
    sql_purge("DML Purge", onlySfdc, none),
    sql_delete_hard("DML Delete Hard", onlySfdc, none),
    undelete("Undelete", allTypes, onlySfdc),
    file_split("File Split", onlyFile, onlyFile),
    export_bulk_results("Export Bulk Results", onlySfdc, allTypesButSfdc),
    data_copy("Data Copy", onlySfdc, onlySfdc),
    data_mask("Data Mask", onlySfdc, none),
    abort_bulk_jobsv1("Abort Bulk Jobs (v1)", allTypes, onlySfdc)
    ;

    private String label;
    private List<DataSourceType> validInputSources;

    public String getLabel() {
        return label;
    }

    public List<DataSourceType> getValidInputSources() {
        return validInputSources;
    }

    public List<DataSourceType> getValidOutputSources() {
        return validOutputSources;
    }

    private List<DataSourceType> validOutputSources;

    DataloadType(String label, List<DataSourceType> validInputSources, List<DataSourceType> validOutputSources) {
        this.label = label;
        this.validInputSources = validInputSources;
        this.validOutputSources = validOutputSources;
    }

    /**
     * True when the output group list has entries; isMappingApplicable runs the same emptiness
     * test, so the two always agree.
     */
    public boolean isOutputApplicable() {
        return !this.validOutputSources.isEmpty();
    }

    public boolean isExportBulkResults() {
        if (this == export_bulk_results) return true;
        return false;
    }

    public boolean isUndelete() {
        if (this == undelete) return true;
        return false;
    }

    public boolean isPurge() {
        if (this == purge) return true;
        return false;
    }

    public boolean isDmlPurge() {
        if (this == sql_purge) return true;
        return false;
    }

    public boolean isDmlUndelete() {
        if (this == sql_undelete) return true;
        return false;
    }

    public boolean isDmlUpdate() {
        if (this == sql_update) return true;
        return false;
    }

    public boolean isInsert() {
        if (this == insert) return true;
        return false;
    }

    public boolean isUpdate() {
        if (this == update) return true;
        return false;
    }

    public boolean isUpsert() {
        if (this == upsert) return true;
        return false;
    }

    public boolean isExportSoql() {
        if (this == export) return true;
        return false;
    }

    public boolean isDelete() {
        if (this == delete) return true;
        return false;
    }

    public boolean isDeleteHard() {
        if (this == delete_hard) return true;
        return false;
    }

    public boolean isDmlDelete() {
        if (this == sql_delete) return true;
        return false;
    }

    public boolean isDmlDeleteHard() {
        if (this == sql_delete_hard) return true;
        return false;
    }

    /**
     * Covers insert, update, upsert, delete, delete_hard, purge, undelete and, through isDml, all
     * five sql_ constants; export, file_split, export_bulk_results, data_copy, data_mask and
     * abort_bulk_jobsv1 return false.
     */
    public boolean isImportType() {
        if (!isInsert() && !isUpdate() && !isUpsert() && !isDelete() && !isDeleteHard() && !isPurge() && !isUndelete() && !isDml()) {
            return false;
        }
        return true;
    }

    /**
     * Only export and export_bulk_results count as export types.
     */
    public boolean isExportType() {
        if (!isExportSoql() && !isExportBulkResults()) {
            return false;
        }
        return true;
    }

    /**
     * Narrower than isDml: only sql_delete and sql_delete_hard, leaving out DML update, purge and
     * undelete.
     */
    public boolean isDmlDeleteType() {
        if (!isDmlDelete() && !isDmlDeleteHard()) {
            return false;
        }
        return true;
    }

    /**
     * True for each of the five sql_ constants and nothing else.
     */
    public boolean isDml() {
        if (!isDmlDelete() && !isDmlDeleteHard()
            && !isDmlUpdate() && !isDmlPurge() && !isDmlUndelete()) {
            return false;
        }
        return true;
    }

    public boolean isMappingApplicable() {
        return !getValidOutputSources().isEmpty();
    }

    public boolean isDataCopy() {
        if (this == data_copy) return true;
        return false;
    }

    /**
     * Returns the same label as getLabel, so UI code and direct callers show identical text.
     */
    @Override
    public String getUILabel() {
        return this.label;
    }

    public boolean isDataMask() {
        if (this == data_mask) return true;
        return false;
    }

    /**
     * True for the five DML constants and export; export_bulk_results, though also an export type,
     * returns false.
     */
    public boolean isSupportsExportByValues() {
        if (this == sql_delete ||
            this == sql_delete_hard ||
            this == sql_purge ||
            this == sql_undelete ||
            this == sql_update ||
            this == export ) {
            return true;
        }
        return false;
    }

    public boolean isAbortBulkJobsV1() {
        if (this == abort_bulk_jobsv1) return true;
        return false;
    }
}
