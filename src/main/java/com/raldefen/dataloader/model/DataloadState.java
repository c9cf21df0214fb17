/*
 * Carries the mutable state of one dataload run: the Dataload definition, the current run record,
 * its RunMonitor, lookup data and the options in force. Every setter returns this, so the state
 * can be built by chaining calls. No field is set at construction, and none is checked for null.
 * Callers must set dataload before getDataSource and set dataloadRun before reading the run file.
 */
package com.raldefen.dataloader.model;

import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDataset;
import com.raldefen.dataloader.executor.RunMonitor;

import java.io.File;

public class DataloadState {

    private Dataload dataload;

    private DataloadRun dataloadRun;

    /**
     * The name "minitor" is used as spelled throughout, by the getter and the setter as well.
     */
    private RunMonitor minitor;

    private LookupDataset lookupDataset;

    private DataloadOptions options;

    public Dataload getDataload() {
        return dataload;
    }

    public DataloadState setDataloadRun(DataloadRun dataloadRun) {
        this.dataloadRun = dataloadRun;
        return this;
    }

    public DataloadRun getDataloadRun() {
        return dataloadRun;
    }

    public DataloadState setDataload(Dataload dataload) {
        this.dataload = dataload;
        return this;
    }

    /**
     * Builds a new File on every call. Null until dataloadRun is set.
     */
    public File getDataloadRunFile() {
        return dataloadRun == null ? null : new File(dataloadRun.getDataload_run_file());
    }

    public RunMonitor getMinitor() {
        return minitor;
    }

    /**
     * The parameter name differs from the field, but it is stored unchanged as the monitor.
     */
    public DataloadState setMinitor(RunMonitor runUpdatesHandler) {

        this.minitor = runUpdatesHandler;
        return this;
    }

    public LookupDataset getLookupDataset() {
        return lookupDataset;
    }

    public DataloadState setLookupDataset(LookupDataset lookupDatasets) {
        this.lookupDataset = lookupDatasets;
        return this;
    }

    public DataloadOptions getOptions() {
        return options;
    }

    public DataloadState setOptions(DataloadOptions options) {
        this.options = options;
        return this;
    }



    /**
     * Delegates straight to the Dataload, so it throws NullPointerException if setDataload has not
     * been called.
     */
    public DataSource getDataSource(DataSourceType type, String name) {
        return dataload.getDataSource(type, name);
    }

}
