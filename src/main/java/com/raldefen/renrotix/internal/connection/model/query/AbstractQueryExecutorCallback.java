/*
 * Gives empty bodies to the four QueryExecutorCallback methods shown, so a subclass overrides only
 * the events it needs: failure, group creation, each fetched record and completion.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class AbstractQueryExecutorCallback implements QueryExecutorCallback {

    @Override
    public void queryExecutionFailed(String message) {
    }

    @Override
    public void recordGroupCreated(RecordGroup rgroup) {
    }

    @Override
    public void recordFetched(RecordGroup rgroup, Record rec) {
    }

    @Override
    public void queryExecutionCompleted(RecordGroup rgroup, long timeTakenInMSecs) {
    }
}
