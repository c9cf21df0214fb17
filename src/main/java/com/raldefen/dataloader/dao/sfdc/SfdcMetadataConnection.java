/*
 * Writes custom-metadata records through the Salesforce Metadata API. Each record is turned into a
 * CustomMetadata object whose full name is built from the object name and DeveloperName, with
 * Label required as well. Records that fail these checks get an error and are skipped. The records
 * actually sent are collected in the same order as the request array so that ResultHandler can
 * pair each result with its record. Every operation makes one batch call, counted through the run
 * monitor, and skips the call in dry-run mode or when nothing is left to send.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.exception.SfdcException;
import com.raldefen.common.sfdc.internal.ConnectorUtils;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.dao.model.Operation;
import com.raldefen.dataloader.executor.RunMonitor;
import com.sforce.soap.metadata.CustomMetadata;
import com.sforce.soap.metadata.CustomMetadataValue;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.UpsertResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcMetadataConnection {
    private static final Logger logger = LoggerFactory.getLogger(SfdcMetadataConnection.class.getName());

    /**
     * Both fields are required on each record; they fill the label and full name rather than the
     * value list.
     */
    private static final String FLD_DEVELOPER_NAME = "DeveloperName";
    private static final String FLD_LABEL = "Label";
    /**
     * Metadata type name passed to deleteMetadata together with the full names.
     */
    private static final String MDTYPE_CUSTOM_METADATA = "CustomMetadata";

    private MetadataConnection metadataConn;
    private TypeRegistry typeReg = TypeRegistry.INSTANCE;
    private ResultHandler resultHandler = new ResultHandler();
    private RunMonitor monitor;
    private String dsName;

    /**
     * The metadata connection is built once, from the shared session and fresh API options that
     * carry the network config.
     */
    public SfdcMetadataConnection(String dsName, RunMonitor monitor, NetworkConfig networkConfig, SfdcSession session) {
        this.dsName = dsName;
        this.monitor = monitor;
        metadataConn = ConnectorUtils
                .newMetadataConnection(new SfdcApiOptions().setNetworkConfig(networkConfig), session);
    }

    private void incApi(String type) {
        // Counts one API call per batch, under this data source name.
        monitor.incrementApi(dsName, type);
    }

    /**
     * Sends all valid records in a single createMetadata call. The returned list is the caller's
     * own list, with failures recorded as errors on the records themselves. No API call is made
     * and none is counted when every record is already errored or invalid.
     */
    public List<Record> insertCustomMetadataRecords(Sobject sobj, List<String> fields, List<Record> records, SaveOptions options) {
        List<Record> recordsSentToServer = new ArrayList<>();
        CustomMetadata[] customMetadataList = createCustomMetadataRecords(sobj, fields, records, options,
                recordsSentToServer);

        if (customMetadataList.length > 0) {
            if (!options.isDryRun()) {
                incApi("Create Custom Metadata");

                SaveResult[] results = invoke(Operation.insert, () -> metadataConn.createMetadata(customMetadataList));
                resultHandler.processSaveResult(recordsSentToServer, results);

            } else {
                logger.info("Dry Run enabled so not actually inserting the custom metadata records");
            }
        }

        return records;
    }

    public List<Record> updateCustomMetadataRecords(Sobject sobj, List<String> fields, List<Record> records, SaveOptions options) {
        List<Record> recordsSentToServer = new ArrayList<>();
        CustomMetadata[] customMetadataList = createCustomMetadataRecords(sobj, fields, records, options,
                recordsSentToServer);

        if (customMetadataList.length > 0) {
            if (!options.isDryRun()) {
                incApi("Update Custom Metadata");

                // Same flow as insert, but the whole array goes through updateMetadata.
                SaveResult[] results = invoke(Operation.update, () -> metadataConn.updateMetadata(customMetadataList));
                resultHandler.processSaveResult(recordsSentToServer, results);

            } else {
                logger.info("Dry Run enabled so not actually updating the custom metadata records");
            }
        }

        return records;
    }

    public List<Record> upsertCustomMetadataRecords(Sobject sobj, List<String> fields, List<Record> records, SaveOptions options) {
        List<Record> recordsSentToServer = new ArrayList<>();
        CustomMetadata[] customMetadataList = createCustomMetadataRecords(sobj, fields, records, options,
                recordsSentToServer);

        if (customMetadataList.length > 0) {
            if (!options.isDryRun()) {
                incApi("Upsert Custom Metadata");

                // Same flow as insert, but the whole array goes through upsertMetadata, whose
                // UpsertResult array is handed to the same processSaveResult.
                UpsertResult[] results = invoke(Operation.upsert, () -> metadataConn.upsertMetadata(customMetadataList));
                resultHandler.processSaveResult(recordsSentToServer, results);

            } else {
                logger.info("Dry Run enabled so not actually upserting the custom metadata records");
            }
        }

        return records;
    }

    /**
     * Deletes need only DeveloperName; each full name is object name, a dot, then DeveloperName.
     * Example: object Setting__mdt with DeveloperName Main gives Setting__mdt.Main.
     */
    public List<Record> deleteCustomMetadataRecords(Sobject sobj, List<Record> records, SaveOptions options) {
        List<Record> recordsSentToServer = new ArrayList<>();
        // Records that are already errored are skipped entirely and never added to
        // recordsSentToServer.
        String[] recordFullNames = records.stream().filter(rec -> !rec.isErrored()).map(record -> {

            String name = record.getString(FLD_DEVELOPER_NAME);

            if (Dtils.isBlank(name)) {
                record.addError("Field [DeveloperName] cannot be blank");
                return null;
            }

            // The record is added just before its name is returned, so the list stays in the same
            // order as the names array, which the results are paired against.
            recordsSentToServer.add(record);
            return new StringBuilder(String.valueOf(sobj.getName())).append(".").append(name).toString();

        }).filter(Objects::nonNull).toArray(String[]::new);

        if (recordFullNames.length > 0) {
            if (!options.isDryRun()) {
                incApi("Delete Custom Metadata");

                DeleteResult[] results = invoke(Operation.delete,
                        () -> metadataConn.deleteMetadata(MDTYPE_CUSTOM_METADATA, recordFullNames));
                resultHandler.processSaveResult(recordsSentToServer, results);

            } else {
                logger.info("Dry Run enabled so not actually deleting the custom metadata records");
            }
        }

        return records;
    }

    private CustomMetadata[] createCustomMetadataRecords(Sobject sobj, List<String> fields, List<Record> records,
                                                         SaveOptions options, List<Record> recordsSentToServer) {
        // DeveloperName is checked first, then Label; a record failing either check gets one error
        // and yields null, and the later nonNull filter removes it.
        CustomMetadata[] customMetadataList = records.stream().filter(rec -> !rec.isErrored())
                .map(record -> {
                    CustomMetadata customMetadata = new CustomMetadata();
                    String name = record.getString(FLD_DEVELOPER_NAME);
                    if (Dtils.isBlank(name)) {
                        record.addError("Field [DeveloperName] cannot be blank");
                        return null;
                    }

                    String label = record.getString(FLD_LABEL);
                    if (Dtils.isBlank(label)) {
                        record.addError("Field [Label] cannot be blank");
                        return null;
                    }
                    customMetadata.setLabel(label);

                    customMetadata.setFullName(new StringBuilder(String.valueOf(sobj.getName())).append(".")
                            .append(name).toString());

                    // Every field in the list except Label and DeveloperName becomes a value, in
                    // list order.
                    CustomMetadataValue[] values = fields.stream().filter(field -> !isFieldIgnored(sobj, field))
                            .map(field -> {
                                Object sfdcValue = record.get(field);
                                CustomMetadataValue metadataValue = new CustomMetadataValue();
                                metadataValue.setField(field);

                                // The value entry is kept even for nulls; setValue(null) is called
                                // only when processNullValues is on, and otherwise the value is
                                // left unset.
                                if (sfdcValue == null) {
                                    if (options.isProcessNullValues()) {
                                        metadataValue.setValue(null);
                                    }
                                } else {
                                    // The describe type picks the conversion: booleans go through
                                    // toBoolean, dates and datetimes through toUtilDate, and
                                    // anything else is sent as is.
                                    SobjectField fieldObj = sobj.getField(field);

                                    if (fieldObj.getType().isBoolean()) {
                                        metadataValue.setValue(typeReg.toBoolean(sfdcValue));

                                    } else if (fieldObj.getType().isDate() || fieldObj.getType().isDatetime()) {
                                        metadataValue.setValue(typeReg.toUtilDate(sfdcValue));

                                    } else {
                                        metadataValue.setValue(sfdcValue);
                                    }
                                }
                                return metadataValue;

                            }).toArray(CustomMetadataValue[]::new);

                    customMetadata.setValues(values);

                    // The record is added only after its object is fully built, which keeps this
                    // list aligned with the returned array.
                    recordsSentToServer.add(record);

                    return customMetadata;
                }).filter(Objects::nonNull)
                .toArray(CustomMetadata[]::new);
        return customMetadataList;
    }

    private boolean isFieldIgnored(Sobject sobj, String field) {
        // The comparison ignores case, so a field spelled "label" or "developername" is excluded
        // too.
        if (field.equalsIgnoreCase(FLD_LABEL) || field.equalsIgnoreCase(FLD_DEVELOPER_NAME))
            return true;

        return false;
    }


    /**
     * Runs one Metadata API call. An ApiFault becomes an SfdcException whose message is the code
     * followed by the message in brackets, and any other ConnectionException goes through
     * SysEx.handle. The elapsed time is logged at debug level in finally, so it is logged on
     * failure as well.
     */
    private <T> T invoke(Operation operation, WscExecutor<T> executor) {
        long st = System.currentTimeMillis();

        try {
            return executor.call();

        } catch (ConnectionException e) {
            // In the WSC library ApiFault is a subclass of ConnectionException, so it arrives in
            // this catch and is told apart here.
            if (e instanceof ApiFault) {
                String code = ((ApiFault) e).getExceptionCode().toString();
                String msg = ((ApiFault) e).getExceptionMessage();

                throw new SfdcException(code, new StringBuilder(code).append(" [").append(msg).append("]")
                        .toString());
            }

            throw SysEx.handle(e);

        } finally {
            logger.debug(new StringBuilder("Completed Sfdc partner operation [").append(operation).append("] in ")
                    .append(System.currentTimeMillis() - st).append("ms").toString());
        }
    }
}
