/*
 * Reads and writes Salesforce records through the SOAP partner API for one data source. It
 * converts each loader `Record` into an `SObject` for insert, update and upsert. It also sends
 * bare ids for delete, purge and undelete. Server results are then written back onto the same
 * `Record` objects as status, id and errors. Query and queryMore turn the returned XML objects
 * back into `Record`s, resolving each field's type from describe metadata cached per object name.
 * Every API call goes through `invoke`, which converts faults into the common exception types and
 * logs how long the call took. Every call is also counted against the data source in the run
 * monitor.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.type.TypeConversionException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CheckedSupplier;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.sfdc.exception.FieldNotFoundException;
import com.raldefen.common.sfdc.exception.SfdcException;
import com.raldefen.common.sfdc.internal.ConnectorUtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.internal.SfdcObjectsBuilder;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;
import com.raldefen.dataloader.executor.AttachmentsHandler;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.utils.ContentUtils;
import com.sforce.soap.partner.Address;
import com.sforce.soap.partner.AssignmentRuleHeader_element;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.raldefen.dataloader.utils.DataloaderUtils.callWithRetry;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;

/**
 * Holds one partner connection plus per-connection state: a describe cache, the run monitor
 * counters and an optional attachments handler. Query batch size and the assignment rule header
 * are set on the shared connection before each call. That connection setting carries over to later
 * calls until it is set again.
 */
public class SfdcPartnerConnection {
    private static final Logger logger = LoggerFactory.getLogger(SfdcPartnerConnection.class);
    /**
     * Wraps the partner connection. The query methods shown call `callWithRetry` explicitly around
     * their query calls.
     */
    private PartnerConnectionWithRetry partnerConn;

    /**
     * Batch size requested for `query` and `queryMore`; `getSoqlRecordCount` uses 1 instead
     * because it only reads the total size.
     */
    public static final int QUERY_MAX_BATCH_SIZE = 2000;
    public static final int DELETE_MAX_RECORDS = 200;
    private final SfdcObjectsBuilder objectsBuilder = new SfdcObjectsBuilder();
    /**
     * Cache of described objects keyed case-insensitively, so "account" and "Account" share one
     * describe call; filled lazily by `getSobject`.
     */
    private Map<String, Sobject> sobjectsMap = Dtils.newMapIgnoreCase();
    private TypeRegistry typeReg = TypeRegistry.INSTANCE;
    private RunMonitor monitor;
    private String dsName;
    /**
     * Only needed for base64 fields: it reads file bytes on writes and stores decoded bytes on
     * reads; both paths throw when it is unset.
     */
    private AttachmentsHandler attachmentsHandler;

    /**
     * AllOrNone is turned off, so in a batch each record succeeds or fails on its own.
     * `processSaveResult` depends on this because it reads a separate result per record.
     */
    public SfdcPartnerConnection(String dsName, RunMonitor monitor, NetworkConfig networkConfig, SfdcSession session) {
        this.dsName = dsName;
        this.monitor = monitor;
        partnerConn = new PartnerConnectionWithRetry(ConnectorUtils.newPartnerConnection(new SfdcApiOptions().setNetworkConfig(networkConfig), session));
        partnerConn.setAllOrNoneHeader(false);
    }

    /**
     * Counts one API call of the given kind under this data source name, so every server round
     * trip shows up in the run statistics.
     */
    private void incApi(String type) {
        monitor.incrementApi(dsName, type);
    }

    /**
     * Returns only the server-side total from `getSize`. The batch size is set to 1 so the first
     * page brings back as few records as possible.
     */
    public int getSoqlRecordCount(String soql, boolean queryAll) {
        return invoke("record count of soql " + soql, () -> {
            partnerConn.setQueryOptions(1);
            incApi("Execute Soql");
            QueryResult query = queryAll ? partnerConn.queryAll(soql) : partnerConn.query(soql);
            return query.getSize();
        });
    }

    /**
     * Raw describe call; `getSobject` wraps it with caching, so most callers should go through
     * that instead.
     */
    public DescribeSObjectResult describeSObject(String sobject) {
        return invoke("describe of " + sobject, () -> {
            incApi("Describe Sobject");
            return partnerConn.describeSObject(sobject);
        });
    }

