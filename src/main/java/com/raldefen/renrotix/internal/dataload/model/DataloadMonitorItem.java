/*
 * Holds one dataload together with a run of it, a DML job and a count of read errors. Each setter
 * returns the same instance, so calls can be chained while an item is built up.
 */
package com.raldefen.renrotix.internal.dataload.model;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;

public class DataloadMonitorItem {
    private Dataload dataload;
    private DataloadRun dataloadRun;
    private DmlJob dmlExecution;

    /**
     * Starts at zero; setReadErrors replaces the count rather than adding to it.
     */
    private int readErrors = 0;
    
    public Dataload getDataload() {
        return dataload;
    }
    public DataloadMonitorItem setDataload(Dataload dataload) {
        this.dataload = dataload;
        return this;
    }
    public DataloadRun getDataloadRun() {
        return dataloadRun;
    }
    public DataloadMonitorItem setDataloadRun(DataloadRun dataloadRun) {
        this.dataloadRun = dataloadRun;
        return this;
    }
    public DmlJob getDmlExecution() {
        return dmlExecution;
    }
    public DataloadMonitorItem setDmlExecution(DmlJob dmlExecution) {
        this.dmlExecution = dmlExecution;
        return this;
    }


    public int getReadErrors() {
        return readErrors;
    }
    public DataloadMonitorItem setReadErrors(int errorsCount) {
        this.readErrors = errorsCount;
        return this;
    }
}
