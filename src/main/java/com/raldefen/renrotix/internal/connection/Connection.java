/*
 * Represents one Salesforce org connection and fronts the API calls the rest of the program makes
 * against it. Logging in creates a session and, from it, the partner, tooling, metadata and Apex
 * APIs; these are combined into a REST connection and a SOAP connection. Many public methods reach
 * those connections through getRestConn or getSoapConn, which call ensureConnected first and so
 * prompt a login when needed. Calls that can meet an expired session catch
 * InvalidSessionException, call relogin and retry once. Lazily built caches (component groups,
 * object index, key prefixes, org info, trigger map, value sets) and per-feature handlers hold
 * state that disconnect clears, and the static lastUsedConnection tracks the connection used most
 * recently.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.mime.MimeUtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.exception.MetadataApiAuthException;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataMessage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgInfo;
import com.raldefen.license.common.oauth.OAuthStatusResponse;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityHandler;
import com.raldefen.renrotix.internal.connection.handlers.RecordHistoryHandler;
import com.raldefen.renrotix.internal.connection.metadata.MetadataHandler;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.connection.model.FieldPreviewContent;
import com.raldefen.renrotix.internal.connection.model.FieldPreviewValue;
import com.raldefen.renrotix.internal.connection.model.ListView;
import com.raldefen.renrotix.internal.connection.model.ListViews;
import com.raldefen.renrotix.internal.connection.model.OAuthInitResponse;
import com.raldefen.renrotix.internal.connection.model.OrgLimits;
import com.raldefen.renrotix.internal.connection.model.RefreshTokenResponse;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.model.SobjectRecordCount;
import com.raldefen.renrotix.internal.connection.model.SobjectRecordCounts;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.connection.model.SoqlResponse;
import com.raldefen.renrotix.internal.connection.model.query.RecordGroup;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.model.valueset.ValueSetRecord;
import com.raldefen.renrotix.internal.connection.wsc.SfdcApexApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcMetadataApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcPartnerApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcPartnerRestApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcToolingApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcToolingRestApi;
import com.raldefen.renrotix.internal.debuglogs.model.LogCategory;
import com.raldefen.renrotix.internal.debuglogs.model.LogLevel;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaContent;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.listviewmgmt.ListViewsHandler;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbService;
import com.raldefen.renrotix.internal.model.ComponentType;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.recentrecords.model.RecentRecord;
import com.raldefen.renrotix.internal.recordpreview.RecordPreviewHandler;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.renrotix.internal.reportsmgmt.ReportMgmtHandler;
import com.raldefen.renrotix.internal.restclient.HttpException;
import com.raldefen.renrotix.internal.restclient.SfdcRestClient;
import com.raldefen.renrotix.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.renrotix.internal.usersmgmt.UserService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.LocalCache;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.MetadataWorkspaceHandler;
import com.raldefen.renrotix.internal.workspace.ProjectService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.renrotix.ui.model.ObjectComponent;
import com.raldefen.renrotix.ui.model.RemoteDetailsObject;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.sfsql.sfsql.And;
import com.raldefen.sfsql.sfsql.DatetimeValue;
import com.raldefen.sfsql.sfsql.Operator;
import com.raldefen.sfsql.sfsql.SfsqlFactory;
import com.raldefen.sfsql.sfsql.SoqlPredicateEntry;
import com.raldefen.sfsql.sfsql.SoqlPredicateExpression;
import com.raldefen.sfsql.sfsql.SoqlSobjectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.SoqlWhereClause;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.ResetPasswordResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.soap.tooling.DeleteResult;
import com.sforce.soap.tooling.SaveResult;
import com.sforce.soap.tooling.sobject.DebugLevel;
import com.sforce.soap.tooling.sobject.TraceFlag;
import com.sforce.ws.bind.XmlObject;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EList;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection extends RemoteDetailsObject
        implements ConnectionProvider, Comparable<Connection>, SfdcConn {

    /**
     * Per-file limit checked in processAttachmentsInBatch. A file longer than 25 * 1024 * 1024 =
     * 26,214,400 bytes is reported as an error and left out of every batch.
     */
    private static final long MAX_ATTACHMENT_FILE_SIZE = 25 * 1024 * 1024;
    /**
     * Cap on one import batch, counted in expanded sizes (file length times 1.7), not raw lengths.
     * 35 * 1024 * 1024 = 36,700,160 bytes.
     */
    private static final long MAX_ATTACHMENT_BATCH_SIZE = 35 * 1024 * 1024;
    private static final Logger logger = LoggerFactory.getLogger(Connection.class.getName());
    /**
     * Lowercased object names that getAccurateRecordCounts skips. Each summary name is lowercased
     * before the contains check, so new entries must also be lowercase or they will never match.
     */
    private static final List<String> SKIP_REFRESH_RECORD_COUNTS = Dtils.listOf(
            "contentdocumentlink",
            "contentfolderitem",
            "contentfoldermember",
            "entityparticle",
            "fielddefinition",
            "listviewchartinstances",
            "ownerchangeoptioninfo",
            "picklistvalueinfo",
            "relationshipdomain",
            "relationshipinfo",
            "searchlayout",
            "userentityaccess",
            "userfieldaccess",
            "backgroundoperationresult",
            "datastatistics",
            "dataclouddandbcompany",
            "eventbussubscriber",
            "fieldhistoryarchive",
            "flexqueueitem",
            "ideacomment",
            "listviewchartinstance",
            "outgoingemail",
            "outgoingemailrelation",
            "platformaction",
            "subscriberpackage",
            "userappmenuitem",
            "userrecordaccess",
            "vote",
            "collaborationgrouprecord",
            "datacloudaddress",
            "loginevent"
    );
    /**
     * Palette used by getRandomColor when a connection config has no color yet.
     */
    private static final List<String> COLORS = Dtils.listOf("#000000", "#ffffff", "#ffc0cb", "#008080", "#ffe4e1", "#ff0000",
            "#ffd700", "#00ffff", "#d3ffce", "#ff7373", "#40e0d0", "#0000ff", "#eeeeee", "#e6e6fa", "#ffa500",
            "#b0e0e6", "#cccccc", "#f0f8ff", "#333333", "#7fffd4", "#800080", "#00ff00", "#f6546a", "#c0c0c0",
            "#666666", "#003366", "#c6e2ff", "#fa8072", "#faebd7", "#20b2aa", "#ffc3a0", "#00ced1", "#088da5",
            "#ffb6c1", "#468499", "#ffff00", "#fff68f", "#ff6666", "#800000", "#66cdaa", "#f08080", "#f5f5f5",
            "#ff00ff", "#008000", "#990000", "#660066", "#808080", "#afeeee", "#81d8d0", "#ff7f50", "#cbbeb5",
            "#0e2f44", "#8b0000", "#b4eeb4", "#ff4040", "#ffdab9", "#f5f5dc", "#daa520", "#c0d6e4", "#dddddd",
            "#c39797", "#00ff7f", "#66cccc", "#cc0000", "#0099cc", "#999999", "#b6fcd5", "#a0db8e", "#3b5998",
            "#3399ff", "#ccff00", "#794044", "#6dc066", "#ffff66", "#8a2be2", "#f7f7f7", "#000080", "#31698a",
            "#191970", "#191919", "#6897bb", "#ff4444", "#404040", "#4169e1");
    /**
     * Shared by all instances; getRandomColor draws an index from it in the range 0 to
     * COLORS.size() - 1.
     */
    private static Random random = new Random();
    /**
     * Fixed log levels for executeApexInternal: Apex code at DEBUG and the other listed categories
     * at NONE. With these levels the log carries the System.debug lines that getSObjectType and
     * getTestClasses search for their marker text.
     */
    private static final DebugLogLevels executeApexLogLevels = new DebugLogLevels(
            Dtils.mapOf(LogCategory.APEX_CODE, LogLevel.DEBUG, LogCategory.CALLOUT, LogLevel.NONE, LogCategory.APEX_PROFILING, LogLevel.NONE,
                    LogCategory.DB, LogLevel.NONE, LogCategory.SYSTEM, LogLevel.NONE, LogCategory.VALIDATION, LogLevel.NONE,
                    LogCategory.VISUALFORCE, LogLevel.NONE, LogCategory.WORKFLOW, LogLevel.NONE));
    /**
     * Static, so it is shared by all Connection instances. It is updated by login, navigation,
     * describe and callWithRelogin paths so that other code can find the connection used most
     * recently.
     */
    private static Connection lastUsedConnection = null;
    private ConnectionConfig connConfig;
    private List<ComponentGroup> componentGroups = null;
    /**
     * True from the end of a successful loginInternal until disconnect or the start of relogin.
     * getRestConn and getSoapConn require it. Because relogin clears it first, a reconnect that
     * does not finish leaves the connection marked offline.
     */
    private boolean connected = false;
    private boolean beingConnected = false;
    /**
     * Set by loginInternal. relogin renews the session inside this same object, so the API objects
     * built at login keep a valid reference without being rebuilt.
     */
    private SfdcSession sfdcSession;
    /**
     * Lazy, case-insensitive index of the OBJECTS group's components. setComponentGroups,
     * readGroupDetails and loginInternal set it to null so the next lookup rebuilds it from the
     * current list.
     */
    private Map<String, ObjectComponent> objectsMap;
    private boolean removed;
    /**
     * Built in loginInternal and set to null by clearInternalCache. A null restConn is what makes
     * isRemoved report true.
     */
    private SfdcSoapConnection soapConn;
    private SfdcRestConnection restConn;
    private SfdcPartnerApi partnerApi;
    private SfdcMetadataApi metaApi;
    private SfdcApexApi apexApi;
    private MetadataHandler metaHandler;
    private MetadataWorkspaceHandler metadataWorkspaceHandler;
    private SfdcToolingApi toolingApi;
    private File fieldPreviewCacheFile;
    /**
     * Filled once by getTriggerToObjectMap, mapping a namespace-qualified trigger name to its
     * TableEnumOrId. It is reset on disconnect.
     */
    private Map<String, String> triggerFullNameToObjectMap;
    private List<EmailLogFile> emailLogs;
    /**
     * Created on first use from the timezone preference and reused until clearInternalCache. A
     * changed timezone preference therefore shows only after the next disconnect.
     */
    private DateTimeFormatter displayDatetimeFormatter;
    private UserService usersHandler;
    private ProsetHandler prosetHandler;
    private SchemaHandler schemaHandler;
    private RecordHistoryHandler recordHistoryHandler;
    private ProsetSecurityHandler prosetSecurityHandler;
    private SetupEntityHandler setupEntityHandler;
    private ListViewsHandler listViewsHandler;
    private ReportMgmtHandler reportMgmtHandler;
    private RecordPreviewHandler recordPreviewHandler;
    private CachedSoqlHandler knownQueryHandler;
    /**
     * Case-insensitive map, so setFieldAnalysisContent("Case", x) can be read back with
     * getFieldAnalysisContent("case"). clearInternalCache does not clear it.
     */
    private Map<String, FdaContent> fieldAnalysisContents = Dtils.newMapIgnoreCase();
    private SfdcPartnerRestApi partnerRestApi;
    private SfdcToolingRestApi toolingRestApi;
    private LoginHandler loginHandler;
    /**
     * Emptied at every login in loginInternal.
     */
    private List<MetadataMessage> metadataWarnings = new ArrayList<>();
    private List<ValueSetRecord> valueSets;
    private GroupsHandler groupsHandler;
    private UserRecord currentUser;
    private OfflineDataHandler offlineDataHandler;
    /**
     * Emptied by clearInternalCache on disconnect.
     */
    private ConnectionCache cache = new ConnectionCache();
    private OrgInfo orgInfo;
    /**
     * Lazy map from record id key prefix to object name, used by groupRecordIdsByObject.
     * getSobjects(true) sets it to null so a forced refresh rebuilds it from fresh summaries.
     */
    private Map<String, String> keyPrefixMap;
    /**
     * Monitor for login. Together with the two isConnected checks in login, it stops concurrent
     * callers from each running loginInternal.
     */
    private Object loginLock = new Object();
    /**
     * Number of runInJob or callJob tasks still running on this connection. Each task increments
     * it and decrements it in a finally block, so a failing task does not leave the count too
     * high.
     */
    private AtomicInteger jobsInProgress = new AtomicInteger();
    /**
     * Set after ensureMetadataApiAccess has probed the Metadata API once. clearInternalCache
     * resets it, so the probe runs again after a disconnect.
     */
    private boolean metadataApiAccessChecked;
    private Job enableReadonlyJob;

    /**
     * Creates the feature handlers eagerly, each given this connection, but does no network work;
     * the API fields stay null until loginInternal runs. setupEntityHandler is the exception and
     * is created lazily by its getter.
     */
    public Connection(ConnectionConfig conn) {
        this.connConfig = conn;
        this.usersHandler = new UserService(this);
        this.prosetHandler = new ProsetHandler(this);
        this.groupsHandler = new GroupsHandler(this);
        this.schemaHandler = new SchemaHandler(this);
        this.loginHandler = new LoginHandler();
        this.recordHistoryHandler = new RecordHistoryHandler(this);
        this.metadataWorkspaceHandler = new MetadataWorkspaceHandler(this);
        this.listViewsHandler = new ListViewsHandler(this);
        this.reportMgmtHandler = new ReportMgmtHandler(this);
        this.recordPreviewHandler = new RecordPreviewHandler(this);
        this.offlineDataHandler = new OfflineDataHandler(this);
        this.knownQueryHandler = new CachedSoqlHandler(this);
        this.prosetSecurityHandler = new ProsetSecurityHandler(this);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Replacing the groups drops objectsMap, so later name lookups are rebuilt from the new list
     * and not from stale components.
     */
    public void setComponentGroups(List<ComponentGroup> sObjects) {
        this.componentGroups = sObjects;
        this.objectsMap = null;
    }

    /**
     * A null or empty list triggers initComponentGroups, which reads the object list and may
     * therefore prompt a login. Callers that only want to know whether groups exist without
     * loading them should use isDetailsAvailable.
     */
    public List<ComponentGroup> getComponentGroups() {
        if (componentGroups == null || componentGroups.size() == 0) {
            initComponentGroups();
        }
        return componentGroups;
    }

    /**
     * When no session exists yet, this falls back to relogin. That shows a progress dialog and
     * throws UserCanceledException if the reconnect does not finish.
     */
    public SfdcSession getSfdcSession() {
        if (sfdcSession == null) {
            relogin();
        }
        return sfdcSession;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isBeingConnected() {
        return beingConnected;
    }

    public void setBeingConnected(boolean beingConnected) {
        this.beingConnected = beingConnected;
    }

    /**
     * With both a session and a REST connection, only the inner session is renewed and restConn is
     * told about it, so the APIs built at login stay in use. Otherwise a full login runs.
     * connected becomes true only as the dialog task's last step, so the check after the dialog
     * throws UserCanceledException whenever that task did not complete. Clearing connected first
     * also keeps the inner login call from returning early.
     */
    public void relogin() {
        connected = false;
        Utils.runInProgressDialog("Re-connecting to " + getName() + "...", IProgressMonitor.UNKNOWN, (monitor) -> {
            if (sfdcSession != null && restConn != null) {
                sfdcSession.setNewSession(getNewSession(monitor));
                restConn.sessionRenewed();
            } else {
                login(monitor, false, true);
            }
            connected = true;
        });

        if (!connected) {
            throw new UserCanceledException();
        }
    }

    public void login(IProgressMonitor monitor) {
        login(monitor, false, true);
    }

    /**
     * Double-checked locking: the outer check skips the lock once connected, and the inner check
     * stops a caller that waited on the lock from logging in again after another thread has
     * finished.
     */
    public void login(IProgressMonitor monitor, boolean force, boolean fireEvents) {
        if (isConnected()) {
            return;
        }
        synchronized (loginLock) {
            if (isConnected()) {
                return;
            }
            loginInternal(monitor, force, fireEvents);
        }
    }

    /**
     * Order matters. The license check runs first, the session is created before the APIs that
     * take it, and restConn and soapConn are built only from those APIs. With force false, an
     * instance that is already connected and has a REST connection returns without creating a new
     * session.
     */
    private void loginInternal(IProgressMonitor monitor, boolean force, boolean fireEvents) {
        LicenseLimits.instance.ensureCanLogin();
        if (restConn != null && isConnected() && !force) {
            return;
        }
        this.sfdcSession = getNewSession(monitor);
        this.partnerApi = new SfdcPartnerApi(this, sfdcSession);
        this.apexApi = new SfdcApexApi(this, sfdcSession);
        this.toolingApi = new SfdcToolingApi(this, sfdcSession);
        this.metaApi = new SfdcMetadataApi(this, sfdcSession);
        this.metaHandler = new MetadataHandler(this, metaApi);
        this.partnerRestApi = new SfdcPartnerRestApi(this, sfdcSession);
        this.toolingRestApi = new SfdcToolingRestApi(this, sfdcSession);
        this.restConn = new SfdcRestConnection(this, toolingApi, metaApi, partnerRestApi, toolingRestApi);
        this.soapConn = new SfdcSoapConnection(this, metaApi, partnerApi, toolingApi);
        this.metadataWarnings.clear();
        this.connected = true;
        this.beingConnected = false;
        this.setLastConnectTime(new Date());
        this.objectsMap = null;
        lastUsedConnection = this;

        // A config with no org id has never fetched org info, so it is read synchronously here.
        // Otherwise the stored values stay in use while a background system job refreshes them.
        if (connConfig.getOrgId() == null) {
            getOrgInfo();
        } else {
            runInJob("Getting Org Info", true, m -> getOrgInfo());
        }
        // User details from the new session are copied onto the config and saved, so they can be
        // shown without connecting next time. For example, first name Ann and last name Lee give
        // the display name "Ann Lee".
        connConfig.setUserId(sfdcSession.getUserId());
        connConfig.setUserName(Dtils.join(Dtils.listOf(sfdcSession.getFirstName(), sfdcSession.getLastName()), " "));
        connConfig.setUsername(sfdcSession.getUsername());
        connConfig.setUserEmail(sfdcSession.getEmail());
        connConfig.setUserType(sfdcSession.getUserType());
        connConfig.setInstanceUrl(sfdcSession.getServerUrl());
        ConnectionService.INSTANCE.save();
        // With fireEvents false, listeners are not told about the refresh or the new connection.
        // The metadata cache is still cleared and the project is still opened below.
        if (fireEvents) {
            EventService.instance.publish(Events.Entity_Refreshed, this);
            EventService.instance.publish(Events.Connection_Connected, this);
        }
        MetadataDbService.instance.clearCache();
        ProjectService.instance.openProject(getName());
    }

    private SfdcSession getNewSessionByAccessToken(String accessToken) {
        SfdcSession newSfdcSession = loginHandler.loginOAuth(connConfig.getOrgType(), connConfig.getIdUrl(),
                accessToken, connConfig.getVersion());
        return newSfdcSession;
    }

    /**
     * Finds a session by trying sources in order. OAuth connections try the stored access token,
     * then the refresh token, then an interactive authorization. Password connections log in with
     * the stored password on every call. Each OAuth step that gets a token stores it through
     * ConnectionService before a session is created from it.
     */
    private SfdcSession getNewSession(IProgressMonitor monitor) {
        ConnectionService connService = ConnectionService.INSTANCE;
        if (isOauthAuth()) {
            String accessToken = connService.getAccessToken(connConfig);
            String refreshToken = connService.getRefreshToken(connConfig);
            // Step one needs the id URL, refresh token and access token all present. A blank
            // access token, for example after clearAccessToken, skips straight to the refresh
            // step.
            if (Dtils.isNotBlank(connConfig.getIdUrl()) && Dtils.isNotBlank(refreshToken) && Dtils.isNotBlank(accessToken)) {
                try {
                    return getNewSessionByAccessToken(accessToken);
                } catch (HttpException e) {
                    // Falls through to the refresh step only on a forbidden response, or on a
                    // non-blank message containing Bad_Id. Any other HTTP error, including a
                    // non-forbidden one with a blank message, is rethrown.
                    if (!e.isForbidden() && (!Dtils.isNotBlank(e.getMessage()) || !e.getMessage().contains("Bad_Id"))) {
                        throw e;
                    }
                }
            }
            // Step two exchanges the refresh token for a new access token. The new access token is
            // stored, and the refresh token is replaced only when the response carries one. A null
            // response or a blank token falls through to step three.
            if (Dtils.isNotBlank(connConfig.getIdUrl()) && Dtils.isNotBlank(refreshToken)) {
                RefreshTokenResponse refreshResp = loginHandler.refreshAccessToken(getConnConfig(), refreshToken);
                accessToken = refreshResp != null ? refreshResp.access_token : null;
                if (Dtils.isNotBlank(accessToken)) {
                    connService.setAccessToken(connConfig, accessToken);
                    if (Dtils.isNotBlank(refreshResp.refresh_token)) {
                        connService.setRefreshToken(connConfig, refreshResp.refresh_token);
                    }
                    return getNewSessionByAccessToken(accessToken);
                }
            }
            // Step three is the interactive OAuth authorization. The returned username must match
            // the stored one. Then both tokens, the username and the id URL are stored, and the
            // configs are saved before the session is created.
            OAuthInitResponse oauthInitResp = loginHandler.loginOAuthInit(monitor, true, getName(),
                    connConfig.getUsername(), connConfig.getOrgType(), connConfig.getVersion());
            checkOldAndNewUsernamesAreSame(connConfig, oauthInitResp);
            OAuthStatusResponse oauthStatus = oauthInitResp.getOauthStatus();
            accessToken = oauthStatus.getAccessToken();
            connService.setAccessToken(connConfig, oauthStatus.getAccessToken());
            connService.setRefreshToken(connConfig, oauthStatus.getRefreshToken());
            connConfig.setUsername(oauthInitResp.getLoginResponse().getUsername());
            connConfig.setIdUrl(oauthStatus.getIdUrl());
            connService.updateConnection(connConfig);
            ConnectionService.INSTANCE.save();
            return getNewSessionByAccessToken(accessToken);
        } else {
            String password = connService.getPassword(connConfig);
            SfdcSession newSfdcSession = loginHandler.loginCredentials(connConfig.getName(), connConfig.getUsername(),
                    password, connConfig.getOrgType(), connConfig.getVersion());
            return newSfdcSession;
        }

    }

    private void checkOldAndNewUsernamesAreSame(ConnectionConfig connConfig, OAuthInitResponse initResponse) {
        if (connConfig.getUsername() != null && !initResponse.getLoginResponse().getUsername().equalsIgnoreCase(connConfig.getUsername())) {
            throw new BusinessException("You have re-authorized to a different username [" + initResponse.getLoginResponse().getUsername()
                    + "] than the connection [" + connConfig.getName() + "] was initialized with [" + connConfig.getUsername()
                    + "].\n\nPlease re-authorize with same username or delete this connection and create a new connection if usernames are different.");
        }
    }

    /**
     * getSoapConn is called first, so a disconnected instance prompts a login before anything else
     * happens. Only the OBJECTS type reloads data, forcing a fresh object list when forceRefresh
     * is set. Every component then gets its group link set. For the objects group the index is
     * dropped so the next lookup rebuilds it, and Entity_Refreshed is published for the group.
     */
    public void readGroupDetails(ComponentGroup group, boolean forceRefresh) {
        SfdcSoapConnection forceConnection = getSoapConn();
        if (forceConnection == null) {
            return;
        }
        switch (group.getType()) {
            case OBJECTS:
                getSobjects(forceRefresh);
                break;
        }
        for (Component component : group.getComponents()) {
            component.setGroup(group);
        }
        if (group.isObjectsGroup()) {
            this.objectsMap = null;
        }
        EventService.instance.publish(Events.Entity_Refreshed, group);
        lastUsedConnection = this;
    }

    /**
     * Built on demand from the OBJECTS group. Components with a blank full name are skipped, and
     * each remaining component is cast to ObjectComponent. Keys are lowercased and the map ignores
     * case, matching the lowercasing in getObjectComponent.
     */
    private Map<String, ObjectComponent> getObjectsMap() {
        if (objectsMap == null) {
            ComponentGroup group = getObjectComponentGroup();
            objectsMap = Dtils.newMapIgnoreCase();
            if (group.getComponents() != null) {
                for (Component object : group.getComponents()) {
                    if (Dtils.isBlank(object.getFullName())) {
                        continue;
                    }
                    objectsMap.put(object.getFullName().toLowerCase(), (ObjectComponent) object);
                }
            }
        }
        return objectsMap;
    }

    public void setObjectsMap(Map<String, ObjectComponent> objectsMap) {
        this.objectsMap = objectsMap;
    }

    /**
     * objectApi must not be null, because it is lowercased before lookup. An unknown name yields
     * null.
     */
    public ObjectComponent getObjectComponent(String objectApi) {
        return getObjectsMap().get(objectApi.toLowerCase());
    }

    /**
     * Marks the connection offline before clearing caches. It then deletes every LocalCache entry
     * whose key starts with this connection's id, closes the project named after the connection
     * and publishes Connection_Disconnected. Handlers are kept, so a later login reuses them after
     * their caches have been cleared.
     */
    public void disconnect() {
        connected = false;
        clearInternalCache();
        LocalCache.INSTANCE.deleteByPrefix(getId());
        ProjectService.instance.closeProject(getName());
        EventService.instance.publish(Events.Connection_Disconnected, this);
    }

    /**
     * Hash and equals depend only on connConfig, so two instances wrapping equal configs are
     * treated as the same connection in sets and map keys.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((connConfig == null) ? 0 : connConfig.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Connection other = (Connection) obj;
        if (connConfig == null) {
            if (other.connConfig != null) return false;
        } else if (!connConfig.equals(other.connConfig)) return false;
        return true;
    }

    /**
     * Creates only an OBJECTS group. Its components come from the cached object list sorted by
     * label, and wireUpHierarchy then links each group back to this connection.
     */
    private void initComponentGroups() {
        this.componentGroups = new ArrayList<ComponentGroup>();
        ComponentGroup objectsGroup = new ComponentGroup(ComponentType.OBJECTS);
        initSobjectSummaries(objectsGroup, false);
        componentGroups.add(objectsGroup);
        wireUpHierarchy();
    }

    /**
     * Builds one ObjectComponent per summary and sorts them by label ignoring case. With notify
     * true it also publishes SobjectList_Refreshed. A null object list returns early and leaves
     * the group's components unchanged.
     */
    private void initSobjectSummaries(ComponentGroup group, boolean notify) {
        SobjectsList sobjects = getSobjects(false);
        if (sobjects == null) {
            return;
        }
        List<ObjectComponent> components = new ArrayList<ObjectComponent>();
        sobjects.getSobjects().forEach(sobjectSummary -> {
            ObjectComponent obj = new ObjectComponent(group, sobjectSummary.getName());
            obj.setSobjectSummary(sobjectSummary);
            components.add(obj);
        });

        components.sort((o1, o2) -> {
            return Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel());
        });
        group.setComponents(components);
        if (notify) {
            EventService.instance.publish(Events.SobjectList_Refreshed, sobjects);
        }
    }

    /**
     * getComponentGroups may load groups first, so calling this on a fresh instance fetches the
     * object list before linking.
     */
    public void wireUpHierarchy() {
        if (getComponentGroups() != null) {
            for (ComponentGroup group : getComponentGroups()) {
                group.wireUpHierarchy(this);
            }
        }
    }

    /**
     * Reverse of wireUpHierarchy: clears each group's connection and each component's group link.
     */
    public void unwireUpHierarchy() {
        if (getComponentGroups() != null) {
            for (ComponentGroup group : getComponentGroups()) {
                group.setConnection(null);
                if (group.getComponents() != null) {
                    for (Component component : group.getComponents()) {
                        component.setGroup(null);
                    }
                }
            }
        }
    }

    /**
     * Returns true at once when connected, without running successRunnable. Otherwise it schedules
     * a ConnectionLoginJob carrying both callbacks and returns false, so the caller continues its
     * work from those callbacks.
     */
    public boolean checkConnectionAndConnect(Runnable successRunnable, Runnable failureRunnable) {
        if (isConnected()) {
            return true;
        }
        Utils.scheduleJob(new ConnectionLoginJob(this, successRunnable, failureRunnable));
        return false;
    }

    @Override
    public boolean isDetailsAvailable() {
        if (componentGroups != null) {
            return true;
        }
        return false;
    }

    /**
     * Opens the object's new-record page built from its key prefix; a prefix P gives the path
     * /P/e.
     */
    public void newRecordInSalesforce(String sobject) {
        openSalesforcePath("/" + getSobjectSummary(sobject).getKeyPrefix() + "/e");
    }

    public void viewObjectHomeInSalesforce(String sobject) {
        openSalesforcePath("/p/setup/custent/CustomObjectsPage");
    }

    public void viewRecordsInSalesforce(List<String> ids) {
        ids.forEach(this::openSalesforceId);
    }

    public void editRecordsInSalesforce(List<String> ids) {
        ids.forEach(this::openSalesforceIdEdit);
    }

    public void openSalesforceId(String id) {
        openSalesforcePath("/" + id);
    }

    public void openSalesforceIdEdit(String id) {
        openSalesforcePath("/" + id + "/e");
    }

    public String getSalesforceUrl(Map<String, String> parms) {
        return getSalesforceUrlInternal(parms);
    }

    /**
     * Each navigation helper ends here. The path is url-encoded into the retURL parameter of a URL
     * built by the REST connection, so the browser lands on that page after the redirect. For
     * example, openSalesforceIdEdit("X") passes "/X/e". getSalesforceUrlInternal calls
     * ensureConnected first, so this can prompt a login.
     */
    public void openSalesforcePath(String redirectPath) {
        lastUsedConnection = this;
        Utils.openUrl(getSalesforceUrlInternal(Dtils.mapOf("retURL", Dtils.urlEncode(redirectPath))));
    }

    public String getSalesforcePath(String redirectPath) {
        lastUsedConnection = this;
        return (getSalesforceUrlInternal(Dtils.mapOf("retURL", Dtils.urlEncode(redirectPath))));
    }

    public ComponentGroup getObjectComponentGroup() {
        return getGroup(ComponentType.OBJECTS);
    }

    /**
     * Linear search over the groups, returning the first group of the given type or null.
     * getComponentGroups may load the groups first.
     */
    public ComponentGroup getGroup(ComponentType type) {
        for (ComponentGroup group : getComponentGroups()) {
            if (group.getType() == type) {
                return group;
            }
        }
        return null;
    }

    public void readComponentDetails(Component component) {
        readComponentDetails(component, false);
    }

    /**
     * Object components get fresh object details through the REST connection; any other component
     * is read through the SOAP connection. On an invalid session it logs in again and reads the
     * details through the SOAP connection.
     */
    public void readComponentDetails(Component component, boolean forceRefresh) {
        lastUsedConnection = this;
        try {
            if (component instanceof ObjectComponent) {
                ((ObjectComponent) component).setSobjectDetails(getSobject(component.getFullName(), forceRefresh));
            } else {
                getSoapConn().readComponentDetails(component);
            }
        } catch (InvalidSessionException e) {
            relogin();
            getSoapConn().readComponentDetails(component);
        }
        boolean isObject = (component instanceof ObjectComponent);
    }

    @Override
    public String toString() {
        return connConfig.toString();
    }

    public String getInstanceId() {
        return sfdcSession.getInstanceId();
    }

    /**
     * A null type is worked out from the id by running anonymous Apex in getSObjectType, which
     * costs an extra call. The retry after relogin reuses the type already found.
     */
    public SfdcRecordSet getRecord(String type, String id) {
        lastUsedConnection = this;
        if (type == null) {
            type = getSObjectType(id);
        }
        try {
            return getRestConn().getRecord(type, id);
        } catch (InvalidSessionException e) {
            relogin();
            return getRecord(type, id);
        }
    }

    /**
     * A forced refresh also drops keyPrefixMap, since the key prefixes are read from this list.
     */
    public SobjectsList getSobjects(boolean forceRefresh) {
        return callWithRelogin(() -> {
            SobjectsList sobjectsList = getRestConn().getSobjectsList(forceRefresh);
            if (forceRefresh) {
                keyPrefixMap = null;
            }
            return sobjectsList;
        });

    }

    public SobjectDetails getSobjectInProgress(String sobject) {
        return getSobjectInProgress(sobject, false);
    }

    /**
     * Details already cached return without a dialog unless force is set. The fetch runs inside a
     * lambda, so a one-element list carries its result out. The whole body runs inside
     * callWithRelogin for one retry on an expired session.
     */
    public SobjectDetails getSobjectInProgress(String sobject, boolean force) {
        return callWithRelogin(() -> {
            if (!force && isSobjectDetailsAvailable(sobject)) {
                return getSobject(sobject);
            }
            List<SobjectDetails> container = new ArrayList<>();
            Utils.runInProgressDialog("Reading " + sobject + " Details...", IProgressMonitor.UNKNOWN, monitor -> {
                container.add(getSobject(sobject, force));
            });
            return container.get(0);
        });
    }

    public List<SobjectDetails> getSobjectsInProgress(List<String> sobjects) {
        return getSobjectsInProgress(sobjects, false);
    }

    /**
     * First pass: collects the objects that need fetching (all of them when force is set) and
     * loads them in one progress dialog with one unit of work per object. Cancelling throws
     * UserCanceledException.
     */
    public List<SobjectDetails> getSobjectsInProgress(List<String> sobjects, boolean force) {
        List<String> objsNeedsDetails = sobjects.stream().map(sobj -> {
            if (force || !isSobjectDetailsAvailable(sobj)) {
                return sobj;
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        if (!objsNeedsDetails.isEmpty()) {
            Utils.runInProgressDialog("Retrieving Object Details...", objsNeedsDetails.size(), (monitor) -> objsNeedsDetails.forEach(obj -> {
                if (monitor.isCanceled()) {
                    throw new UserCanceledException();
                }
                monitor.subTask("Getting details of " + obj);
                try {
                    this.getSobject(obj, force);
                } catch (Exception e) {
                    // An error whose message contains "not found" is skipped so one missing object
                    // does not stop the rest. Other errors abort the dialog.
                    if (!e.getMessage().contains("not found")) {
                        throw e;
                    }
                }
                monitor.worked(1);
            }));
        }
        // Second pass reads the now-cached details in input order and drops objects reported as
        // not found, so the result can be shorter than the input.
        List<SobjectDetails> details = sobjects.stream().map(obj -> {
            try {
                return this.getSobject(obj);
            } catch (Exception e) {
                if (e.getMessage().contains("not found")) {
                    return null;
                } else {
                    throw e;
                }
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
        return details;
    }

    public SobjectDetails getSobject(String sobject, IProgressMonitor monitor) {
        return getSobject(sobject);
    }

    public SobjectDetails getSobject(String sobject, boolean force, IProgressMonitor monitor) {
        return getSobject(sobject, force);
    }

    private SobjectDetails getSobject(String sobject) {
        return getSobject(sobject, false, false);
    }

    private SobjectDetails getSobject(String sobject, boolean forceRefresh) {
        return getSobject(sobject, forceRefresh, false);
    }

    /**
     * The name is trimmed and lowercased, so " Account " and "account" share one cache entry. A
     * forced refresh first deletes every LocalCache entry whose key starts with this connection's
     * id, a dash and that name. On an invalid session it logs in again and retries with the same
     * flags.
     */
    public SobjectDetails getSobject(String sobject, boolean forceRefresh, boolean enrichMetadataSync) {
        lastUsedConnection = this;
        sobject = sobject.trim().toLowerCase();
        try {
            if (forceRefresh) {
                clearCache(sobject);
            }
            return getRestConn().getSobject(sobject, forceRefresh, enrichMetadataSync);
        } catch (InvalidSessionException e) {
            relogin();
            return getSobject(sobject, forceRefresh, enrichMetadataSync);
        }
    }

    public SobjectSummary getSobjectSummary(String sobject) {
        lastUsedConnection = this;
        try {
            return getRestConn().getSobjectSummary(sobject);
        } catch (InvalidSessionException e) {
            relogin();
            return getSobjectSummary(sobject);
        }
    }

    /**
     * When offline, the summary comes from the offline data handler; when connected, the live REST
     * path is used.
     */
    public SobjectSummary getSobjectSummaryOffline(String sobject, IProgressMonitor monitor) {
        if (isConnected()) {
            return getSobjectSummary(sobject);
        } else {
            return offlineDataHandler.getSobjectSummary(sobject);
        }
    }

    public Connection setSobjectSummary(SobjectSummary sobject) {
        lastUsedConnection = this;
        return this;
    }

    public Map<String, RecordGroup> searchRecords(String sosl, QueryResponseCallback callback, IProgressMonitor monitor) {
        lastUsedConnection = this;
        throw new UnsupportedOperationException("Recotred method");
    }

    /**
     * On an invalid session it logs in again and retries through the same REST path.
     */
    public SoslQueryState searchRecords(SoslQueryState queryState, IProgressMonitor monitor) {
        lastUsedConnection = this;
        try {
            return getRestConn().executeSosl(queryState, monitor);
        } catch (InvalidSessionException e) {
            relogin();
            return searchRecords(queryState, monitor);
        }
    }

    /**
     * Finds an object name for an id by running anonymous Apex that prints the id's SObject type
     * between fixed markers, then reading the debug log. For example, a log line "DEBUG|Object
     * Name for given id is{Account}" yields "Account". If the markers are not found,
     * StringUtils.substringBetween returns null.
     */
    public String getSObjectType(String id) {
        lastUsedConnection = this;
        String prefix = "Object Name for given id is{";
        String suffix = "}";
        ExecuteApexResponse response = executeApexInternal(
                "Id idValue = '" + id + "'; System.debug('" + prefix + "' + idValue.getSObjectType() + '" + suffix
                        + "'); ");
        return StringUtils.substringBetween(response.getLogText(), "DEBUG|" + prefix, suffix);
    }

    public static Connection getLastUsedConnection() {
        return lastUsedConnection;
    }

    /**
     * Plans are numbered from 1 in list order, so three plans get 1, 2 and 3.
     */
    public SoqlExplain explainSoql(String soql) {
        try {
            SoqlExplain explainSoql = getRestConn().explainSoql(soql, new NullProgressMonitor());
            for (int i = 0; i < explainSoql.getPlans().size(); i++) {
                explainSoql.getPlans().get(i).setPlanNumber(i + 1);
            }
            return explainSoql;
        } catch (InvalidSessionException e) {
            relogin();
            return explainSoql(soql);
        }
    }

    /**
     * Returns the cached value or fetches it. A failed fetch returns an empty OrgInfo and leaves
     * the cache empty, so a later call fetches again.
     */
    public OrgInfo getOrgInfo() {
        if (orgInfo != null) {
            return orgInfo;
        } else {
            return getOrgInfoInternal();
        }
    }

    /**
     * Never waits. On a cache miss it starts a background fetch and returns an empty OrgInfo at
     * once; callers see real values only on a later call.
     */
    public OrgInfo getOrgInfoNoBlock() {
        if (orgInfo != null) {
            return orgInfo;
        } else {
            runInJob("Fetching Org Info", monitor -> {
                getOrgInfoInternal();
            });
            return new OrgInfo();
        }
    }

    /**
     * Reads the single Organization row through the partner REST API and copies its fields into a
     * new OrgInfo and onto the connection config (org id, name, type, namespace, timezone), then
     * saves the configs. Once the org id is stored, getOrgNamespace and getOrgType read the config
     * and stop querying.
     */
    public OrgInfo getOrgInfoInternal() {
        if (orgInfo == null) {
            try {
                String soql = "select id, name, DefaultLocaleSidKey, InstanceName, LanguageLocaleKey, NamespacePrefix, IsReadOnly, IsSandbox, OrganizationType, TimeZoneSidKey from Organization limit 1";
                SoqlResponse query = getRestConn().getPartnerRestApi().query(soql, false, false, null);
                com.raldefen.common.core.model.Record record = new com.raldefen.common.core.model.Record()
                        .setValues(query.getRecords().get(0));

                orgInfo = new OrgInfo();
                orgInfo.setDefaultLocaleId(record.getString("DefaultLocaleSidKey"));
                orgInfo.setId(record.getString("Id"));
                orgInfo.setInstance(record.getString("InstanceName"));
                orgInfo.setLanguageLocaleId(record.getString("LanguageLocaleKey"));
                orgInfo.setName(record.getString("Name"));
                orgInfo.setNamespace(record.getString("NamespacePrefix"));
                orgInfo.setReadonly(record.getBoolean("IsReadOnly"));
                orgInfo.setSandbox(record.getBoolean("IsSandbox"));
                orgInfo.setOrgType(record.getString("OrganizationType"));
                orgInfo.setTimezoneId(record.getString("TimeZoneSidKey"));
                connConfig.setOrgId(orgInfo.getId());
                connConfig.setOrgName(orgInfo.getName());
                connConfig.setOrgTypeString(orgInfo.getOrgType());
                connConfig.setNamespace(orgInfo.getNamespace());
                connConfig.setTimezone(orgInfo.getTimezoneId());
                ConnectionService.INSTANCE.save();
            } catch (Exception e) {
                // Not cached, so a later call fetches the org info again.
                logger.warn("Error fetching org info", e);
                orgInfo = null;
                return new OrgInfo();
            }
        }
        return orgInfo;
    }

    /**
     * Same fields as getOrgInfoInternal, but read through executeSoql. On failure it caches an
     * empty OrgInfo, so later calls on this instance return that empty object.
     */
    public OrgInfo getOrgInfoInternal2() {
        if (orgInfo == null) {
            try {
                SoqlQueryState state = executeSoql(
                        "select id, name, DefaultLocaleSidKey, InstanceName, LanguageLocaleKey, NamespacePrefix, IsReadOnly, IsSandbox, OrganizationType, TimeZoneSidKey from Organization limit 1",
                        new NullProgressMonitor());
                SfdcRecord record = state.getRecord(0);

                orgInfo = new OrgInfo();
                orgInfo.setDefaultLocaleId(record.getString("DefaultLocaleSidKey"));
                orgInfo.setId(record.getString("Id"));
                orgInfo.setInstance(record.getString("InstanceName"));
                orgInfo.setLanguageLocaleId(record.getString("LanguageLocaleKey"));
                orgInfo.setName(record.getString("Name"));
                orgInfo.setNamespace(record.getString("NamespacePrefix"));
                orgInfo.setReadonly(record.getBoolean("IsReadOnly"));
                orgInfo.setSandbox(record.getBoolean("IsSandbox"));
                orgInfo.setOrgType(record.getString("OrganizationType"));
                orgInfo.setTimezoneId(record.getString("TimeZoneSidKey"));
                connConfig.setOrgId(orgInfo.getId());
                connConfig.setOrgName(orgInfo.getName());
                connConfig.setOrgTypeString(orgInfo.getOrgType());
                connConfig.setNamespace(orgInfo.getNamespace());
                connConfig.setTimezone(orgInfo.getTimezoneId());
                ConnectionService.INSTANCE.save();
            } catch (Exception e) {
                // Ignored
                orgInfo = new OrgInfo();
            }
        }
        return orgInfo;
    }

    /**
     * Splits one query into several by time windows on a chosen datetime field, runs the pieces in
     * parallel and merges their rows. Dtils.splitDateTime turns the from and to times and the
     * window length in days into consecutive ranges.
     */
    public SoqlQueryState executeSoqlWithSplitRanges(String soql, ScriptExecutionOptions options, IProgressMonitor monitor) {
        List<Pair<ZonedDateTime, ZonedDateTime>> ranges = Dtils.splitDateTime(options.getSplitRangeFromTime(), options.getSplitRangeToTime(),
                options.getSplitRangeDays());
        List<String> subSoqls = ranges.stream().map(range -> {
            // Each range re-parses the original SOQL, so every sub-statement has its own syntax
            // tree and adding a predicate to one does not change another.
            SoqlStatement stmt = (SoqlStatement) SfSqlUtils.parseToSingleStatement(soql, "query");
            SoqlWhereClause where = stmt.getWhereClause();
            if (where == null) {
                where = SfsqlFactory.eINSTANCE.createSoqlWhereClause();
                stmt.setWhereClause(where);
            }
            SoqlSobjectField field = SfsqlFactory.eINSTANCE.createSoqlSobjectField();
            field.setName(options.getSplitRangeField());

            DatetimeValue fromTime = SfsqlFactory.eINSTANCE.createDatetimeValue();
            fromTime.setValue(TypeUtils.toString(range.getLeft()));

            SoqlPredicateEntry fromEntry = SfsqlFactory.eINSTANCE.createSoqlPredicateEntry();
            fromEntry.setSource(field);
            // Ranges are closed at the start (>=) and open at the end (<), so a record stamped
            // exactly on a boundary falls into only one window.
            fromEntry.setOperator(Operator.GREATER_THAN_EQUALS_TO);
            fromEntry.setValue(fromTime);

            SoqlPredicateEntry toEntry = SfsqlFactory.eINSTANCE.createSoqlPredicateEntry();
            field = SfsqlFactory.eINSTANCE.createSoqlSobjectField();
            field.setName(options.getSplitRangeField());

            DatetimeValue toTime = SfsqlFactory.eINSTANCE.createDatetimeValue();
            toTime.setValue(TypeUtils.toString(range.getRight()));

            toEntry.setSource(field);
            toEntry.setOperator(Operator.LESS_THAN);
            toEntry.setValue(toTime);

            And and = SfsqlFactory.eINSTANCE.createAnd();
            and.setLeft(fromEntry);
            and.setRight(toEntry);

            // An existing WHERE expression is wrapped. For example, with field CreatedDate, "where
            // Status = 'x'" becomes Status = 'x' AND (CreatedDate >= from AND CreatedDate < to).
            // With no WHERE clause, the range predicate becomes the whole clause.
            EList<SoqlPredicateExpression> expressions = where.getExpressions();
            if (expressions.isEmpty()) {
                expressions.add(and);
            } else {
                And mainAnd = SfsqlFactory.eINSTANCE.createAnd();
                mainAnd.setLeft(expressions.get(0));
                mainAnd.setRight(and);
                expressions.clear();
                expressions.add(mainAnd);
            }
            return SfSqlUtils.serialize(stmt);
        }).collect(Collectors.toList());
        List<SfdcRecord> records = new ArrayList<>();
        // Sub-queries run on options.getThreads() threads. Each one fetches all its rows, and the
        // shared list is appended under its own lock.
        ParallelExecutor executor = new ParallelExecutor("Execute Soql Split Ranges", options.getThreads());
        AtomicReference<SoqlQueryState> state = new AtomicReference<SoqlQueryState>(new SoqlQueryState(this, soql));
        subSoqls.forEach(subSoql -> {
            executor.submit(() -> {
                // A cancelled monitor skips sub-queries that have not started yet; sub-queries
                // already running go on until executeSoqlAllRows sees the cancel between batches.
                if (monitor.isCanceled()) {
                    return;
                }
                SoqlQueryState subState = executeSoqlAllRows(subSoql, monitor);
                synchronized (records) {
                    records.addAll(subState.getRecords());
                    // state ends up holding whichever sub-query finished last. After await, its
                    // records are replaced by the combined list and it is marked done. Row order
                    // follows completion order, not range order. With no ranges, the initial state
                    // is returned with an empty list.
                    state.set(subState);
                }
            });
        });
        executor.await();
        state.get().setDone(true).setRecords(records);
        return state.get();
    }

    public SoqlQueryState executeSoql(String soql, IProgressMonitor monitor) {
        return executeSoql(new SoqlQueryState(this, soql), monitor);
    }

    public SoqlQueryState executeSoql(SoqlQueryState queryState, IProgressMonitor monitor) {
        try {
            return getRestConn().executeSoql(queryState, monitor);
        } catch (InvalidSessionException e) {
            relogin();
            return executeSoql(queryState, monitor);
        }
    }

    public SoqlQueryState executeSoqlAllRows(String soql, IProgressMonitor monitor) {
        return executeSoqlAllRows(new SoqlQueryState(this, soql), monitor);
    }

    /**
     * Runs the first request, then keeps asking for all remaining rows on one thread until the
     * state is done. Cancelling stops the loop and returns the rows fetched so far, logging how
     * many there are.
     */
    public SoqlQueryState executeSoqlAllRows(SoqlQueryState queryState, IProgressMonitor monitor) {
        SoqlQueryState newState = executeSoql(queryState, monitor);
        while (!newState.isDone()) {
            if (monitor.isCanceled()) {
                logger.warn("Executing and fetching all rows is cancelled for soql [{}] so returning {} records that have been fetched so far",
                        queryState.getSoql(), newState.getRecords().size());
                break;
            }
            newState = executeSoqlNextBatch(newState, Integer.MAX_VALUE, 1, monitor);
        }
        return newState;
    }

    /**
     * On an invalid session it logs in again and retries the same batch request.
     */
    public SoqlQueryState executeSoqlNextBatch(SoqlQueryState queryState, int rowsToFetch, int threads, IProgressMonitor monitor) {
        try {
            logger.debug("Fetching next batch of records. So far retrieved {} of {}", queryState.getFetchedSize(), queryState.getTotalSize());
            return getRestConn().executeSoqlNextBatch(queryState, rowsToFetch, threads, monitor);
        } catch (InvalidSessionException e) {
            relogin();
            return executeSoqlNextBatch(queryState, rowsToFetch, threads, monitor);
        }
    }

    public SoslQueryState executeSosl(String sosl, IProgressMonitor monitor) {
        return executeSosl(new SoslQueryState(this, sosl), monitor);
    }

    public SoslQueryState executeSosl(SoslQueryState queryState, IProgressMonitor monitor) {
        try {
            return getRestConn().executeSosl(queryState, monitor);
        } catch (InvalidSessionException e) {
            relogin();
            return executeSosl(queryState, monitor);
        }
    }

    public ConnectionConfig getConnConfig() {
        return connConfig;
    }

    public boolean isLatest() {
        return "latest".equalsIgnoreCase(getConnConfig().getVersion());
    }

    /**
     * The first call picks a random palette color and stores it as hex on the config, so later
     * calls return the same color.
     */
    public Color getSwtColor() {
        if (connConfig.getColor() == null) {
            connConfig.setColor(Utils.rgb2Hex(getRandomColor()));
        }
        return UIResources.getColor(connConfig.getColor());
    }

    public static RGB getRandomColor() {
        return Utils.hex2Rgb(COLORS.get(random.nextInt(COLORS.size())));
    }

    public boolean isOauthAuth() {
        return connConfig.isOAuth();
    }

    @Override
    public String getId() {
        return connConfig.getId();
    }

    @Override
    public String getName() {
        return connConfig.getName();
    }

    public void setLastConnectTime(Date date) {
        connConfig.setLastConnectTime(date);
    }

    public String getUsername() {
        return connConfig.getUsername();
    }

    /**
     * Runs "select count() from" the object and returns totalSize. For example, totalSize 42 for
     * Case gives 42. Failures propagate to the caller; getAccurateRecordCounts catches them per
     * object.
     */
    public long getObjectRecordsCount(String sobject, IProgressMonitor progressMonitor) {
        SoqlQueryState state = new SoqlQueryState(this, "select count() from " + sobject);
        executeSoql(state, progressMonitor);
        return state.getTotalSize();
    }

    /**
     * Returns -1 when no summary exists; showCachedRecordCount treats any negative value as not
     * yet retrieved.
     */
    public long getCachedRecordCount(String sobject) {
        SobjectSummary sum = getSobjectSummary(sobject);
        if (sum == null) {
            return -1;
        }
        return sum.getRecordCount();
    }

    /**
     * Only totalSize is read from the response, so the state's batch size is set to 1 before the
     * query runs.
     */
    public long getRecordsCountFromSoql(String soql, boolean includeDeleted, IProgressMonitor monitor) {
        SoqlQueryState state = new SoqlQueryState(this, soql);
        state.setIncludeDeleted(includeDeleted);
        state.setBatchSize(1);
        executeSoql(state, monitor);
        return state.getTotalSize();
    }

    public boolean isSobjectDetailsAvailable(String sobject) {
        return getRestConn().isSobjectDetailsAvailable(sobject);
    }

    public boolean isSobjectDetailsAvailableOffline(String sobject) {
        return offlineDataHandler.isSobjectDetailsAvailable(sobject);
    }

    /**
     * Keys are namespaced as id-key. For example, connection id c1 and key sobj give c1-sobj, so
     * connections share LocalCache without clashing. disconnect and clearCache delete by that
     * prefix.
     */
    public <T> T getCache(String key, Class<T> cls) {
        return LocalCache.INSTANCE.get(getId() + "-" + key, cls);
    }

    public Connection setCache(String key, Object value, int ttlSecs) {
        LocalCache.INSTANCE.put(getId() + "-" + key, value, ttlSecs);
        return this;
    }

    public Connection clearCache(String prefix) {
        LocalCache.INSTANCE.deleteByPrefix(getId() + "-" + prefix);
        return this;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * True when flagged removed, or when there is no REST connection. That covers an instance that
     * has never logged in and one after disconnect.
     */
    public boolean isRemoved() {
        if (this.removed || restConn == null) {
            return true;
        }
        return false;
    }

    /**
     * Custom metadata objects are written through the SOAP connection's custom-metadata methods
     * and other objects as ordinary records. deleteRecords and insertRecords use the same split.
     */
    public void updateRecords(SfdcRecordSet records, IProgressMonitor monitor) {
        if (records.getSobject().isCustomMetadataObject()) {
            getSoapConn().updateCustomMetadataRecords(records, true, monitor);
        } else {
            getSoapConn().updateRecords(records, monitor);
        }
    }

    public void deleteRecords(SfdcRecordSet records, IProgressMonitor monitor) {
        if (records.getSobject().isCustomMetadataObject()) {
            getSoapConn().deleteCustomMetadataRecords(records, monitor);
        } else {
            getSoapConn().deleteRecords(records, monitor);
        }
    }

    public void insertRecords(SfdcRecordSet records, IProgressMonitor monitor) {
        if (records.getSobject().isCustomMetadataObject()) {
            getSoapConn().insertCustomMetadataRecords(records, monitor);
        } else {
            getSoapConn().insertRecords(records, monitor);
        }
    }

    private String getSalesforceUrlInternal(Map<String, String> parms) {
        ensureConnected();
        return restConn.getSalesforceUrlInternal(parms);
    }

    /**
     * Counts records one object at a time with count queries. A null or empty sobjs list means
     * every object in the cached list; names are compared lowercased. Objects that are not
     * queryable or are in SKIP_REFRESH_RECORD_COUNTS are skipped. A failure for one object is
     * recorded as an error message instead of stopping the loop, and cancelling skips the
     * remaining objects.
     */
    private SobjectRecordCounts getAccurateRecordCounts(List<String> sobjs, IProgressMonitor monitor) {
        SobjectRecordCounts recordCounts = new SobjectRecordCounts();
        List<SobjectSummary> sobjects = getSobjects(false).getSobjects();
        List<String> processedSobjs = Utils.initList(sobjs).stream().map(sobj -> sobj.toLowerCase())
                .collect(Collectors.toList());
        sobjects.forEach(sobj -> {
            if (monitor.isCanceled()) {
                return;
            }
            if (!processedSobjs.isEmpty() && !processedSobjs.contains(sobj.getName().toLowerCase())) {
                return;
            }
            if (monitor.isCanceled()) {
                return;
            }
            if (!sobj.isQueryable()) {
                return;
            }
            if (SKIP_REFRESH_RECORD_COUNTS.contains(sobj.getName().toLowerCase())) {
                return;
            }
            monitor.subTask("Processing " + sobj.getName());
            try {
                recordCounts
                        .addCount(new SobjectRecordCount().setName(sobj.getName()).setCount(getObjectRecordsCount(sobj.getName(), monitor)));
            } catch (Exception e) {
                // Business errors keep only their message; other exceptions use toString so the
                // exception class shows in the error dialog.
                String msg = (e instanceof BusinessException) ? e.getMessage() : e.toString();
                recordCounts.addError("Error fetching record count for " + sobj.getName() + " [" + msg + "]");
            }
            monitor.worked(1);
        });
        return recordCounts;
    }

    public SobjectRecordCounts getRecordCountsApproximate(IProgressMonitor monitor) {
        return getRecordCounts(null, false, monitor);
    }

    /**
     * With accurate true, one count query runs per object. With false, the REST connection's
     * estimates are returned and sobjs is ignored.
     */
    public SobjectRecordCounts getRecordCounts(List<String> sobjs, boolean accurate, IProgressMonitor monitor) {
        if (accurate) {
            return getAccurateRecordCounts(sobjs, monitor);
        } else {
            return getRestConn().getSobjectRecordCounts();
        }
    }

    /**
     * sobjs must not be null, since its size sets the dialog's total work.
     */
    public void refreshRecordCountsInProgress(List<String> sobjs, boolean accurate) {
        Utils.runInProgressDialog("Refreshing Record Counts (" + (accurate ? "accurate" : "estimate") + ")", sobjs.size(),
                monitor -> refreshRecordCounts(sobjs, accurate, monitor));
    }

    public void refreshRecordCounts(boolean accurate, IProgressMonitor monitor) {
        refreshRecordCounts(null, accurate, monitor);
    }

    /**
     * Fetches counts, writes them onto the matching summaries with a refresh timestamp, stores the
     * updated list back in the REST connection, rebuilds the objects group and publishes the
     * refresh. Summaries with no count in the result keep their old values. Errors gathered along
     * the way are shown together at the end.
     */
    public void refreshRecordCounts(List<String> sobjs, boolean accurate, IProgressMonitor monitor) {
        SobjectRecordCounts recordCounts = getRecordCounts(sobjs, accurate, monitor);
        // Collectors.toMap throws IllegalStateException if two counts share a lowercased name.
        Map<String, Long> map = recordCounts.getsObjects().stream()
                .collect(Collectors.toMap(count -> count.getName().toLowerCase(), count -> count.getCount()));
        SobjectsList sobjects = getSobjects(false);
        sobjects.getSobjects().forEach(sobj -> {
            if (monitor.isCanceled()) {
                return;
            }
            Long count = map.get(sobj.getName().toLowerCase());
            if (count != null) {
                sobj.setRecordCount(count);
                sobj.setRecordCountRefreshedTime(ZonedDateTime.now());
            }
        });
        getRestConn().setSobjectsList(sobjects);
        initSobjectSummaries(getObjectComponentGroup(), true);
        EventService.instance.publish(Events.SobjectList_Refreshed, sobjects);
        if (!recordCounts.getErrors().isEmpty()) {
            Utils.showError("Refresh Record Count Errors",
                    recordCounts.getErrors().stream().collect(Collectors.joining("\n\n")));
        }

    }

    /**
     * Sorts a copy of the names so the dialog lists objects alphabetically, one line per object,
     * using its UI label, or the raw name when there is no summary.
     */
    public void showCachedRecordCount(List<String> sobjNames) {
        List<String> rcStatus = new ArrayList<String>();
        List<String> newSobjNames = Dtils.listOf(sobjNames);
        Collections.sort(newSobjNames);
        for (String sobjName : newSobjNames) {
            long recordCount = getCachedRecordCount(sobjName);
            String msg = null;
            if (recordCount < 0) {
                msg = "Record count is not retrieved yet!";
            } else {
                msg = Utils.formatNumber(recordCount) + " records";
            }

            SobjectSummary summary = getSobjectSummary(sobjName);
            rcStatus.add((summary != null ? summary.getUILabel() : sobjName) + ": " + msg);
        }
        Utils.showInfo("Record Count of Objects", Dtils.join(rcStatus, "\n\n"));
    }

    public ListViews getListViews(String sobject, boolean force, IProgressMonitor monitor) {
        return callWithRelogin(() -> getRestConn().getListViews(sobject, force, monitor));
    }

    /**
     * A cached result returns without a progress dialog; otherwise the fetch runs in a dialog with
     * its own monitor. Both paths retry once after relogin.
     */
    public ListViews getListViewsInProgress(String sobject, boolean force) {
        if (getRestConn().isListViewsCached(sobject)) {
            return callWithRelogin(() -> getRestConn().getListViews(sobject, force, new NullProgressMonitor()));
        } else {
            return Utils.callInProgressDialog("Fetching List Views...", IProgressMonitor.UNKNOWN,
                    (monitor) -> callWithRelogin(() -> getRestConn().getListViews(sobject, force, monitor)));
        }
    }

    public String getListViewSoql(String sobject, String listViewId) {
        try {
            return getRestConn().getListViewSoql(sobject, listViewId);
        } catch (InvalidSessionException e) {
            relogin();
            return getListViewSoql(sobject, listViewId);
        }
    }

    public OrgLimits getOrgLimits(IProgressMonitor monitor) {
        return callWithRelogin(() -> getRestConn().getOrgLimits(monitor));
    }

    public SfdcRestClient getRestClientWithoutBase() {
        return restConn.getRestClientWithoutBase();
    }

    @Override
    public Connection getConnection() {
        return this;
    }

    /**
     * ensureConnected may prompt a login and throws UserCanceledException if it does not finish.
     * The InvalidSessionException below is what callWithRelogin and the other retry wrappers
     * catch.
     */
    SfdcRestConnection getRestConn() {
        ensureConnected();
        if (isConnected() && restConn != null) {
            return restConn;
        }
        throw new InvalidSessionException("Connection not established");
    }

    public SfdcSoapConnection getSoapConn() {
        ensureConnected();
        if (isConnected() && soapConn != null) {
            return soapConn;
        }
        throw new InvalidSessionException("Connection not established");
    }

    @Override
    public int compareTo(Connection o) {
        return Dtils.compareStringsIgnoreCase(this.getName(), o.getName());
    }

    public void renameListview(String object, String oldName, String newName, String label) {
        soapConn.renameListview(object, oldName, newName, label);
    }

    /**
     * Checks only the connection's readonly flag. isReadOnly also requires a paid license, so the
     * two can give different answers for the same connection.
     */
    public void ensureNotReadOnly() {
        if (getConnConfig().isReadonly()) {
            throw new BusinessException("Salesforce connection [" + this.getName()
                    + "] is marked as Readonly hence data/metadata cannot be changed.\n\nTo disable Readonly flag, right click on the connection and select 'Disable Readonly' ");
        }
    }

    /**
     * Runs in a background job. It queries attachments of the given parents through the partner
     * API, pages with queryMore until the result is done, and writes each body to a file. At the
     * end it shows how many files were written.
     */
    public void exportAttachments(List<String> parentIds, String saveToDir, String fileNamePattern, boolean overwriteFiles) {
        runInJob("Exporting Attachments", monitor -> {
            String soql = "select Id, ParentId, Name, Body from attachment where parentid in ('"
                    + parentIds.stream().collect(Collectors.joining("', '")) + "')";
            QueryResult result = partnerApi.query(soql);
            monitor.beginTask("Exporting Attachments", result.getSize());
            int exported = 0;
            while (true) {
                for (SObject sobj : result.getRecords()) {
                    if (monitor.isCanceled()) {
                        return;
                    }
                    // Fields are matched by XML local name ignoring case; the Body value is a
                    // base64 string decoded to bytes.
                    Iterator<XmlObject> it = sobj.getChildren();
                    String fileName = null, parentId = null, attachmentId = null;
                    byte[] bytes = null;
                    while (it.hasNext()) {
                        XmlObject field = it.next();
                        String localPart = field.getName().getLocalPart();
                        if (localPart.equalsIgnoreCase("name")) {
                            fileName = String.valueOf(field.getValue());
                        }
                        if (localPart.equalsIgnoreCase("parentid")) {
                            parentId = String.valueOf(field.getValue());
                        }
                        if (localPart.equalsIgnoreCase("id")) {
                            attachmentId = String.valueOf(field.getValue());
                        }
                        if (localPart.equalsIgnoreCase("body")) {
                            Object value = field.getValue();
                            bytes = Base64.decodeBase64((String) value);
                        }
                    }
                    // The target path is saveToDir plus the file name pattern, with file_name,
                    // parent_id and attachment_id filled from the record, then normalized.
                    File finalFile = new File(Dtils.normalizeFilePath(saveToDir + "/"
                            + Dtils.replaceVars(fileNamePattern, Dtils.mapOf("file_name", fileName, "parent_id", parentId, "attachment_id", attachmentId))));
                    // Names come from record values, so a resolved path that lands outside
                    // saveToDir is skipped with a warning. It still counts as worked so the
                    // progress total stays right.
                    if (!isWithinDir(new File(saveToDir), finalFile)) {
                        logger.warn("Skipping attachment [{}] as its file path [{}] is outside of [{}]", attachmentId, finalFile, saveToDir);
                        monitor.worked(1);
                        continue;
                    }
                    String finalDir = finalFile.getParent();
                    // Without overwrite, an existing file name gets a numeric suffix from
                    // ensureFileNameIsUnique.
                    String finalFileName = overwriteFiles ? finalFile.getName() : ensureFileNameIsUnique(finalDir, finalFile.getName());
                    monitor.subTask("Exporting " + finalFileName);
                    exported++;
                    Dtils.writeFile(finalDir + "/" + finalFileName, bytes);
                    monitor.worked(1);
                }
                if (result.isDone()) {
                    break;
                }
                result = partnerApi.queryMore(result.getQueryLocator());
            }
            ActionsManager.instance.showFolderGeneratedDialog(
                    new File(saveToDir),
                    "Attachments Exported",
                    exported + " attachments have been exported and saved to " + saveToDir);
        });
    }

    /**
     * Compares canonical paths so ".." segments and links are resolved first. A separator is added
     * to the base, so base /out accepts /out/a.txt but rejects /outside/a.txt. An IOException
     * counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries the name, then the base name plus 1, 2 and so on before the extension. For example, if
     * report.pdf and report1.pdf exist, it returns report2.pdf.
     */
    private String ensureFileNameIsUnique(String dir, String name) {
        int counter = 0;
        String updatedName = name;
        while (true) {
            File file = new File(dir, updatedName);
            if (!file.exists()) {
                break;
            }
            counter++;
            updatedName = FilenameUtils.getBaseName(name) + counter + "." + FilenameUtils.getExtension(name);
        }
        return updatedName;
    }

    /**
     * Runs in a background job. Each file becomes an Attachment record: new under parentId, or,
     * with overwrite, an update of an existing attachment with the same name. Records are sent in
     * size-limited batches, and errors are collected into one dialog.
     */
    public void importAttachmentsInJob(String parentId, File dir, boolean overwriteFiles) {
        this.runInJob("Import Attachments", monitor -> {
            SobjectDetails sobj = getSobject("Attachment");
            // Only files directly inside dir are taken, because FalseFileFilter stops recursion
            // into subfolders, and names starting with a dot are skipped.
            Collection<File> files = FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, FalseFileFilter.INSTANCE).stream()
                    .filter(file -> !file.getName().startsWith(".")).collect(Collectors.toList());
            monitor.beginTask("Importing " + files.size() + " attachments", files.size());
            Map<String, SfdcRecord> fileToRecordMap = Dtils.newMapIgnoreCase();
            // With overwrite, the parent's existing attachments are indexed by name ignoring case,
            // so a file whose name matches becomes an update of that record.
            if (overwriteFiles) {
                String soql = "select id, name from attachment where parentId = '" + parentId + "'";
                SoqlQueryState queryState = executeSoqlAllRows(new SoqlQueryState(this, soql), monitor);
                for (SfdcRecord rec : queryState.getRecords()) {
                    fileToRecordMap.put(rec.getName(), rec);
                }
            }
            List<SfdcRecord> inserts = new ArrayList<SfdcRecord>();
            List<SfdcRecord> updates = new ArrayList<SfdcRecord>();

            for (File file : files) {
                SfdcRecord rec = new SfdcRecord();
                rec.updateField("Name", file.getName());
                // Body holds a FileContent naming the folder and file, not the bytes.
                // processAttachmentsInBatch reads the file length from disk through it.
                rec.updateField("Body", new FileContent().setFolder(file.getParent()).setName(file.getName()));
                rec.updateField("ContentType", MimeUtils.getMimeType(file));
                if (overwriteFiles && fileToRecordMap.containsKey(file.getName())) {
                    rec.setId(fileToRecordMap.get(file.getName()).getId());
                    updates.add(rec);
                } else {
                    rec.updateField("ParentId", parentId);
                    rec.setNew(true);
                    inserts.add(rec);
                }
            }
            List<String> errors = new ArrayList<String>();

            // Inserts are sent before updates. Errors from oversized files are added while
            // batching, and failed records are added after both passes, so all of them appear in
            // one dialog.
            processAttachmentsInBatch(inserts, errors, (batch) -> {
                insertRecords(new SfdcRecordSet(sobj, batch), monitor);
                monitor.worked(batch.size());
            });
            processAttachmentsInBatch(updates, errors, (batch) -> {
                updateRecords(new SfdcRecordSet(sobj, batch), monitor);
                monitor.worked(batch.size());
            });

            errors.addAll(inserts.stream().filter(rec -> rec.isErrored())
                    .map(rec -> rec.getName() + " " + rec.getErrors())
                    .collect(Collectors.toList()));
            errors.addAll(updates.stream().filter(rec -> rec.isErrored())
                    .map(rec -> rec.getName() + " " + rec.getErrors())
                    .collect(Collectors.toList()));
            if (!errors.isEmpty()) {
                Utils.showError("Error Importing Attachments", errors.stream().collect(Collectors.joining("\n\n")));
            }
        });
    }

    /**
     * Groups records into batches and hands each batch to batchConsumer. A file over 25 MB is
     * reported in errors and left out. A batch is sent before adding a record that would bring its
     * expanded size (length times 1.7) to 35 MB or more, or once it already holds 100 records.
     * Whatever remains is sent at the end.
     */
    private void processAttachmentsInBatch(List<SfdcRecord> records, List<String> errors, Consumer<List<SfdcRecord>> batchConsumer) {
        List<SfdcRecord> batch = new ArrayList<SfdcRecord>();
        long totalSizeSoFar = 0;

        for (SfdcRecord rec : records) {
            FileContent content = (FileContent) rec.getValue("Body");
            long fileSize = new File(content.getFolder(), content.getName()).length();
            long fileSizeExpanded = (long) Math.ceil(fileSize * 1.7);
            if (fileSize > MAX_ATTACHMENT_FILE_SIZE) {
                errors.add(content.getName() + ": Maximum attachment file size is 25mb");
                continue;
            }

            // Example: three 10 MB files each count as 17 MB. After two files the batch stands at
            // 34 MB; 34 + 17 = 51 is at least 35, so the first two go out and the third starts a
            // new batch.
            if (totalSizeSoFar + fileSizeExpanded >= MAX_ATTACHMENT_BATCH_SIZE || batch.size() >= 100) {
                batchConsumer.accept(batch);
                totalSizeSoFar = 0L;
                // The same list object is cleared and refilled, so a consumer must not keep a
                // reference to the list it was given.
                batch.clear();
            }

            batch.add(rec);
            totalSizeSoFar += fileSizeExpanded;
        }

        if (batchConsumer != null && !batch.isEmpty()) {
            batchConsumer.accept(batch);
        }
    }

    /**
     * Runs the supplier once. On InvalidSessionException it calls relogin and runs the supplier
     * again, and a second failure propagates. relogin throws UserCanceledException if the
     * reconnect does not finish.
     */
    public <T> T callWithRelogin(Supplier<T> supplier) {
        lastUsedConnection = this;
        try {
            return supplier.get();
        } catch (InvalidSessionException e) {
            relogin();
            return supplier.get();
        }
    }

    /**
     * Sends the supplier's result to onSuccess, retrying once after relogin on an invalid session.
     * Errors, including those from the retry, go to onError. An exception from relogin itself is
     * thrown out of this method, not passed to onError.
     */
    private <T> void asyncCall(Supplier<T> supplier, Consumer<T> onSuccess, Consumer<Exception> onError) {
        lastUsedConnection = this;
        try {
            onSuccess.accept(supplier.get());
        } catch (InvalidSessionException e) {
            relogin();
            try {
                onSuccess.accept(supplier.get());
            } catch (Exception retryException) {
                onError.accept(retryException);
            }
        } catch (Exception e) {
            onError.accept(e);
        }
    }

    /**
     * Runnable form of callWithRelogin: one retry after relogin on an invalid session.
     */
    private void call(Runnable runner) {
        lastUsedConnection = this;
        try {
            runner.run();
        } catch (InvalidSessionException e) {
            relogin();
            runner.run();
        }
    }

    /**
     * Follows dotted paths through parent relationships. For example, "Owner.Name" on Case, if not
     * a direct field, looks up the parent field named Owner and then checks "Name" on that
     * parent's object. Everything after the first dot is passed on, so deeper paths recurse one
     * level at a time.
     */
    public boolean isValidSoqlField(String sobjName, String fld) {
        SobjectDetails sobj = getSobject(sobjName);
        if (sobj == null) {
            return false;
        }
        if (sobj.isValidField(fld)) {
            return true;
        }
        if (!fld.contains(".")) {
            return false;
        }
        String[] parts = fld.split("\\.");
        ParentField pf = sobj.getParentField(parts[0]);
        if (pf == null) {
            return false;
        }
        return isValidSoqlField(pf.getObjectName(), StringUtils.substringAfter(fld, "."));
    }

    public boolean isValidSobject(String sobject) {
        return getRestConn().isValidSobject(sobject);
    }

    public FdaContent getFieldAnalysisContent(String object) {
        return fieldAnalysisContents.get(object);
    }

    public Connection setFieldAnalysisContent(String object, FdaContent value) {
        this.fieldAnalysisContents.put(object, value);
        return this;
    }

    /**
     * Drops connection-bound state inside Dtils.runQuietly. Nulling restConn and soapConn makes
     * isRemoved true and makes the next getRestConn log in again. Each handler's cache is cleared,
     * and the objects cache in the workspace is cleared only when the object cache period
     * preference is per_session.
     */
    private void clearInternalCache() {
        Dtils.runQuietly(()  -> {
            componentGroups = null;
            restConn = null;
            soapConn = null;
            triggerFullNameToObjectMap = null;
            metaHandler = null;
            emailLogs = null;
            displayDatetimeFormatter = null;
            valueSets = null;
            currentUser = null;
            cache.clear();
            usersHandler.clearCache();
            prosetHandler.clearCache();
            groupsHandler.clearCache();
            schemaHandler.clearCache();
            recordHistoryHandler.clearCache();
            metadataWorkspaceHandler.clearCache();
            listViewsHandler.clearCache();
            reportMgmtHandler.clearCache();
            recordPreviewHandler.clearCache();
            offlineDataHandler.clearCache();
            prosetSecurityHandler.clearCache();
            if (setupEntityHandler != null) {
                setupEntityHandler.clearCache();
            }
            metadataApiAccessChecked = false;

            if (Preferences.getObjectCachePeriod().equals("per_session")) {
                WorkspaceManager.INSTANCE.clearObjectsCache(this);
            }
        });

    }

    /**
     * Looks up preview values in a JSON cache file read on every call. On a miss, it fetches the
     * values, stores them under object and field, and writes the whole file back.
     */
    public List<FieldPreviewValue> getFieldPreviewValues(String sobject, String field, IProgressMonitor monitor) {
        FieldPreviewContent content = readFieldPreviewContent();

        List<FieldPreviewValue> values = content.getFieldPreview(sobject, field);
        if (values == null) {
            values = fetchFieldPreviewValues(sobject, field, monitor);
            content.setFieldPreview(sobject, field, values);
            saveFieldPreviewContent(content);
        }
        return values;
    }

    /**
     * Previewable means the object is queryable and the field exists, is filterable and is neither
     * boolean nor base64. getSobjectInProgress may show a progress dialog if the details are not
     * cached.
     */
    public boolean isFieldPreviable(String sobject, String field) {
        SobjectDetails sobjDetails = getSobjectInProgress(sobject);
        SobjectField fldDetails = sobjDetails.getField(field);
        if (fldDetails != null && sobjDetails.isQueryable() && !fldDetails.isTypeBoolean() && !fldDetails.isTypeBase64()
                && fldDetails.isFilterable()) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list for a field that cannot be previewed. Otherwise it fetches up to the
     * preview limit of Id and field value for rows where the field is not null, sorted by value.
     */
    private List<FieldPreviewValue> fetchFieldPreviewValues(String sobject, String field,
                                                            IProgressMonitor monitor) {
        if (!isFieldPreviable(sobject, field)) {
            return new ArrayList<FieldPreviewValue>();
        }
        SobjectDetails sobjDetails = getSobject(sobject, monitor);
        SobjectField fldDetails = sobjDetails.getField(field);
        String soql = "select Id, " + fldDetails.getName() + " from " + sobject
                + " where " + field + " != null limit " + Preferences.getViewDataPreviewLimit();
        return executeSoqlAllRows(new SoqlQueryState().setSoql(soql), monitor).getRecords().stream()
                .map(rec -> new FieldPreviewValue(rec.getId(), rec.getValue(field)))
                .sorted((o1, o2) -> TypeUtils.compare(o1.getValue(), o2.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Uses the field directly, so readFieldPreviewContent must have run first to create the temp
     * file. getFieldPreviewValues keeps that order.
     */
    private void saveFieldPreviewContent(FieldPreviewContent content) {
        Dtils.runQuietly(() -> {
            JsonMapper.INSTANCE.writeFile(fieldPreviewCacheFile.getAbsolutePath(), content);
        });
    }

    /**
     * When reading yields no value, a new empty content is returned and the lookup is treated as a
     * miss.
     */
    private FieldPreviewContent readFieldPreviewContent() {
        Optional<FieldPreviewContent> optional = Dtils.tryOf(() -> {
            return JsonMapper.INSTANCE.readFile(getFieldPreviewCacheFile(),
                    FieldPreviewContent.class);
        }).get();
        if (optional.isPresent()) {
            return optional.get();
        } else {
            return new FieldPreviewContent();
        }
    }

    /**
     * One temp file per instance, created on first use and reused for the instance's lifetime.
     */
    private File getFieldPreviewCacheFile() {
        if (fieldPreviewCacheFile == null) {
            fieldPreviewCacheFile = Dtils.createTempFile("renrotix-fieldpreviewdata-", ".json");
        }
        return fieldPreviewCacheFile;
    }

    /**
     * Built once in a progress dialog from all ApexTrigger rows. Keys are namespace__Name when a
     * namespace exists, otherwise just Name. For example, namespace ns and name T give ns__T, and
     * T alone gives T.
     */
    public Map<String, String> getTriggerToObjectMap() {
        if (triggerFullNameToObjectMap == null) {
            Utils.runInProgressDialog("Fetching Trigger details...", IProgressMonitor.UNKNOWN, (monitor) -> {
                triggerFullNameToObjectMap = Dtils.newMapIgnoreCase();
                SoqlQueryState state = executeSoqlAllRows(
                        new SoqlQueryState(this, "select NamespacePrefix, TableEnumOrId, Name from ApexTrigger"), monitor);
                state.getRecords().forEach(rec -> {
                    String namespace = rec.getString("NamespacePrefix");
                    triggerFullNameToObjectMap.put(
                            (Dtils.isBlank(namespace) ? "" : (namespace + "__")) + rec.getString("Name"),
                            rec.getString("TableEnumOrId"));
                });
            });
        }
        return triggerFullNameToObjectMap;
    }

    /**
     * True only when the readonly flag is set and the license is paid.
     */
    public boolean isReadOnly() {
        if (getConnConfig().isReadonly() && LicenseLimits.instance.isPaid()) {
            return true;
        }
        return false;
    }

    public boolean isProduction() {
        return getConnConfig().getOrgType().isProduction();
    }

    public String getDebugLogContent(String id) {
        return callWithRelogin(() -> {
            return getRestConn().getWebContent("/apexdebug/traceDownload.apexp?id=" + id);
        });
    }

    /**
     * Ensures a debug level exists with the given levels, deletes every existing trace flag on the
     * user, and inserts one USER_DEBUG flag that expires the given number of hours from the local
     * time now.
     */
    public String enableTracing(UserRecord user, String logLevelsName, DebugLogLevels logLevels, int hours, IProgressMonitor monitor) {
        logger.info("Enabling tracing for " + user.getUsername() + " for " + hours + " hours");
        String debugLevelId = initRenrotixDebugLevels(user, logLevelsName, logLevels, monitor);

        List<SfdcRecord> records = queryMyTraceFlags(user, monitor);
        if (!records.isEmpty()) {
            deleteRecords(new SfdcRecordSet(getSobject("TraceFlag"), records), monitor);
        }
        TraceFlag flg = new TraceFlag();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, hours);
        flg.setExpirationDate(cal);
        // StartDate is sent in the null-fields list so it is explicitly cleared on the new flag.
        flg.setFieldsToNull(new String[]{"StartDate"});
        flg.setDebugLevelId(debugLevelId);
        List<SaveResult> result = null;
        flg.setLogType("USER_DEBUG");
        flg.setTracedEntityId(user.getId());
        result = toolingApi.insert(Dtils.listOf(flg));
        // A failed insert is shown to the user instead of thrown, and the debug level id is
        // returned either way.
        if (!result.get(0).isSuccess()) {
            Utils.showError("Error Enabling Trace", Arrays.asList(result.get(0).getErrors()).toString());
        } else {
            Utils.setStatusInfo("Tracing enabled for for next " + hours + " hour(s)");
        }
        return debugLevelId;
    }

    private List<SfdcRecord> queryMyTraceFlags(UserRecord user, IProgressMonitor monitor) {
        String soql = "select id, LogType, TracedEntityId from TraceFlag where TracedEntityId = '" + user.getId()
                + "' order by ExpirationDate desc";
        return executeSoqlAllRows(soql, monitor).getRecords();
    }

    /**
     * Looks up a DebugLevel by the generated developer name and sets its Id on the record, or null
     * when none exists, before saving it with the requested levels. logLevels must have an entry
     * for each category set here, WAVE included, since name() is called on each value. A failed
     * save throws BusinessException; on success the saved record's id is returned.
     */
    public String initRenrotixDebugLevels(UserRecord user, String logLevelsName, DebugLogLevels logLevels, IProgressMonitor monitor) {
        String renrotixDebugLogName = getRenrotixDebugLogName(user, logLevelsName);
        String soql = "select id from DebugLevel where DeveloperName = '" + renrotixDebugLogName + "' limit 1";
        SoqlQueryState records = executeSoqlAllRows(soql, monitor);
        String renrotixDebugLogLevelsId = null;
        if (!records.isEmpty()) {
            renrotixDebugLogLevelsId = records.getRecord(0).getId();
        }
        DebugLevel debugLevel = new DebugLevel();
        debugLevel.setApexCode(logLevels.get(LogCategory.APEX_CODE).name());
        debugLevel.setApexProfiling(logLevels.get(LogCategory.APEX_PROFILING).name());
        debugLevel.setCallout(logLevels.get(LogCategory.CALLOUT).name());
        debugLevel.setDatabase(logLevels.get(LogCategory.DB).name());
        debugLevel.setSystem(logLevels.get(LogCategory.SYSTEM).name());
        debugLevel.setValidation(logLevels.get(LogCategory.VALIDATION).name());
        debugLevel.setVisualforce(logLevels.get(LogCategory.VISUALFORCE).name());
        debugLevel.setWave(logLevels.get(LogCategory.WAVE).name());
        debugLevel.setWorkflow(logLevels.get(LogCategory.WORKFLOW).name());
        debugLevel.setDeveloperName(renrotixDebugLogName);
        debugLevel.setMasterLabel(debugLevel.getDeveloperName());
        debugLevel.setId(renrotixDebugLogLevelsId);
        List<SaveResult> results = toolingApi.save(Dtils.listOf(debugLevel));
        if (!results.get(0).isSuccess()) {
            throw new BusinessException("Error enabling trace flags " + Arrays.asList(results.get(0).getErrors()));
        }
        renrotixDebugLogLevelsId = results.get(0).getId();
        return renrotixDebugLogLevelsId;
    }

    private String getRenrotixDebugLogName(UserRecord user, String logLevelsName) {
        String name = user.getUsername().replaceAll("@", "_").replaceAll("\\.", "_");
        return StringUtils.truncate("Renrotix" + logLevelsName + "_" + name, 80);
    }

    /**
     * Deletes every trace flag on the user through the tooling API and shows the collected error
     * lists, if any. No flags means no call.
     */
    public void disableTracing(UserRecord user, IProgressMonitor monitor) {
        List<SfdcRecord> records = queryMyTraceFlags(user, monitor);
        if (!records.isEmpty()) {
            List<DeleteResult> result = toolingApi
                    .delete(records.stream().map(rec -> rec.getId()).collect(Collectors.toList()));
            List<String> errors = new ArrayList<String>();
            result.stream().filter(res -> !res.isSuccess())
                    .forEach(rec -> errors.add(Arrays.asList(rec.getErrors()).toString()));
            if (!errors.isEmpty()) {
                Utils.showError("Error Cancelling Tracing", errors.toString());
            }
        }
    }

    public String getWebContent(String path) {
        return callWithRelogin(() -> {
            return getRestConn().getWebContent(path);
        });
    }

    public byte[] getWebContentBinary(String path) {
        return callWithRelogin(() -> {
            return getRestConn().getWebContentBinary(path);
        });
    }

    public File getWebContentBinary(String path, File file) {
        return callWithRelogin(() -> {
            return getRestConn().getWebContentBinary(path, file);
        });
    }

    public List<EmailLogFile> getEmailLogs() {
        return emailLogs;
    }

    public Connection setEmailLogs(List<EmailLogFile> emailLogs) {
        this.emailLogs = emailLogs;
        return this;
    }

    /**
     * Returns null for null input. The formatter is built once from the timezone preference and
     * cached until clearInternalCache.
     */
    public String formatDatetime(ZonedDateTime dt) {
        if (dt == null) {
            return null;
        }
        if (displayDatetimeFormatter == null) {
            String timezoneId = Preferences.getTimezoneId();
            displayDatetimeFormatter = DateTimeFormatter.ofPattern("EEE MMM d yyyy h:mm:ss a z")
                    .withZone(ZoneId.of(timezoneId));
        }
        return displayDatetimeFormatter.format(dt);
    }

    public ResetPasswordResult resetPassword(String id, boolean sendEmail) {
        return partnerApi.resetPassword(id, sendEmail);
    }

    /**
     * doWriteCheck is passed on to the Apex API. executeApexInternal always passes false and the
     * fixed levels in executeApexLogLevels.
     */
    public ExecuteApexResponse executeApex(String apex, DebugLogLevels logLevels, boolean doWriteCheck) {
        return callWithRelogin(() -> {
            return apexApi.executeApex(apex, logLevels, doWriteCheck);
        });
    }

    public ExecuteApexResponse executeApexInternal(String apex) {
        return callWithRelogin(() -> {
            return apexApi.executeApex(apex, executeApexLogLevels, false);
        });
    }

    public UserService getUsersHandler() {
        return usersHandler;
    }

    public ProsetHandler getProsetHandler() {
        return prosetHandler;
    }

    public GroupsHandler getGroupsHandler() {
        return groupsHandler;
    }

    public SchemaHandler getSchemaHandler() {
        return schemaHandler;
    }

    public MetadataHandler getMetadataHandler() {
        ensureConnected();
        return metaHandler;
    }

    public ListViewsHandler getListViewsHandler() {
        return listViewsHandler;
    }

    public RecordHistoryHandler getRecordHistoryHandler() {
        return recordHistoryHandler;
    }

    public MetadataWorkspaceHandler getMetadataWorkspaceHandler() {
        ensureConnected();
        return metadataWorkspaceHandler;
    }

    /**
     * When not connected, the login runs in a progress dialog on the UI thread through syncExec.
     * If the connection is still not up afterwards, for example because the dialog did not finish,
     * UserCanceledException is thrown.
     */
    public Connection ensureConnected() {
        if (!connected) {
            Utils.syncExec(() -> {
                Utils.runInProgressDialog("Connecting to " + getName() + "...", IProgressMonitor.UNKNOWN, (monitor) -> {
                    login(monitor);
                });

            });
        }
        if (!isConnected()) {
            throw new UserCanceledException();
        }
        return this;
    }

    /**
     * When connected, run executes at once on the calling thread. Otherwise a background job logs
     * in and then runs it on the UI thread, and this method returns before that happens.
     */
    public Connection ensureConnected(Runnable run) {
        if (isConnected()) {
            run.run();
        } else {
            runInJob("Connecting to " + getName() + "...", monitor -> {
                login(monitor);
                Utils.syncExec(run);
            });
        }
        return this;
    }

    public List<String> getTestClasses(IProgressMonitor monitor) {
        String apex = "ApexClass[] unitTests = [FIND '@isTest' IN ALL FIELDS RETURNING ApexClass(Id, Name)][0];\n"
                + "String testClasses = '';\n" + "for (ApexClass test : unitTests) {\n"
                + "    testClasses += ',' + test.name;\n" + "}\n"
                + "System.debug('Test Classes Start: '+ testClasses + ' :Test Classes End');\n";
        ExecuteApexResponse resp = executeApexInternal(apex);
        List<String> tests = Dtils
                .fromCsv(StringUtils.substringBetween(resp.getLogText(), "Test Classes Start: ,", ":Test Classes End")).stream()
                .filter(s -> Dtils.isNotBlank(s)).sorted(TypeUtils::compare).collect(Collectors.toList());
        return tests;
    }

    /**
     * Fetched once in a progress dialog from GlobalValueSet, sorted by MasterLabel and cached
     * until disconnect. Each record is cast to ValueSetRecord.
     */
    public List<ValueSetRecord> getValueSets() {
        if (valueSets == null) {
            SoqlQueryState state = Utils.callInProgressDialog("Getting Value Sets...", IProgressMonitor.UNKNOWN, monitor -> {
                String soql = "select Description, Id, MasterLabel, DeveloperName, NamespacePrefix from GlobalValueSet";
                return executeSoqlAllRows(soql, monitor);
            });
            valueSets = state.getRecords().stream().map(v -> (ValueSetRecord) v)
                    .sorted(TypeUtils.compare(v -> v.getString("MasterLabel"))).collect(Collectors.toList());
        }
        return valueSets;
    }

    /**
     * Built from session fields, not by a query, and cached until disconnect. Only id, username
     * and user type are set.
     */
    public UserRecord getCurrentUser() {
        ensureConnected();
        if (currentUser == null) {
            currentUser = new UserRecord();
            SfdcSession ses = getSfdcSession();
            currentUser.setId(ses.getUserId());
            currentUser.setUsername(ses.getUsername());
            currentUser.setUserType(ses.getUserType());
        }
        return currentUser;
    }

    public ConnectionCache getCache() {
        return cache;
    }

    public void validateSoqlInProgress(String soql) {
        Utils.runInProgressDialog("Validating Soql...", IProgressMonitor.UNKNOWN, monitor -> {
            explainSoql(soql);
        });
    }

    public void clearSobjectsDetailsCache() {
        Dtils.deleteDirQuietly(WorkspaceManager.INSTANCE.getSobjectsDetailsCacheDir(this));
        getRestConn().clearSobjectsDetailsCache();
    }

    /**
     * With ignoreNotValid false, any invalid name fails the whole call and the message lists all
     * invalid names. Summaries that come back null are dropped.
     */
    public List<SobjectSummary> getSobjectSummaries(List<String> sobjects, boolean ignoreNotValid) {
        if (!ignoreNotValid) {
            List<String> invalidSobjects = sobjects.stream().filter(sobj -> !this.isValidSobject(sobj))
                    .collect(Collectors.toList());
            if (!invalidSobjects.isEmpty()) {
                throw new BusinessException("Invalid objects for connection [" + getName() + "]. " + invalidSobjects);
            }
        }
        return sobjects.stream().map(sobj -> getSobjectSummary(sobj)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Uses the first three characters of each id as its key prefix, so ids shorter than three
     * characters throw StringIndexOutOfBoundsException. Ids with an unknown prefix are grouped
     * under "Unknown" only when includeUnknown is set; otherwise they are dropped.
     */
    public MultiMap<String, String> groupRecordIdsByObject(List<String> ids, boolean includeUnknown) {
        MultiMap<String, String> map = new MultiMap<String, String>();
        Map<String, String> keyPrefixMap = getKeyPrefixMap();
        for (String id : ids) {
            String sobj = keyPrefixMap.get(id.substring(0, 3));
            if (sobj != null) {
                map.put(sobj, id);
            } else {
                if (includeUnknown) {
                    map.put("Unknown", id);
                }
            }
        }
        return map;
    }

    /**
     * Built from the cached object list, skipping blank prefixes. If two summaries share a prefix,
     * the later one wins.
     */
    private Map<String, String> getKeyPrefixMap() {
        if (keyPrefixMap == null) {
            keyPrefixMap = new HashMap<String, String>();
            for (SobjectSummary sobj : getSobjects(false).getSobjects()) {
                if (Dtils.isNotBlank(sobj.getKeyPrefix())) {
                    keyPrefixMap.put(sobj.getKeyPrefix(), sobj.getName());
                }
            }
        }
        return keyPrefixMap;
    }

    /**
     * Lazily recreates the handler if the field is null.
     */
    public ReportMgmtHandler getReportMgmtHandler() {
        if (reportMgmtHandler == null) {
            reportMgmtHandler = new ReportMgmtHandler(this);
        }
        return reportMgmtHandler;
    }

    public RecordPreviewHandler getRecordPreviewHandler() {
        return recordPreviewHandler;
    }

    public void runInJob(String status, Consumer<IProgressMonitor> monitorConsumer) {
        runInJob(status, false, monitorConsumer);
    }

    /**
     * The job name is prefixed with the connection name in brackets, so "Import" on a connection
     * named Dev shows as "[Dev] Import". system is passed through to Utils.runInJob.
     */
    public void runInJob(String status, boolean system, Consumer<IProgressMonitor> monitorConsumer) {
        Utils.runInJob("[" + getName() + "] " + status, system, (monitor) -> {
            try {
                this.jobsInProgress.incrementAndGet();
                monitorConsumer.accept(monitor);
            } finally {
                this.jobsInProgress.decrementAndGet();
            }
        });
    }

    /**
     * Synchronous counterpart of runInJob that runs on the calling thread but still counts toward
     * getJobsInProgress.
     */
    public <T> T callJob(Supplier<T> runner) {
        try {
            this.jobsInProgress.incrementAndGet();
            return runner.get();
        } finally {
            this.jobsInProgress.decrementAndGet();
        }
    }

    /**
     * Returns null, without fetching, when the details are not already cached.
     */
    public SobjectDetails getSobjectIfAvailable(String name) {
        if (isSobjectDetailsAvailable(name)) {
            return getSobject(name);
        }
        return null;
    }

    public SfdcSession getSession() {
        ensureConnected();
        return sfdcSession;
    }

    public int getJobsInProgress() {
        return jobsInProgress.get();
    }

    public CachedSoqlHandler getKnownQueryHandler() {
        return knownQueryHandler;
    }

    public void openObjectHomePage(List<String> sobjNames) {
        for (String sobjName : sobjNames) {
            openSalesforcePath("/" + getSobject(sobjName).getKeyPrefix());
        }
    }

    /**
     * Custom objects open their setup page by id and are skipped when the id is blank. Standard
     * objects open the field list page by name.
     */
    public void openObjectSetupPage(List<String> sobjNames) {
        for (String sobjName : sobjNames) {
            SobjectSummary object = getSobjectSummary(sobjName);
            if (object.isCustom()) {
                if (Dtils.isNotBlank(object.getId())) {
                    openSalesforcePath("/" + object.getId() + "?setupid=CustomObjects");
                }
            } else {
                openSalesforcePath("/p/setup/layout/LayoutFieldList?type=" + sobjName);
            }
        }
    }

    public void openObjectSetupPage(String fullName) {
        openSalesforcePath("/p/setup/layout/LayoutFieldList?type=" + fullName + "&setupid=" + fullName + "Fields");
    }

    public void openNewObjectPage() {
        openSalesforcePath("/01I/e");

    }

    /**
     * Custom-defined objects are identified to the new-field page by id; other objects by name.
     */
    public void openNewFieldPage(String sobjName) {
        SobjectSummary summary = getSobjectSummary(sobjName);
        if (summary.isCustomDefinedObject()) {
            openSalesforcePath("/p/setup/field/NewCustomFieldStageManager?entity=" + summary.getId());
        } else {
            openSalesforcePath("/p/setup/field/NewCustomFieldStageManager?entity=" + summary.getName());
        }
    }

    public ProsetSecurityHandler getProsetSecurityHandler() {
        return this.prosetSecurityHandler;
    }

    public void openSfdcUIDeploymentPage(String sfdcDeploymentId) {
        openSalesforcePath("/changemgmt/monitorDeploymentsDetails.apexp?asyncId=" + sfdcDeploymentId);
    }

    public void openSfdcUIDeploymentsPage() {
        openSalesforcePath("/changemgmt/monitorDeployment.apexp");
    }

    /**
     * Probes once per login by listing Settings metadata. The session flag is set to true before
     * the probe and read back afterwards, and an unset flag throws MetadataApiAuthException. Later
     * calls skip the probe until clearInternalCache resets metadataApiAccessChecked.
     */
    public void ensureMetadataApiAccess() {
        ensureConnected();
        if (!metadataApiAccessChecked) {
            getSfdcSession().setHasMetadataApiAccess(true);
            getMetadataHandler().listMetadata(MetadataType.Settings);
            metadataApiAccessChecked = true;
        }
        if (!getSfdcSession().isHasMetadataApiAccess()) {
            throw new MetadataApiAuthException();
        }
    }

    public String getLogMessage(String msg) {
        return "[" + getName() + "] " + msg;
    }

    @Override
    public MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean force) {
        return getMetadataWorkspaceHandler().getMetadataList(reqs, force, true);
    }

    @Override
    public MetadataResource getMetadataComponent(MetadataType type, String fullName) {
        return getMetadataWorkspaceHandler().getMetadataComponent(type, fullName);
    }

    /**
     * Resolves the path inside the metadata workspace and returns null when no such file exists.
     */
    @Override
    public File getMetadataFile(String path) {
        File file = new File(getMetadataWorkspaceHandler().getWorkspaceFile(path));
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    @Override
    public MetadataComponentContent getMetadataContent(MetadataResource res, boolean force) {
        return getMetadataWorkspaceHandler().getMetadataContent(res, force, new NullProgressMonitor());
    }

    @Override
    public String getExtendedName() {
        return getName() + " [" + getConnConfig().getOrgType().name() + "]";
    }

    public SetupEntityHandler getSetupEntityHandler() {
        if (this.setupEntityHandler == null) {
            this.setupEntityHandler = new SetupEntityHandler(this);
        }
        return this.setupEntityHandler;
    }

    public Job getEnableReadonlyJob() {
        return enableReadonlyJob;
    }

    public Connection setEnableReadonlyJob(Job enableReadonlyJob) {
        this.enableReadonlyJob = enableReadonlyJob;
        return this;
    }

    /**
     * Once an org id is stored, the namespace saved in the config is used with no query. Otherwise
     * getOrgInfo fetches it, and that fetch also saves it to the config.
     */
    @Override
    public String getOrgNamespace() {
        if (Dtils.isNotBlank(connConfig.getOrgId())) {
            return connConfig.getNamespace();
        } else {
            return getOrgInfo().getNamespace();
        }
    }

    public String getOrgType() {
        if (Dtils.isNotBlank(connConfig.getOrgId())) {
            return connConfig.getOrgTypeString();
        } else {
            return getOrgInfo().getOrgType();
        }
    }

    /**
     * ensureConnected first logs in if needed. The session check then retries once after relogin
     * if the server reports an invalid session.
     */
    public void ensureSessionValid() {
        ensureConnected();
        callWithRelogin(() -> partnerRestApi.checkSession());
    }

    public AsyncSoql executeAsyncSoql(AsyncSoql soql, IProgressMonitor monitor) {
        return callWithRelogin(() -> {
            return getRestConn().executeAsyncSoql(soql, monitor);
        });
    }

    public List<AsyncSoql> getAsyncSoqls(IProgressMonitor monitor) {
        return callWithRelogin(() -> {
            return getRestConn().getAsyncSoqls(monitor);
        });
    }

    public String cancelAsyncSoql(String jobId, IProgressMonitor monitor) {
        return callWithRelogin(() -> {
            return getRestConn().cancelAsyncSoql(jobId, monitor);
        });
    }

    /**
     * Thread count depends on the org type: the production preference for production orgs, the
     * non-production one otherwise.
     */
    public int getThreads() {
        return isProduction() ? Preferences.getThreadsProd() : Preferences.getThreadsNonProd();
    }

    public void invalidateSessions(List<String> sessionIds) {
        ensureConnected();
        partnerApi.invalidateSessions(sessionIds);
    }

    /**
     * The list view's SOQL is fetched once and kept on the ListView object, so later calls with
     * the same object skip the request.
     */
    public String getListViewSoql(String sobjName, ListView listView) {
        String soql = listView.getSoql();
        if (soql == null) {
            soql = getListViewSoql(sobjName, listView.getId());
            listView.setSoql(soql);
        }
        return soql;
    }

    /**
     * Exposes user id, username, session id, org id and server URL under fixed keys; getSession
     * may prompt a login first.
     */
    public Map<String, Object> getVars() {
        SfdcSession session = getSession();
        return Dtils.mapOf(
                "userId", session.getUserId(),
                "username", session.getUsername(),
                "sessionId", session.getSessionId(),
                "orgId", session.getOrgId(),
                "serverUrl", session.getServerUrl()
        );
    }

    public boolean isPromptForDatagrid() {
        return connConfig.isConfirmDatagridSaves();
    }

    public boolean isPromptForDeployments() {
        return connConfig.isConfirmDeployments();
    }

    public boolean isPromptForDataloads() {
        return connConfig.isConfirmDataloads();
    }

    public List<RecentRecord> getRecentRecords() {
        return getRestConn().getRecentRecords();
    }

    /**
     * Walks a dotted path through parent relationships. For example, "Account.Owner.Name" resolves
     * Account's parent object, then "Owner.Name" on it, and so on. Errors along the way are logged
     * and give null, as does a missing parent field.
     */
    public SobjectField getFinalField(SobjectDetails sobj, String name) {
        if (name.indexOf(".") >= 0) {
            try {
                String[] parts = name.split("\\.");
                ParentField pf = sobj.getParentField(parts[0]);
                if (pf == null) {
                    return null;
                }
                SobjectDetails sobjc = getSobjectInProgress(pf.getParentObjectName());
                return getFinalField(sobjc, Dtils.join(Arrays.asList(parts).subList(1, parts.length), "."));
            } catch (Exception e) {
                logger.error("Error getting final field for " + sobj.getName() + "/" + name, e);
                return null;
            }
        } else {
            return sobj.getField(name);
        }
    }

    /**
     * A blank access token makes getNewSession skip the stored-token attempt and go straight to
     * the refresh-token step.
     */
    public void clearAccessToken() {
        ConnectionService.INSTANCE.setAccessToken(connConfig, "");
    }
}