    /**
     * Returns the same list it was given, with statuses and errors updated in place. Records that
     * are already errored are skipped. When `isIgnoreProcessedRecords` is on, records that already
     * carry an id are marked `not_processed`. The Id field is never copied into the new object,
     * because `copyIdField` is false.
     */
    public List<Record> insert(Sobject sobject, List<String> fields, List<Record> records, SaveOptions options) {
        return invoke("insert " + records.size() + " recs into " + sobject.getName(), () -> {
            List<Record> recordsSentToServer = new ArrayList<>();

            // `recordsSentToServer` is filled in the same order as this array, so
            // `processSaveResult` can pair result i with record i.
            SObject[] sobjects = records.stream().map(rec -> {
                if (rec.isErrored()) return null;
                if (isNotBlank(rec.getId()) && options.isIgnoreProcessedRecords()) {
                    rec.setStatus(RecordStatus.not_processed);
                    return null;
                }
                SObject sobj = createSobjectRecord(sobject, fields, rec, options, false);
                // `createSobjectRecord` returns null after marking the record as errored, for
                // example when a value cannot be converted; such records are left out of the call.
                if (sobj == null) return null;
                recordsSentToServer.add(rec);
                return sobj;
            }).filter(Objects::nonNull).toArray(SObject[]::new);

            if (sobjects.length > 0) {
                // In a dry run the objects are still built, so conversion errors are recorded, but
                // nothing is sent and no server status is assigned.
                if (!options.isDryRun()) {
                    incApi("Create Records");
                    // Must run before every save: it either installs or clears the assignment rule
                    // header on the shared connection.
                    updateOptions(sobject, options);
                    SaveResult[] results = partnerConn.create(sobjects);
                    processSaveResult(true, records, recordsSentToServer, results);
                } else {
                    logger.info("Dry Run enabled so not actually inserting the records");
                }
            }

            return records;
        });
    }

    /**
     * Throws `BusinessException` when a rule is given for any object other than Account, Case or
     * Lead, matched ignoring case. For example, a rule of "Default" on Lead enables the default
     * rule. A rule of some other text on Case is passed as the rule id.
     */
    private void updateOptions(Sobject sobject, SaveOptions options) {
        if (isNotBlank(options.getAssignmentRule())) {
            if (!sobject.getName().equalsIgnoreCase("Account") &&
                !sobject.getName().equalsIgnoreCase("Case") &&
                !sobject.getName().equalsIgnoreCase("Lead")) {
                throw new BusinessException("Assignment Rule options can only be specified for Account/Case/Lead objects and is not supported for "
                                            + sobject.getName() + " object");
            }

            String value = options.getAssignmentRule();
            AssignmentRuleHeader_element hdr = new AssignmentRuleHeader_element();
            if ("default".equalsIgnoreCase(value)) {
                hdr.setUseDefaultRule(true);
            } else {
                hdr.setUseDefaultRule(false);
                hdr.setAssignmentRuleId(value);
            }
            // The header is set on the shared connection. A later save that names no rule clears
            // it again.
            partnerConn.__setAssignmentRuleHeader(hdr);
        } else {
            partnerConn.__setAssignmentRuleHeader(null);
        }
    }


    /**
     * Upsert keyed on `externalIdField`. The Id is copied into each object only when the key field
     * is "Id" itself. Created and updated rows are told apart later from `isCreated`.
     */
    public List<Record> upsert(Sobject sobject, List<String> fields, String externalIdField, List<Record> records,
        SaveOptions options) {
        return invoke("upsert " + records.size() + " recs in " + sobject.getName(), () -> {
            List<Record> recordsSentToServer = new ArrayList<>();
            SObject[] sobjects = records.stream().map(rec -> {
                if (rec.isErrored()) return null;
                // With `isIgnoreProcessedRecords` on, a record that has an id is skipped when its
                // status is inserted, updated or skipped. The disjunction is true for each of
                // those three statuses, and false for null or any other status.
                if (isNotBlank(rec.getId()) && options.isIgnoreProcessedRecords() &&
                    (!isProcessRecord(rec, RecordStatus.inserted) || !isProcessRecord(rec, RecordStatus.updated))) {
                    rec.setStatus(RecordStatus.not_processed);
                    return null;
                }

                SObject sobj = createSobjectRecord(sobject, fields, rec, options, "Id".equalsIgnoreCase(externalIdField));
                if (sobj == null) return null;
                recordsSentToServer.add(rec);
                return sobj;
            }).filter(Objects::nonNull).toArray(SObject[]::new);

            if (sobjects.length > 0) {
                if (!options.isDryRun()) {
                    incApi("Upsert Records");
                    updateOptions(sobject, options);
                    UpsertResult[] results = partnerConn.upsert(externalIdField, sobjects);
                    processSaveResult(false, records, recordsSentToServer, results);
                } else {
                    logger.info("Dry Run enabled so not actually upserting the records");
                }
            }

            return records;
        });
    }

    /**
     * Returns false when the status equals `ignoreStatus` or is skipped, and true otherwise,
     * including for a null status. For example, with `ignoreStatus` deleted, a record with status
     * deleted or skipped gives false; one with status updated gives true.
     */
    private boolean isProcessRecord(Record rec, RecordStatus ignoreStatus) {
        if (rec.getStatus() != null && (rec.getStatus() == ignoreStatus || rec.getStatus() == RecordStatus.skipped)) return false;
        return true;
    }


