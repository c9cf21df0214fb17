/*
 * Base reader for DML steps: it turns the step's DML statement into a SOQL query that selects
 * record Ids, then passes reading to a bulk, by-Ids batch or plain batch reader. Subclasses supply
 * only the statement conversion and may force deleted records to be included. initReader must be
 * called before any other method, since it creates the delegate. It also writes the SOQL, the
 * sobject and the parsable SQL and SOQL back onto the input. Only the Id field is requested and
 * reported.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchByIdsReader;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchReader;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkReader;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SfdcDmlReader implements DataReader {
    private static final Logger logger = LoggerFactory.getLogger("com.raldefen.dataloader.dao.sfdc.SfdcDmlReader");
    
    private SfdcStepSource input;
    private RunMonitor monitor;
    private DataReader reader;
    /**
     * Together with the end marker, each ${var} becomes a quoted literal such as
     * '__DML_PLACEHOLDER_START__0__DML_PLACEHOLDER_END__', which lets the DML be parsed and
     * converted.
     */
    private String DML_VAR_PLACEHOLDER_START = "'__DML_PLACEHOLDER_START__";
    private String DML_VAR_PLACEHOLDER_END = "__DML_PLACEHOLDER_END__'";
    private DataloadStep step;
    
    public SfdcDmlReader(RunMonitor monitor, DataloadStep step, SfdcStepSource input) {
        this.monitor = monitor;
        this.step = step;
        this.input = input;
    }

    @Override
    public int getPreferredBatchSize() {
        return reader.getPreferredBatchSize();
    }

    @Override
    public void close() {
        Dtils.closeQuietly(reader);
    }
    
    @Override
    public int getTotalRecords() {
        return reader.getTotalRecords();
    }
    
    @Override
    public void finish() {
        reader.finish();
    }
    
    @Override
    public void initReader(ReaderConfig readerConfig) {
        // The flag is set on the input before the query is built and the delegate is created.
        if (isMandatoryIncludeDeletedRecords()) {
            input.setBoolean("include_deleted_records", true);
        }
        Pair<String, SoqlStmt> soql = buildSoql(input);
        input.setSoql(soql.getLeft());
        // The sobject comes from the parsed DML since the fields are not given when reading by input file
        input.setSobject(soql.getRight().getSobject());
        // Bulk reading wins over an input file, so the by-Ids reader is used only for batch
        // reading with an input file.
        if (input.getReadApi_type() == SfdcApiType.bulk) {
            reader = new SfdcBulkReader(monitor, input, DataloadType.export, null);
        } else if (input.hasInputFile()) {
            reader = new SfdcBatchByIdsReader(step, input, DataloadType.export, null);
        } else {
            reader = new SfdcBatchReader(input, DataloadType.export, null);
        }
        
        reader.initReader(new ReaderConfig().setFields(Dtils.listOf(new Field("Id"))).
                setDryRun(readerConfig.getDryRun()));
        logger.info("Sfdc DML reader batch size is " + reader.getPreferredBatchSize());        
    }

    @Override
    public Batch read(int batchSize, RunMonitor monitor) {
        return reader.read(batchSize, monitor);
    }

    @Override
    public List<Field> getFields() {
        return Dtils.listOf(new Field("Id"));
    }
    
    /**
     * Returns the SOQL to run, which keeps the ${var} references when an input file is used,
     * paired with the parsed form of the placeholder SOQL. Example: with an input file, where Id =
     * ${id} becomes where Id = '__DML_PLACEHOLDER_START__0__DML_PLACEHOLDER_END__', the statement
     * is converted, and the placeholder in the result is swapped back to ${id}.
     */
    private Pair<String, SoqlStmt> buildSoql(SfdcStepSource input) {
        List<String> varNames;
        // actualSoql keeps the ${var} references, dmlParsableSoql has them replaced by parsable placeholders
        String actualSoql = input.getSql();
        String dmlParsableSoql = actualSoql;
        String dmlParsableSql = actualSoql;
        
        
        if (input.hasInputFile()) {
            // replace the variables with placeholders
            varNames = Dtils.extractVars(input.getSql());
            // Placeholders are numbered by the variable's index, which lets the loop below map
            // each one back to its name.
            for (int i = 0; i < varNames.size(); i++) {
                actualSoql = StringUtils.replace(actualSoql, "${" + varNames.get(i) + "}", DML_VAR_PLACEHOLDER_START + i + DML_VAR_PLACEHOLDER_END);
            }
            dmlParsableSql = actualSoql;
            actualSoql = buildDmlSoql(input, actualSoql);
            
            dmlParsableSoql = actualSoql;
            
            // put the variable references back in place of the placeholders
            for (int i = 0; i < varNames.size(); i++) {
                actualSoql = StringUtils.replace(actualSoql, DML_VAR_PLACEHOLDER_START + i + DML_VAR_PLACEHOLDER_END, "${" + varNames.get(i) + "}");
            }
        } else {
            dmlParsableSoql = buildDmlSoql(input, actualSoql);            
            actualSoql = dmlParsableSoql;
        }
        // The placeholder form is parsed rather than the form with ${var} references, and the
        // sobject is read from the result.
        SoqlStmt sobject = SfSqlUtils.parseSoql(dmlParsableSoql);
        input.setDmlParsableSoql(dmlParsableSoql);
        input.setDmlParsableSql(dmlParsableSql);
        return new Pair<>(actualSoql, sobject);
    }

    protected abstract String buildDmlSoql(SfdcStepSource input, String dmlSql);
    
    protected boolean isMandatoryIncludeDeletedRecords() {
        return false;
    }
    
}
