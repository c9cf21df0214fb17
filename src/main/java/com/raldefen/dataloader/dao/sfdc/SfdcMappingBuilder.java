/*
 * Builds field mappings for load steps that read from or write to Salesforce. An input mapping
 * comes either from the SOQL select list, typed from the object's describe, or from fixed
 * bulk-import result fields when a bulk job has no query. The output mapping fills in target
 * fields only where the step's operation may write them. The update methods later fill in types
 * that are still missing. Every method except the bulk-import case mutates and returns the mapping
 * object it works on.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.FieldNotFoundException;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.DataMappingBuilder;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkReader;
import com.raldefen.dataloader.model.DataloadState;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.sfsql.utils.SoqlStmt;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SfdcMappingBuilder implements DataMappingBuilder {

    @Override
    public DataloadMapping createInputMapping(DataloadState state, DataloadStep step) {
        SfdcStepSource source = (SfdcStepSource) step.getInput();

        SfdcConnection conn = source.getSfdcDataSource().getConnection();

        boolean bulkImportJob = false;

        if (step.getType().isExportBulkResults()) {
            try {
                String soql = conn.getBulkConnection().getBulkJobSoqlQuery(source.getBulk_job_id());
                source.setSoql(soql);

            } catch (BusinessException e) {
                bulkImportJob = true;
            }
        }

        DataloadMapping mapping = null;
        if (bulkImportJob) {
            mapping = createBulkImportBasedInputMapping(state, step);
        } else {
            // A double negation: the step throws when the SOQL is null, empty or whitespace.
            if (!StringUtils.isNotBlank(source.getSoql())) {
                throw new BusinessException(new StringBuilder("Could not create input mapping for step ").append(step.toString()).toString());
            }
            mapping = createSoqlBasedInputMapping(source, conn, source.getSoql());
        }
        return mapping;
    }

    /**
     * Each select field becomes one entry, in select-list order. Child-relationship fields, and
     * fields whose lookup throws FieldNotFoundException, get no describe and so default to the
     * string type.
     */
    private DataloadMapping createSoqlBasedInputMapping(SfdcStepSource source, SfdcConnection conn, String soql) {
        SoqlStmt stmt = parseSoql(source, soql);

        DataloadMapping mapping = new DataloadMapping();
        List<SoqlField> fields = stmt.getFields();

        fields.forEach(soqlField -> {
            try {
                // The describe is looked up inside the loop, once per field.
                Sobject sobj = conn.getSobject(stmt.getSobject());

                if (sobj.isChildField(soqlField.getName())) {
                    // child relationship fields (<relationshipname>.<field>) are not
                    // fields of the sobject itself, so they get no type lookup
                    mapping.addEntry(createInputMappingEntry(soqlField, null));

                } else {
                    SobjectField sfdcField = conn.getSobjectField(stmt.getSobject(), soqlField.getName());
                    mapping.addEntry(createInputMappingEntry(soqlField, sfdcField));
                }
            } catch (FieldNotFoundException e) {
                mapping.addEntry(createInputMappingEntry(soqlField, null));
            }
        });

        return mapping;
    }

    private DataloadMapping createBulkImportBasedInputMapping(DataloadState state, DataloadStep step) {
        DataloadMapping mapping = new DataloadMapping();
        // Entries are built from SfdcBulkReader.BULK_IMPORT_RESULT_FIELDS, with each type
        // converted through SfdcFieldType.of and no describe lookup.
        mapping.setEntries(SfdcBulkReader.BULK_IMPORT_RESULT_FIELDS.stream()
                .map(field -> new DataloadMappingEntry(field.getName(), SfdcFieldType.of(field.getType())))
                .collect(Collectors.toList()));
        return mapping;
    }

    protected DataloadMappingEntry createInputMappingEntry(SoqlField soqlField, SobjectField sfdcField) {
        // With no describe, for example a child field such as Contacts.Name, the input type
        // defaults to string.
        SfdcFieldType type = sfdcField == null ? SfdcFieldType.string : sfdcField.getType();
        return new DataloadMappingEntry()
                .setInput_field(soqlField.getName())
                .setInput_type(type);
    }

    @Override
    public DataloadMapping createOutputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
        // Abort-bulk-jobs steps need only the id: an input field equal to "id", ignoring case, is
        // mapped to output "id" and every other entry is left unmapped.
        if (step.getType().isAbortBulkJobsV1()) {
            mapping.getEntries().forEach(entry -> {
                if (entry.getInput_field().equalsIgnoreCase("id")) {
                    entry.setOutput_field("id");
                }
            });
            return mapping;
        }

        SfdcStepSource source = (SfdcStepSource) step.getOutput();
        SfdcConnection conn = source.getSfdcDataSource().getConnection();
        Sobject sobject = conn.getSobject(source.getSobject());

        mapping.getEntries().forEach(entry -> createOutputMappingEntry(step.getType(), entry, sobject));

        return mapping;
    }

    private void createOutputMappingEntry(DataloadType dataloadType, DataloadMappingEntry entry, Sobject sobject) {
        // Entries with no input field, or whose input field is not a field of the target object,
        // keep no output field.
        if ((entry.getInput_field() == null) || !sobject.isField(entry.getInput_field())) {
            return;
        }

        // id is not mapped for custom metadata records
        if (entry.getInput_field().equalsIgnoreCase("id") && sobject.isCustomMetadata()) {
            return;
        }

        SobjectField field = sobject.getField(entry.getInput_field());
        String fieldName = null;

        // The operation decides which describe flags let a field through, and custom-metadata
        // objects let every field through except id. Example: on an update step, an updateable
        // field is mapped, while a field that is neither updateable nor the id is dropped. The
        // delete, hard-delete, undelete and purge operations pass only the id field.
        if (dataloadType.isInsert() &&
                (field.isCreateable() || sobject.isCustomMetadata())) {
            // The output name comes from the describe rather than from the input, so its spelling
            // follows the object definition.
            fieldName = field.getName();

        } else if (dataloadType.isUpdate() &&
                (field.isUpdateable() || field.isId() || sobject.isCustomMetadata())) {
            fieldName = field.getName();

        } else if (dataloadType.isUpsert() &&
                (field.isCreateable() || field.isUpdateable() || field.isId() || sobject.isCustomMetadata())) {
            fieldName = field.getName();

        } else if ((dataloadType.isDelete() || dataloadType.isDeleteHard() || dataloadType.isUndelete() || dataloadType.isPurge()) &&
                (field.isId() || sobject.isCustomMetadata())) {
            fieldName = field.getName();
        }

        if (fieldName == null) {
            return;
        }

        entry.setOutput_field(fieldName);
        entry.setOutput_type(field.getType());
    }

    @Override
    public DataloadMapping updateInputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
        SfdcStepSource source = (SfdcStepSource) step.getInput();
        SoqlStmt soqlStmt = parseSoql(source, source.getSoql());
        String sobjName = soqlStmt.getSobject();
        SfdcConnection conn = source.getSfdcDataSource().getConnection();
        Sobject sobj = conn.getSobject(sobjName);

        mapping.getEntries().forEach(entry -> {
            if (StringUtils.isNotBlank(entry.getInput_field()) && entry.getInput_type() == null) {
                if (sobj.isField(entry.getInput_field())) {
                    SobjectField sobjectField = sobj.getField(entry.getInput_field());
                    entry.setInput_type(sobjectField.getType());
                }
            }
        });

        return mapping;
    }

    @Override
    public DataloadMapping updateOutputMapping(DataloadState state, DataloadStep step, DataloadMapping mapping) {
        SfdcStepSource source = (SfdcStepSource) step.getOutput();
        SfdcConnection conn = source.getSfdcDataSource().getConnection();
        Sobject sobj = conn.getSobject(source.getSobject());

        mapping.getEntries().forEach(entry -> {
            if (StringUtils.isNotBlank(entry.getOutput_field()) && entry.getOutput_type() == null) {
                if (sobj.hasField(entry.getOutput_field())) {
                    SobjectField sobjectField = sobj.getField(entry.getOutput_field());
                    entry.setOutput_type(sobjectField.getType());
                }
            }
        });

        return mapping;
    }

    private SoqlStmt parseSoql(SfdcStepSource source, String soql) {
        // When a values input file is set, the SOQL contains variables that are filled in later.
        // Each variable is replaced with a pair of single quotes so that the statement can still
        // be processed and parsed for its object and fields.
        if (StringUtils.isNotBlank(source.getString("values_input_file"))) {
            List<String> vars = Dtils.extractVars(soql);

            for (String var : vars) {
                soql = Dtils.replaceVar(soql, var, "''");
            }
        }

        return SfSqlUtils.parseSoql(QueryUtils.processQuery(source.getSfdcDataSource().getConnection(), soql));
    }
}