    /**
     * Every record must carry an "Id" value. Unlike insert and upsert, records that are already
     * errored are not skipped here; they are still built and sent.
     */
    public List<Record> update(Sobject sobject, List<String> fields, List<Record> records, SaveOptions options) {
        return invoke("update " + records.size() + " recs in " + sobject.getName(), () -> {
            List<Record> recordsSentToServer = new ArrayList<>();

            SObject[] sobjects = records.stream().map(rec -> {
                // Read from the "Id" field value, not from `getId`. It is applied again after
                // building the object, so this value wins over the one `createSobjectRecord` picks
                // with `firstNotBlank`.
                String id = rec.getString("Id");
                if (Dtils.isBlank(id)) {
                    rec.addError(
                        "Id must be specified for [update] operation. Check if it has been mapped in the field mapping.");
                    return null;
                }
                // Records already updated or skipped are marked `not_processed` and left out.
                if (options.isIgnoreProcessedRecords() && !isProcessRecord(rec, RecordStatus.updated)) {
                    rec.setStatus(RecordStatus.not_processed);
                    return null;
                }
                SObject sobj = createSobjectRecord(sobject, fields, rec, options, true);
                if (sobj == null) return null;
                recordsSentToServer.add(rec);
                sobj.setId(id);
                return sobj;
            }).filter(Objects::nonNull).toArray(SObject[]::new);

            if (sobjects.length > 0) {
                if (!options.isDryRun()) {
                    incApi("Update Records");
                    updateOptions(sobject, options);
                    SaveResult[] results = partnerConn.update(sobjects);
                    processSaveResult(false, records, recordsSentToServer, results);
                } else {
                    logger.info("Dry Run enabled so not actually updating the records");
                }
            }
            return records;
        });
    }


    /**
     * Soft-deletes by id, then with `deletePurge` empties those ids from the recycle bin. Records
     * are never converted to objects; only the "Id" value is sent.
     */
    public List<Record> delete(Sobject sobject, List<Record> records, boolean deletePurge, SaveOptions options) {
        return invoke("delete " + (deletePurge ? "hard " : " ") + records.size() + " recs from " + sobject.getName(),
            () ->
            {
                List<Record> recordsSentToServer = new ArrayList<>();
                // The first stage filters and records which records go out; the later `map` pulls
                // the ids in the same order, keeping the id array aligned with
                // `recordsSentToServer`.
                String[] ids = records.stream().map(rec -> {
                    if (Dtils.isBlank(rec.getString("Id"))) {
                        rec.addError(
                            "Id must be specified for [delete] operation. Check if it has been mapped in the field mapping.");
                        return null;
                    }
                    if (options.isIgnoreProcessedRecords() && !isProcessRecord(rec, RecordStatus.deleted)) {
                        rec.setStatus(RecordStatus.not_processed);
                        return null;
                    }

                    recordsSentToServer.add(rec);
                    return rec;
                }).filter(Objects::nonNull).map(rec -> rec.getString("Id")).toArray(String[]::new);

                if (ids.length > 0) {
                    if (!options.isDryRun()) {
                        incApi("Delete Records");
                        DeleteResult[] results = partnerConn.delete(ids);
                        processSaveResult(false, records, recordsSentToServer, results);
                        if (deletePurge) {
                            // Uses the ids the delete results set on each record. Any record that
                            // ended errored, whether from the delete or from earlier, is left out
                            // of the purge.
                            String[] hardDeleteIds = recordsSentToServer.stream().filter(rec -> !rec.isErrored()).map(rec -> rec.getId()).toArray(String[]::new);
                            try {
                                if (hardDeleteIds.length > 0) {
                                    incApi("Purge Records");
                                    partnerConn.emptyRecycleBin(hardDeleteIds);
                                }
                            } catch (ConnectionException e) {
                                logger.error("Exception while emptying results", e);
                            }
                        }
                    } else {
                        logger.info("Dry Run enabled so not actually deleting the records");
                    }
                }
                return records;
            });
    }

    /**
     * Permanently removes ids from the recycle bin. "Not in recycle bin" errors are turned into
     * skipped rather than errors by `processSaveResult`.
     */
    public List<Record> purge(Sobject sobj, List<Record> records, SaveOptions options) {
        return invoke("purge " + records.size() + " recs from " + sobj.getName(), () -> {
            List<Record> recordsSentToServer = new ArrayList<>();
            String[] ids = records.stream().map(rec -> {
                if (Dtils.isBlank(rec.getString("Id"))) {
                    rec.addError(
                        "Id must be specified for [purge] operation. Check if it has been mapped in the field mapping.");
                    return null;
                }
                // Records already purged or skipped are marked `not_processed` and not sent.
                if (options.isIgnoreProcessedRecords() && !isProcessRecord(rec, RecordStatus.purged)) {
                    rec.setStatus(RecordStatus.not_processed);
                    return null;
                }

                recordsSentToServer.add(rec);

                return rec;
            }).filter(Objects::nonNull).map(rec -> rec.getString("Id")).toArray(String[]::new);
            if (ids.length > 0) {
                if (!options.isDryRun()) {
                    incApi("Purge Records");
                    EmptyRecycleBinResult[] results = partnerConn.emptyRecycleBin(ids);
                    processSaveResult(false, records, recordsSentToServer, results);
                } else {
                    logger.info("Dry Run enabled so not actually purging the records");
                }
            }

            return records;
        });
    }

