/*
 * Typed view of a step's Salesforce settings, read from and written to the string-keyed properties
 * inherited from StepSource through getString, getBoolean, getInt and their setters. The validate
 * methods check that the properties a given DataloadType needs are not blank. The getters supply
 * defaults. The two API-type getters fall back from a read- or write-specific key to a shared
 * api_type key and then to batch. The two parsable-query values go through setAttribute and
 * getAttribute rather than the property setters.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.BulkApiMode;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;

import org.apache.commons.lang3.StringUtils;

public class SfdcStepSource extends StepSource{
	
	/**
	 * Each check applies only to the load types it names; any other type passes without checks.
	 * The message given to Dtils.checkNotBlank names the property and this source.
	 */
	@Override
    protected void validateInput(DataloadType type) {

        if(type == DataloadType.export) {
            Dtils.checkNotBlank("Property [soql] cannot be blank for " + this, this.getSoql());
        }

        if(type == DataloadType.export_bulk_results){
            Dtils.checkNotBlank("Property [bulk_job_id] cannot be blank for " + this, this.getBulk_job_id());
        }

        if(type == DataloadType.sql_update || type == DataloadType.sql_delete || type == DataloadType.sql_delete_hard) {
            Dtils.checkNotBlank("Property [sql] cannot be blank for " + this, this.getSql());
        }
    }

    public String getSql() {
        return this.getString("sql");
    }

    @Override
    protected void validateOutput(DataloadType type) {
        // Data-copy and abort-bulk-jobs loads skip the sobject check; every other type needs a
        // non-blank sobject.
        if(!type.isDataCopy() && !type.isAbortBulkJobsV1())
            Dtils.checkNotBlank("Property [sobject] cannot be blank for " + this,  this.getSobject());
    }

    public SfdcDataSource getSfdcDataSource() {
        return (SfdcDataSource)this.getDatasource();
    }

    public BulkApiMode getBulk_api_processing_mode() {
        // Defaults to serial when unset; BulkApiMode.valueOf throws IllegalArgumentException for
        // any value that is not an exact constant name.
        return BulkApiMode.valueOf(this.getString("bulk_api_processing_mode", BulkApiMode.serial.toString()));
    }

    public boolean isBulk_api_pk_chunking_enabled() {
        return this.getBoolean("bulk_api_pk_chunking_enabled", false);
    }

    public int getBulk_api_status_check_interval_secs() {
        return this.getInt("bulk_api_status_check_interval_secs", 30, 10, null);
    }

    public String getBulk_job_id() {
        return this.getString("bulk_job_id", null);
    }

    public String getSoql() {
        return this.getString("soql", null);
    }

    public String getSobject() {
        return this.getString("sobject", null);
    }

    public String getUpsert_field() {
        return this.getString("upsert_field", null);
    }

    public SfdcApiType getReadApi_type() {
        // Precedence is read_api_type, then api_type, then batch. For example, api_type=bulk with
        // no read_api_type gives bulk for reads, and for writes too unless write_api_type is set.
        return SfdcApiType.valueOf(Dtils.firstNotBlank(this.getString("read_api_type"), this.getString("api_type"), SfdcApiType.batch.name()));
    }

    public SfdcApiType getWriteApi_type() {
        return SfdcApiType.valueOf(Dtils.firstNotBlank(this.getString("write_api_type"), this.getString("api_type"), SfdcApiType.batch.name()));
    }

    public boolean isProcess_null_values() {
        // Defaults to true when the property is unset.
        return this.getBoolean("process_null_values", true);
    }

    public boolean isIgnoreProcessedRecords() {
        return this.getBoolean("ignore_processed_records", true);
    }

    public boolean isExportFolders() {
        return getBoolean("export_folders", false);
    }

    public SfdcStepSource setSoql(String soql) {
        this.setString("soql", soql);
        return this;
    }

    public SfdcStepSource setSobject(String sobject) {
        this.setString("sobject", sobject);
        return this;
    }

    /**
     * True only when the resolved read API type is bulk, so an unset configuration gives false
     * through the batch default.
     */
    public boolean isReadBulkApi() {
        if(this.getReadApi_type() == SfdcApiType.bulk)
            return true;

        return false;
    }

    public boolean isWriteBulkApi() {
        if(this.getWriteApi_type() == SfdcApiType.bulk)
            return true;

        return false;
    }

    public boolean isInclude_deleted_records() {
        return this.getBoolean("include_deleted_records", false);
    }

    public void setInclude_deleted_records(boolean value) {
        this.setBoolean("include_deleted_records", value);
    }


    public void setBulkJobId(String id) {
        this.setString("bulk_job_id", id);
    }

    public int getReadBatchSize() {
        return getInt("read_batch_size", 2000, 1, null);
    }

    public int getWriteBatchSize() {
        return getInt("write_batch_size", 200, 1, null);
    }

    public String getAssignment_rule() {
        return this.getString("assignment_rule");
    }

    /**
     * True when either values_input_file or values_file is non-blank; SfdcBatchByIdsReader reads
     * the same two keys and prefers values_input_file.
     */
    public boolean hasInputFile() {
        if(StringUtils.isNotBlank(this.getString("values_input_file")) ||
                StringUtils.isNotBlank(this.getString("values_file"))) {
            return true;
        }

        return false;
    }

    /**
     * Stored with setAttribute, not setString; the no-argument method of the same name reads it
     * back as a String.
     */
    public void setDmlParsableSoql(String soql) {
        this.setAttribute("dmlParsableSoql", soql);
    }

    public String setDmlParsableSoql() {
        return (String)this.getAttribute("dmlParsableSoql");
    }

    /**
     * Stored with setAttribute; the no-argument method of the same name reads it back as a String.
     */
    public void setDmlParsableSql(String sql) {
        this.setAttribute("dmlParsableSql", sql);
    }

    public String setDmlParsableSql() {
        return (String)this.getAttribute("dmlParsableSql");
    }
}
