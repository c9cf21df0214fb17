/*
 * Routes Salesforce data operations to one of three connections that are all built from a single
 * session fetched in the constructor. Object types flagged as custom metadata go to the metadata
 * connection, all other types go to the partner connection, and the bulk connection is handed out
 * as is. Each write first looks up the object's describe, and that describe decides the route. The
 * query methods wrap the partner query and queryMore calls, including a paging loop and a parallel
 * merge of several queries.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.SfdcSessionManager;
import com.raldefen.common.sfdc.internal.SfdcMetadataApi;
import com.raldefen.common.sfdc.internal.SfdcPartnerApi;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;
import com.raldefen.dataloader.executor.AttachmentsHandler;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.utils.DataloaderUtils;

import java.util.List;

public class SfdcConnectionImpl implements SfdcConnection {
    /**
     * All three connections are assigned once in the constructor and share the session obtained
     * there.
     */
    private SfdcPartnerConnection partnerConn;
    private SfdcMetadataConnection metaConn;
    private SfdcBulkConnection bulkConn;
    private final SfdcPartnerApi partnerApi;
    private final SfdcMetadataApi metadataApi;
    /**
     * Kept so that getSession asks the manager again instead of returning the session captured at
     * construction.
     */
    private SfdcSessionManager sessionManager;

    public SfdcConnectionImpl(String dsName, RunMonitor monitor, NetworkConfig networkConfig, SfdcSessionManager sessionManager) {
        this(dsName, monitor, networkConfig, sessionManager, TypeRegistry.INSTANCE);
    }

    /**
     * The session is fetched before any connection is built, through DataloaderUtils.callWithRetry
     * with a count of 3. A RuntimeException propagates unchanged and any other Throwable is
     * wrapped in a RuntimeException, so the constructor throws only unchecked exceptions.
     */
    public SfdcConnectionImpl(String dsName, RunMonitor monitor, NetworkConfig networkConfig, SfdcSessionManager sessionManager, TypeRegistry typeReg) {
        this.sessionManager = sessionManager;
        SfdcApiOptions apiOptions = new SfdcApiOptions();
        apiOptions.setNetworkConfig(networkConfig);

        SfdcSession session = null;
        try {
            session = DataloaderUtils.callWithRetry(3, () -> sessionManager.getSession());
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        partnerConn = new SfdcPartnerConnection(dsName, monitor, networkConfig, session);
        metaConn = new SfdcMetadataConnection(dsName, monitor, networkConfig, session);
        bulkConn = new SfdcBulkConnection(dsName, monitor, networkConfig, session);

        // Unlike the three connections, these API objects receive the session manager rather than
        // the fetched session.
        metadataApi = new SfdcMetadataApi(sessionManager, apiOptions);
        partnerApi = new SfdcPartnerApi(sessionManager, apiOptions);
    }

    @Override
    public int getSoqlRecordCount(String soql, boolean queryAll) {
        return partnerConn.getSoqlRecordCount(soql, queryAll);
    }

    @Override
    public SfdcBulkConnection getBulkConnection() {
        return bulkConn;
    }

    @Override
    public Sobject getSobject(String sobject) {
        return partnerConn.getSobject(sobject);
    }

    @Override
    public SobjectField getSobjectField(String sobject, String field) {
        return partnerConn.getSobjectField(sobject, field);
    }

    @Override
    public List<Record> insert(String sobject, List<String> fields, List<Record> records, SaveOptions options) {
        Sobject sobj = getSobject(sobject);

        if (sobj.isCustomMetadata()) {
            return metaConn.insertCustomMetadataRecords(sobj, fields, records, options);
        }
        return partnerConn.insert(sobj, fields, records, options);
    }

    @Override
    public List<Record> update(String sobject, List<String> fields, List<Record> records, SaveOptions options) {
        Sobject sobj = getSobject(sobject);

        if (sobj.isCustomMetadata()) {
            return metaConn.updateCustomMetadataRecords(sobj, fields, records, options);
        }
        return partnerConn.update(sobj, fields, records, options);
    }

    @Override
    public List<Record> upsert(String sobject, List<String> fields, String externalIdField, List<Record> records, SaveOptions options) {
        Sobject sobj = getSobject(sobject);

        if (sobj.isCustomMetadata()) {
            return metaConn.upsertCustomMetadataRecords(sobj, fields, records, options);
        }
        return partnerConn.upsert(sobj, fields, externalIdField, records, options);
    }

    @Override
    public List<Record> delete(String sobject, List<Record> records, boolean hardDelete, SaveOptions options) {
        Sobject sobj = getSobject(sobject);

        if (sobj.isCustomMetadata()) {
            return metaConn.deleteCustomMetadataRecords(sobj, records, options);
        }
        return partnerConn.delete(sobj, records, hardDelete, options);
    }

    @Override
    public List<Record> purge(String sobject, List<Record> records, SaveOptions options) {
        Sobject sobj = getSobject(sobject);

        // Purge and undelete have no custom-metadata counterpart, so they throw before any API
        // call is made.
        if (sobj.isCustomMetadata()) {
            throw new UnsupportedOperationException("Purging is not supported for Custom Metadata Records");
        }
        return partnerConn.purge(sobj, records, options);
    }

    @Override
    public List<Record> undelete(String sobject, List<Record> records, SaveOptions options) {
        Sobject sobj = getSobject(sobject);

        if (sobj.isCustomMetadata()) {
            throw new UnsupportedOperationException("Undeleting is not supported for Custom Metadata Records");
        }
        return partnerConn.undelete(sobj, records, options);
    }

    @Override
    public SfdcSoqlResult query(String soql) {
        // Passes false as the queryAll flag and returns a single batch; callers page onward with
        // queryMore.
        return partnerConn.query(soql, false);
    }

    @Override
    public SfdcSoqlResult queryFetchAll(String soql) {
        SfdcSoqlResult result = partnerConn.query(soql, false);

        while (!result.isDone()) {
            SfdcSoqlResult batchResult = partnerConn.queryMore(result.getQueryLocator());

            result.addAll(batchResult.getRecords());
            result.setDone(batchResult.isDone());
            result.setQueryLocator(batchResult.getQueryLocator());
        }

        return result;
    }

    @Override
    public SfdcSoqlResult queryFetchAll(List<String> soqls, int threads) {
        SfdcSoqlResult result = new SfdcSoqlResult();

        ParallelExecutor executor = new ParallelExecutor("QueryFetchAll", threads);

        soqls.forEach(soql -> executor.submit(() -> {
            SfdcSoqlResult batchResult = queryFetchAll(soql);

            synchronized (result) {
                result.addAll(batchResult.getRecords());
            }
        }));

        // Must finish before the size is read, or the count would miss batches still running.
        executor.await();
        result.setTotalCount(result.getRecords().size());
        return result;
    }

    @Override
    public SfdcSoqlResult queryAll(String soql) {
        // Same as query, but passes true as the partner connection's queryAll flag.
        return partnerConn.query(soql, true);
    }

    @Override
    public SfdcSoqlResult queryMore(String queryLocator) {
        return partnerConn.queryMore(queryLocator);
    }

    @Override
    public SfdcSession getSession() {
        // Returns whatever the session manager gives now, not the session the connections were
        // built with.
        return sessionManager.getSession();
    }

    @Override
    public void setAttachmentsHandler(AttachmentsHandler attachmentsHandler) {
        // Only the partner connection gets the handler; the metadata and bulk connections are not
        // given it.
        partnerConn.setAttachmentsHandler(attachmentsHandler);
    }
}