    /**
     * Restores deleted records by id, following the same filtering and result pairing as `purge`.
     */
    public List<Record> undelete(Sobject sobj, List<Record> records, SaveOptions options) {
        return invoke("undelete " + records.size() + " recs from " + sobj.getName(), () -> {
            List<Record> recordsSentToServer = new ArrayList<>();
            String[] ids = records.stream().map(rec -> {
                if (Dtils.isBlank(rec.getString("Id"))) {
                    rec.addError(
                        "Id must be specified for [undelete] operation. Check if it has been mapped in the field mapping.");
                    return null;
                }
                if (options.isIgnoreProcessedRecords() && !isProcessRecord(rec, RecordStatus.undeleted)) {
                    rec.setStatus(RecordStatus.not_processed);
                    return null;
                }
                recordsSentToServer.add(rec);
                return rec;
            }).filter(Objects::nonNull).map(rec -> rec.getString("Id")).toArray(String[]::new);
            if (ids.length > 0) {
                if (!options.isDryRun()) {
                    incApi("Undelete Records");
                    UndeleteResult[] results = partnerConn.undelete(ids);
                    processSaveResult(false, records, recordsSentToServer, results);
                } else {
                    logger.info("Dry Run enabled so not actually undeleting the records");
                }
            }
            return records;
        });
    }


    /**
     * Builds one partner `SObject` from a record, copying only the listed fields. Any exception
     * marks the record as error with the message and returns null, so callers drop that record
     * from the batch instead of failing the whole call. `copyIdField` decides whether the Id goes
     * into the object.
     */
    protected SObject createSobjectRecord(Sobject sobject, List<String> fields, Record record,
        SaveOptions options, boolean copyIdField) {
        try {
            SObject sobjRecord = new SObject();
            sobjRecord.setType(sobject.getName());
            // `getId` is preferred and the "Id" field value is the fallback.
            String id = Dtils.firstNotBlank(record.getId(), record.getString("Id"));
            boolean idCopied = false;
            if (isNotBlank(id) && copyIdField) {
                sobjRecord.setId(id);
                idCopied = true;
            }

            List<String> fieldsToSetNull = new ArrayList<>();
            for (String fieldName : fields) {
                // This keeps a mapped Id column from being written twice, and from being written
                // at all when `copyIdField` is false.
                if (fieldName.equalsIgnoreCase("id") && (copyIdField == false || idCopied)) continue; // Id is either not to be copied or has already been copied

                Object value = record.get(fieldName);
                SobjectField field = sobject.getField(fieldName);
                if (value == null) {
                    // Without `isProcessNullValues`, null values are omitted, so the server leaves
                    // those fields unchanged. With it on, a record with Name null and IsActive
                    // null yields IsActive=false and Name in `fieldsToNull`.
                    if (options.isProcessNullValues()) {
                        // A null boolean becomes an explicit false rather than going into
                        // `fieldsToNull`. A null Id is never nulled.
                        if (field.getType().isBoolean()) {
                            sobjRecord.setSObjectField(fieldName, false);
                        } else if (!fieldName.equalsIgnoreCase("id")) {
                            fieldsToSetNull.add(fieldName);
                        }
                    }
                } else {
                    sobjRecord.setSObjectField(fieldName, getSfdcValue(sobject, field, value));
                }
            }

            // Fields with null values are sent through fieldsToNull
            if (fieldsToSetNull.isEmpty() == false) {
                sobjRecord.setFieldsToNull(fieldsToSetNull.stream().toArray(String[]::new));
            }
            return sobjRecord;
        } catch (Exception e) {
            record.setStatus(RecordStatus.error);
            record.addError("Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts a record value to what the partner API expects for the field type. Date and
     * datetime values become a `Calendar` via a `java.util.Date`. Base64 values become bytes.
     * Address fields are rejected. The `BusinessException` for addresses is itself caught by the
     * `Throwable` branch and rethrown as `SysEx`.
     */
    private Object getSfdcValue(Sobject sobject, SobjectField field, Object value) {
        String sobjFieldLogString = "[" + sobject.getName() + "." + field.getName() + "]";
        try {
            switch (field.getType()) {
                case address:
                    throw new BusinessException(
                        "Inserting into [" + field.getType() + "]  field " + sobjFieldLogString + " not supported!");
                case base64:
                    return getBinaryContent(sobject, field, value);
                case boolean_:
                    return (value == null ? false : typeReg.toType(field.getType(), value));
                case date:
                case datetime:
                    Object java8Dates = typeReg.toType(field.getType(), value);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(typeReg.toUtilDate(java8Dates));
                    return cal;
                default:
                    return typeReg.toType(field.getType(), value);
            }
        } catch (TypeConversionException e) {
            throw new SystemException("Could not convert input [" + value + "] to Salesforce field " + sobjFieldLogString
                                      + " of type [" + field.getType().getCode() + "]. Error " + e.getMessage());
        } catch (Throwable e) {
            throw new SysEx("Error creating Sfdc Value for field [" + field.getName() + "]. " +  e.getMessage(), e);
        }
    }

    /**
     * A `FileContent` value supplies its bytes directly. Any other value is taken as a path-like
     * string and read through the attachments handler, which must have been set.
     */
    private byte[] getBinaryContent(Sobject sobject, SobjectField field, Object value) {
        // If FileContent object then get content from it directly
        // else read from filePath found in string
        if (value instanceof FileContent) {
            return ((FileContent)value).getBytes();
        }

        if (attachmentsHandler == null) throw new SysEx("AttachmentsHandler is not configured but trying to read binary content for field " +
                                                        "[" + field.getName() + "]");

        try {
            return attachmentsHandler.readBytes(String.valueOf(value));
        } catch (Throwable e) {
            logger.error("Error reading binary content for field [" + field.getName() + "]. " + e.getMessage(), e);
            // Read failures are logged with the field name, then rethrown through `SysEx.handle`.
            // `createSobjectRecord` turns this into a record error.
            throw SysEx.handle(e);
        }
    }

    /**
     * Pairs `serverResults[i]` with `recordsSentToServer.get(i)`, so both must have the same order
     * and the server must return one result per object sent. Each result type maps to a status; a
     * failure leaves status error and appends every server error as "code - message".
     */
    private void processSaveResult(boolean insert, List<Record> allRecords, List<Record> recordsSentToServer,
        Object[] serverResults) {
        for (int i = 0; i < serverResults.length; i++) {
            Object result = serverResults[i];
            Record recordSentToServer = recordsSentToServer.get(i);

            String id = null;
            boolean success = false;
            Error[] errors = null;
            RecordStatus status = RecordStatus.error;
            // For delete, ENTITY_IS_DELETED on the first error counts as success, so re-running a
            // delete over already deleted rows reports them as deleted.
            if (result instanceof DeleteResult) {
                success = ((DeleteResult)result).isSuccess();
                errors = ((DeleteResult)result).getErrors();
                id = ((DeleteResult)result).getId();

                // Treat records which are already deleted as successfully deleted
                if (!success && errors.length > 0 && "ENTITY_IS_DELETED".equalsIgnoreCase(errors[0].getStatusCode().toString())) {
                    success = true;
                    errors = null;
                }
                if (success) status = RecordStatus.deleted;
                else {
                    System.out.println("");
                }
            } else if (result instanceof SaveResult) {
                success = ((SaveResult)result).isSuccess();
                errors = ((SaveResult)result).getErrors();
                id = ((SaveResult)result).getId();
                if (success) status = insert ? RecordStatus.inserted : RecordStatus.updated;
            } else if (result instanceof UpsertResult) {
                success = ((UpsertResult)result).isSuccess();
                errors = ((UpsertResult)result).getErrors();
                id = ((UpsertResult)result).getId();
                if (success) status = ((UpsertResult) result).isCreated() ? RecordStatus.inserted : RecordStatus.updated;
            } else if (result instanceof EmptyRecycleBinResult) {
                success = ((EmptyRecycleBinResult)result).isSuccess();
                errors = ((EmptyRecycleBinResult)result).getErrors();
                id = ((EmptyRecycleBinResult)result).getId();

                // If hard delete fails because entity was not found in recycle bin mark it as skipped
                boolean skipped = false;
                if (errors != null && errors.length > 0) {
                    String message = errors[0].getMessage();
                    if (containsIgnoreCase(message, "no recycle bin entry found")
                        || containsIgnoreCase(message, "Entity is not in the recycle bin")) {
                        errors = null;
                        success = true;
                        skipped = true;
                    }
                }
                if (skipped) status = RecordStatus.skipped;
                else if (success) status = RecordStatus.purged;
            } else if (result instanceof UndeleteResult) {
                success = ((UndeleteResult)result).isSuccess();
                errors = ((UndeleteResult)result).getErrors();
                id = ((UndeleteResult)result).getId();
                if (success) status = RecordStatus.undeleted;
            } else throw new UnsupportedOperationException(
                    "Processing result of type " + result.getClass().getCanonicalName() + " is not supported");

            // The status is always overwritten, including to error, before the error texts are
            // added.
            recordSentToServer.setStatus(status);
            if (!success) {
                if (errors != null && errors.length > 0) {
                    for (Error error : errors) {
                        recordSentToServer.addError(error.getStatusCode() + " - " + error.getMessage());
                    }
                } else {
                    recordSentToServer.addError("Sfdc returned success=false without any error");
                }
            }
            // A returned id replaces the record's id, so an insert or upsert fills in the new
            // server id for later steps such as the purge after delete.
            if (isNotBlank(id)) {
                recordSentToServer.setId(id);
            }
        }
    }

    /**
     * Runs one API action. `ApiFault` becomes `SfdcException` with its exception code and message;
     * every other throwable goes through `SysEx.handle`. The finally block logs the elapsed time
     * even on failure, but only when `operation` is not blank.
     */
    private <T> T invoke(String operation, CheckedSupplier<T> executor) {
        long st = System.currentTimeMillis();
        try {
            return executor.get();
        } catch (Throwable e) {
            if (e instanceof ApiFault) {
                String code = ((ApiFault)e).getExceptionCode().toString();
                String msg = ((ApiFault)e).getExceptionMessage();
                throw new SfdcException(code, code + " [" + msg + "]");
            }
            throw SysEx.handle(e);
        } finally {
            if (isNotBlank(operation))
                logger.info("Completed partner api [" + operation + "] in " + (System.currentTimeMillis() - st) + "ms");
        }
    }

    public SfdcSoqlResult query(String soql, boolean queryAll) {
        // Passes a null operation to skip the generic timing line, because this method logs its
        // own start and end lines with the SOQL.
        return invoke(null, () -> {
            StopWatch sw = new StopWatch();
            logger.info("Started executing soql with queryAll=" + queryAll + ". Soql [" + soql + "]");
            // Reset on every query because `getSoqlRecordCount` may have left the shared
            // connection at a batch size of 1.
            partnerConn.setQueryOptions(QUERY_MAX_BATCH_SIZE);
            incApi("Execute Soql");
            // `queryAll` also returns deleted and archived rows; both paths run through
            // `callWithRetry`.
            QueryResult result = queryAll
                                 ? callWithRetry(() -> partnerConn.queryAll(soql))
                                 : callWithRetry(() -> partnerConn.query(soql));
            // The total count is the full match count from the server. The records list holds only
            // this batch. When `isDone` is false, `queryLocator` is what `queryMore` needs for the
            // next batch.
            SfdcSoqlResult soqlResult = new SfdcSoqlResult().setTotalCount(result.getSize())
                                                            .setDone(result.isDone())
                                                            .setQueryLocator(result.getQueryLocator());
            soqlResult.setRecords(Arrays.asList(result.getRecords())
                                        .stream()
                                        .map(sfdcRec -> createRecord(sfdcRec))
                                        .collect(Collectors.toList()));

            logger.info("Completed executing soql with queryAll=" + queryAll + " in " + sw.getTime() + " ms" +
                        ", matched " + soqlResult.getTotalCount() + " records" +
                        " and fetched " + soqlResult.getRecords().size() + " records" +
                        ". Soql [" + soql + "]");
            return soqlResult;
        });
    }

    /**
     * Fetches the next batch for a locator from an earlier `query` or `queryMore`. It builds the
     * same `SfdcSoqlResult` shape, so callers can loop until `isDone` is true.
     */
    public SfdcSoqlResult queryMore(String queryLocator) {
        return invoke("query more", () -> {
            StopWatch sw = new StopWatch();
            partnerConn.setQueryOptions(QUERY_MAX_BATCH_SIZE);
            incApi("Execute Soql Next");
            QueryResult result = callWithRetry(() -> partnerConn.queryMore(queryLocator));
            SfdcSoqlResult soqlResult = new SfdcSoqlResult().setTotalCount(result.getSize())
                                                            .setDone(result.isDone())
                                                            .setQueryLocator(result.getQueryLocator());
            soqlResult.setRecords(Arrays.asList(result.getRecords()).stream().map(sfdcRec -> createRecord(sfdcRec)).collect(Collectors.toList()));
            logger.info("Completed fetching next batch of query results in " + sw.getTime() + " ms" +
                        " and found " + soqlResult.getRecords().size() + " records");
            return soqlResult;
        });
    }

    /**
     * Builds the record from the XML children, then names any file contents. The naming step needs
     * the whole record, because it reads the content type and file name fields.
     */
    private Record createRecord(SObject sobj) {
        Record rec = new Record();
        createRecord(rec, "", sobj);
        postProcessRecord(sobj.getType(), rec);
        return rec;
    }

    /**
     * For each `FileContent` value, sets its name from the object's file name field. The extension
     * is normalized against the content type field, with both field names looked up by object
     * type.
     */
    private void postProcessRecord(String sobject, Record rec) {
        rec.getValues().forEach(value -> {
            if (value instanceof FileContent) {
                String contentType = rec.getString(MetadataUtils.getContentTypeField(sobject));
                String name = ContentUtils.normalizeExtension(rec.getString(MetadataUtils.getFileNameField(sobject)),
                    contentType);
                FileContent fileContent = ((FileContent)value);
                fileContent.setName(name);
            }
        });
    }

    /**
     * Turns one partner XML object into record fields. Child relationships become counts, parent
     * relationships become nested `Record`s, and addresses become JSON strings. Other fields are
     * converted by their described type. Base64 fields are handled last so the record already has
     * its other values.
     */
    private void createRecord(Record record, String prefix, XmlObject sobj) {
        Iterator<XmlObject> fields = sobj.getChildren();
        if (fields == null) return;

        List<XmlObject> fieldsToProcessLast = Dtils.listOf();
        // Read from the "type" child. If there is none, the loop below skips every field and the
        // record stays empty.
        String sobject = extractSobjectName(sobj);
        boolean firstIdValue = true;
        boolean firstTypeIgnored = false;
        while (fields.hasNext()) {
            XmlObject field = fields.next();
            String fieldName = prefix + field.getName().getLocalPart();
            if (isBlank(sobject) || fieldName == null) continue;

            Object value = field.getValue();
            QName xmlType = field.getXmlType();

            // Only the first "id" and the first "type" child are dropped. A later child with the
            // same name is kept as a normal field.
            if (firstIdValue && fieldName.equalsIgnoreCase("id")) {
                firstIdValue = false;
                continue; // Always ignore the first value as it is record id
            }
            if (!firstTypeIgnored && "type".equalsIgnoreCase(field.getName().getLocalPart())) {
                firstTypeIgnored = true;
                continue; // Always ignore the first type value as it is record type
            }

            // A child relationship result is stored as its "size" count, not as the child records.
            if (isChildField(sobject, fieldName) || (xmlType != null && xmlType.getLocalPart().equalsIgnoreCase("queryresult"))) {
                value = getChildRecordsCount(field);
            } else if (isParentField(sobject, fieldName)) {
                Record childRec = new Record();
                // Recurses with an empty prefix, so parent fields are stored under their own names
                // inside the nested `Record`, which is in turn stored under the relationship name.
                createRecord(childRec, "", field);
                value = childRec;
            } else if (xmlType != null && xmlType.getLocalPart().equalsIgnoreCase("address")) {
                // Means that its an address record so convert it to json object as string
                value = decodeAddress(field);
            } else {
                // Process based on the xml type
                // and sobject type returned by the server
                SobjectField sfdcField = getSobjectField(sobject, fieldName);

                if (sfdcField.getType().isBase64()) {
                    fieldsToProcessLast.add(field);
                    continue; // Skip processing it now as we need the other values of the record
                } else if (xmlType != null && xmlType.getLocalPart().equalsIgnoreCase("date") &&
                           value instanceof Date) {
                    // A date that arrives as `java.util.Date` is formatted as yyyy-MM-dd text
                    // before type conversion, so only the calendar date is passed on.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    value = readAndParseValue(sobject, record, sfdcField, formatter.format(value));
                } else {
                    value = readAndParseValue(sobject, record, sfdcField, value);
                }
            }

            record.set(fieldName, value);
        }

        if (!fieldsToProcessLast.isEmpty()) {
            for (XmlObject field : fieldsToProcessLast) {
                Object value = field.getValue();
                String fieldName = prefix + field.getName().getLocalPart();
                SobjectField sfdcField = getSobjectField(sobject, fieldName);
                // Decoded binary content is replaced by whatever the attachments handler returns
                // for it.
                record.set(fieldName, readAndParseBinary(sobject, record, sfdcField, value));
            }
        }
    }


    /**
     * Reads the "size" element of a nested query result as an integer. It returns 0 when no such
     * element exists.
     */
    private int getChildRecordsCount(XmlObject childFld) {
        Iterator<XmlObject> childItr = childFld.getChildren();
        while (childItr.hasNext()) {
            XmlObject xmlObject = childItr.next();
            if (!xmlObject.getName().getLocalPart().equalsIgnoreCase("size")) continue;

            return TypeUtils.toInteger(xmlObject.getValue());
        }
        return 0;
    }


    private String extractSobjectName(XmlObject sobj) {
        XmlObject field = sobj.getChild("type");
        if (field == null) return null;
        return (String)field.getValue();
    }

    /**
     * A null value stays null; any conversion failure becomes a `SystemException` naming the
     * field.
     */
    private Object readAndParseValue(String sobject, Record rec, SobjectField field, Object value) {
        try {
            if (value == null) return null;
            return typeReg.toType(field.getType(), value);
        } catch (Exception e) {
            throw new SystemException("Exception while processing sfdc value for field ["
                                      + field.getName() + "]. " + e.getMessage(), e);
        }
    }

    /**
     * Expects the value as a base64 string. It decodes the bytes and hands them to the attachments
     * handler along with the described object and the current record.
     */
    private Object readAndParseBinary(String sobject, Record rec, SobjectField field, Object value) {
        try {
            if (value == null) return null;
            if (attachmentsHandler == null) throw new SysEx("AttachmentsHandler is not configured " +
                                                            "but trying to write binary content for field " +
                                                            "[" + field.getName() + "]");

            return attachmentsHandler.writeBytes(getSobject(sobject),
                rec, Base64.decodeBase64(((String)value).getBytes()));
        } catch (Exception e) {
            throw new SystemException("Exception while processing sfdc binary value for field ["
                                      + field.getName() + "]. " + e.getMessage(), e);
        }
    }

    /**
     * Packs the ten address parts into a map and serializes it to JSON, so an address field is
     * stored as one string value.
     */
    private String decodeAddress(XmlObject value) {
        Address addr = (Address)value.asTyped();
        Map<String, String> props = Dtils.mapOf("city", addr.getCity(),
            "state", addr.getState(),
            "country", addr.getCountry(),
            "countryCode", addr.getCountryCode(),
            "geocodeAccuracy", addr.getGeocodeAccuracy(),
            "latitude", addr.getLatitude(),
            "longitude", addr.getLongitude(),
            "postalCode", addr.getPostalCode(),
            "stateCode", addr.getStateCode(),
            "street", addr.getStreet());
        return JsonMapper.INSTANCE.toJsonUnchecked(props);
    }

    public boolean isChildField(String sobject, String field) {
        return getSobject(sobject).isChildField(field);
    }

    public boolean isParentField(String sobject, String field) {
        return getSobject(sobject).isParentField(field);
    }

    /**
     * Describes an object on first use and caches the result for the life of this connection.
     * Describe calls and the API counter only hit the server once per object name, in any letter
     * case.
     */
    public Sobject getSobject(String sobject) {
        if (sobjectsMap.containsKey(sobject)) return sobjectsMap.get(sobject);

        Sobject sobj = objectsBuilder.createSobjectAndChildren(describeSObject(sobject));
        sobjectsMap.put(sobject, sobj);
        return sobj;
    }

    /**
     * Resolves the possible targets of a reference field. A polymorphic reference can yield
     * several objects, each described through the same cache.
     */
    public List<Sobject> getParentSobjects(String sobject, String refField) {
        SobjectField parentField = getSobject(sobject).getParentField(refField);
        return parentField.getParentSobjects().stream().map(sobj -> getSobject(sobj)).collect(Collectors.toList());
    }


    /**
     * Resolves a possibly dotted field path. For "Owner.Name", the reference "Owner" is looked up
     * on the object, then "Name" is resolved on each parent object in order. A path like
     * "Account.Owner.Name" recurses one level per dot.
     */
    public SobjectField getSobjectField(String sobject, String field) {
        try {
            if (field.contains(".") == false) return getSobject(sobject).getField(field);

            String refField = substringBefore(field, ".");
            String parentField = substringAfter(field, ".");
            SobjectField parentFieldObj = getSobject(sobject).getParentField(refField);
            // For "parent.name" with more than one possible parent, a synthetic string Name field
            // is returned instead of picking one parent.
            if (parentFieldObj.getParentSobjects().size() > 1 && field.equalsIgnoreCase("parent.name")) {
                // For parent.name in cases which have multiple mappings, return Name type as string
                SobjectField nameField = new SobjectField();
                nameField.setName("Name");
                nameField.setLabel("Label");
                nameField.setType(SfdcFieldType.string);
                return nameField;
            }

            List<Sobject> sobjs = getParentSobjects(sobject, refField);
            for (Sobject sobj : sobjs) {
                try {
                    // A `FieldNotFoundException` from one parent moves on to the next parent. The
                    // method throws only after every parent has been tried.
                    return getSobjectField(sobj.getName(), parentField);
                } catch (FieldNotFoundException e) {
                    // try the next parent sobject
                }
            }
            throw new FieldNotFoundException("Field " + field + " not found in sobject " + sobject);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException("Exception while getting sobject field [" + sobject + "." + field + "]",
                e);
        }
    }

    /**
     * Must be called before any read or write of base64 fields, or those fields fail with a
     * `SysEx`.
     */
    public void setAttachmentsHandler(AttachmentsHandler attachmentsHandler) {
        this.attachmentsHandler = attachmentsHandler;
    }
}
