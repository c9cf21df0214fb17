/*
 * Keeps a per-connection local mirror of org metadata: cached component lists as JSON under
 * cache/metadata-list, downloaded source files under metadata, and per-file retrieval records
 * under cache/metadata-fileinfos. Component lists are served from memory, then disk, then the
 * server through the connection's metadata handler. Each server list fetch rewrites the list file
 * and deletes local files that the server no longer reports. File reads compare a component's
 * last-modified date with the stored retrieval time to decide staleness, and fetch stale files in
 * batches either by a retrieve call or by a synchronous read. After files are saved, a refresh
 * event is published.
 */
package com.raldefen.renrotix.internal.view.explorer;

import static com.raldefen.common.core.utils.Dtils.dedupe;
import static com.raldefen.common.core.utils.Dtils.deleteDirQuietly;
import static com.raldefen.common.core.utils.Dtils.deleteFileQuietly;
import static com.raldefen.common.core.utils.Dtils.ensurePrefix;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.listDirs;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.relativize;
import static com.raldefen.common.core.utils.Dtils.stripSuffix;
import static com.raldefen.common.core.utils.Dtils.tryOf;
import static com.raldefen.renrotix.internal.utils.Utils.initList;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataCopier;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.metadata.MetadataHandler;
import com.raldefen.renrotix.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.renrotix.internal.connection.metadata.model.MetadataList;
import com.raldefen.renrotix.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.raldefen.renrotix.internal.connection.model.DescribeMetadataResult;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbService;
import com.raldefen.renrotix.internal.utils.MultiMap;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.sforce.soap.metadata.AuraDefinitionBundle;
import com.sforce.soap.metadata.LightningComponentBundle;
import com.sforce.soap.metadata.LwcResource;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataWithContent;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataWorkspaceHandler {
    /**
     * Above this many files in one batch, the synchronous read is skipped in favour of a retrieve
     * call.
     */
    private static final int MAX_SYNC_READ_FILE_COUNT = 50;
    private static final Logger logger = LoggerFactory.getLogger(MetadataHandler.class.getName());
    /**
     * Each list request to the server holds this many type or folder requests, so with 1 every
     * request becomes its own parallel task.
     */
    private static final int MAX_TYPES_PER_LIST_REQ = 1;
    private static final String METADATA_LIST_SUFFIX = "-metadata-list.json";
    private static final JsonMapper jsonMapper = JsonMapper.INSTANCE;

    private Connection conn;
    private DescribeMetadataResult describeMetadataResult;
    /**
     * In-memory component lists keyed by MetadataListReq key, meaning a type alone or a foldered
     * type plus folder name.
     */
    private Map<String, List<MetadataResource>> metadataListsMap = new ConcurrentHashMap<>();
    /**
     * Every component loaded from disk or the server, keyed by its unique key, for
     * single-component lookups in getMetadataComponent.
     */
    private Map<String, MetadataResource> componentsMap = Collections.synchronizedMap(new StringMap());
    private Map<String, Boolean> metadataFilesForceStatusMap = new HashMap<String, Boolean>();
    /**
     * In-memory copy of the per-file JSON records, keyed by file path relative to the metadata
     * directory.
     */
    private Map<String, MetadataFileInfo> fileInfosMap = Collections.synchronizedMap(new HashMap<>());
    private MetadataCopier metadataCopier = new MetadataCopier();
    /**
     * Records each type whose list was fetched from the server since the last clearCache.
     */
    private Map<MetadataType, Boolean> forceRequested = Collections.synchronizedMap(new HashMap<MetadataType, Boolean>());

    public MetadataWorkspaceHandler(Connection conn) {
        this.conn = conn;
    }

    /**
     * Returns true only while the type has no entry yet, so it flips to false once a server list
     * fetch returns components of that type.
     */
    public boolean isForceRequested(MetadataType type) {
        if (forceRequested.containsKey(type))
            return false;
        return true;
    }

    /**
     * Root of the downloaded source files, and the base against which every relative file path in
     * this class is resolved.
     */
    public String getMetadataDir() {
        return WorkspaceManager.INSTANCE.getConnectionDir(conn) + "/metadata";
    }

    public String getMetadataListDir() {
        return WorkspaceManager.INSTANCE.getConnectionDir(conn) + "/cache/metadata-list";
    }

    public String getMetadataFileInfoDir() {
        return WorkspaceManager.INSTANCE.getConnectionDir(conn) + "/cache/metadata-fileinfos";
    }

    private void cleanupStaleMetadataTypes(List<MetadataType> types) {
        // Delete the cached type list folders of types that the org no longer reports
        Map<String, String> typesMap = Dtils.newMapIgnoreCase();
        for (MetadataType req: types) 
            typesMap.put(req.name(), "");

        String basePath = getMetadataListDir();
        for (File file: Dtils.listDirs(basePath, true)) {
            // Gives the folder name relative to the list directory, which is the type name because
            // list files live under a folder named after their type.
            String type = Dtils.relativize(basePath, file.getAbsolutePath());

            // Folder types are kept even when absent from the describe result, since their lists
            // are still requested through getFolderType for foldered types.
            if (Dtils.isNotBlank(type) && !typesMap.containsKey(type) && !isFolderType(type)) {
                logger.warn("Metadata type " + type + " is not supported in this org so deleting the Type List folder " + 
                        file.getAbsolutePath());
                
                Dtils.deleteDirQuietly(file);                
            }            
        }
    }

    /**
     * Drops in-memory state only; files on disk stay, so later calls reload lists from disk before
     * asking the server.
     */
    public void clearCache() {
        describeMetadataResult = null;
        metadataListsMap.clear();
        componentsMap.clear();
        metadataFilesForceStatusMap.clear();
        fileInfosMap.clear();
        forceRequested.clear();
    }

    public void discardAll(IProgressMonitor monitor) {
        // Disk directories go first, then memory, so no later read can repopulate the cache from
        // the files being deleted.
        Dtils.deleteDirQuietly(getMetadataDir());
        Dtils.deleteDirQuietly(getMetadataListDir());
        Dtils.deleteDirQuietly(getMetadataFileInfoDir());
        clearCache();
    }

    /**
     * Collects the paths that are not on disk yet and downloads only those; if nothing is missing,
     * an empty result comes back and the monitor is never started.
     */
    public ReadMetadataFilesResult fetchMissingMetadataFiles(List<String> files, IProgressMonitor monitor) {
        List<String> filesFetched = new ArrayList<>();
        ReadMetadataFilesResult result = new ReadMetadataFilesResult();

        for (String file : files) {
            // A path that names a metadata type's folder is expanded into the files of every
            // listed component of that type that is not yet on disk.
            if (isMetadataFolder(file)) {
                filesFetched.addAll(getMissingMetadataFilesByFolder(file));
            } else if (!isMetadataFileExists(file)) {
                filesFetched.add(file);
            }
        }

        if (!filesFetched.isEmpty()) {
            monitor.beginTask("Fetching " + filesFetched.size() + " Files from Server...", IProgressMonitor.UNKNOWN);
            result = readMetadataFilesFromServer(filesFetched, monitor);
        }
        return result;
    }

    /**
     * Synchronized so concurrent callers trigger at most one describe call; the result is held
     * until clearCache and is also written to describe-metadata.json.
     */
    public synchronized DescribeMetadataResult getDescribeMetadata() {
        if (describeMetadataResult == null) {
            describeMetadataResult = saveDescribedMetadata(metaHandler().describeMetadata());
            // Runs right after each fresh describe so list folders for types the org no longer
            // reports are deleted.
            cleanupStaleMetadataTypes(describeMetadataResult.getTypes());
        }
        return describeMetadataResult;
    }

    /**
     * Reads from memory first, then from the JSON record on disk; a missing or unreadable record
     * returns null and is not cached, so the next call reads the disk again.
     */
    public MetadataFileInfo getMetadataFileInfo(String fileName) {
        MetadataFileInfo info = fileInfosMap.get(fileName);
        if (info == null) {
            info = jsonMapper.readFile(getMetadataFileInfoFile(fileName), MetadataFileInfo.class).orElse(null);
            if (info != null)
                fileInfosMap.put(fileName, info);
        }
        return info;
    }

    private String getMetadataFileInfoFile(String file) {
        // For example "classes/Foo.cls" maps to the info directory plus "/classes/Foo.cls.json".
        return getMetadataFileInfoDir() + ensurePrefix(file, "/") + ".json";
    }

    /**
     * Builds one list request per included type, and for foldered types one per folder, fetches
     * them together, then keeps only components that pass the filters given the org namespace.
     */
    public MetadataListResult getMetadataList(MetadataFilters filters, boolean forceRefresh) {
        DescribeMetadataResult describeMetadata = getDescribeMetadata();
        List<MetadataListReq> listRequests = new ArrayList<>();

        describeMetadata.getTypes().stream().filter(type -> filters.isIncluded(type)).forEach(type -> {
            // Get the folder list for folderedTypes
            if (type.isFolderedType()) {
                // The folder list is fetched first because a foldered type can only be listed
                // folder by folder.
                MetadataListResult folders = getMetadataList(new MetadataListReq(type.getFolderType()), forceRefresh);
                for (MetadataResource folder : folders.getComponents()) {
                    listRequests.add(new MetadataListReq(type, folder.getName()));
                }
            } else {
                listRequests.add(new MetadataListReq(type));
            }
        });

        // All requests go in one call so cache misses are fetched from the server in parallel.
        MetadataListResult result = getMetadataList(listRequests, forceRefresh, false);

        String orgLocalNamespace = describeMetadata.getOrgNamespace();
        result.setComponents(
                result.getComponents().stream().filter(res -> filters.isMatchesFilters(orgLocalNamespace, res))
                        .collect(Collectors.toList()));

        return result;
    }

    private File getMetadataListFile(MetadataList list) {
        return getMetadataListFile(list.getType(), list.getFolder());
    }

    private File getMetadataListFile(MetadataType type, String folder) {
        // For type T without a folder this gives listDir/T/T-metadata-list.json, and with folder F
        // it gives listDir/T/T-F-metadata-list.json.
        return new File(getMetadataListDir() + "/" + type.name() + "/" + type.name()
                + (isBlank(folder) ? "" : "-" + folder) + METADATA_LIST_SUFFIX);
    }
    
    /**
     * Runs a single request on the calling thread; otherwise each batch runs on the executor and
     * results are merged under a lock because the list is shared by the workers.
     */
    private List<MetadataResource> getMetadataListFromServer(List<MetadataListReq> reqs, int threads) {
        logger.debug("Reading Metadata List of " + reqs + " from server");
        try {
            if (reqs.size() <= MAX_TYPES_PER_LIST_REQ) {
                return getMetadataListFromServerAndSave(reqs);
            } else {
                List<MetadataResource> list = new ArrayList<>();
                ParallelExecutor executor = new ParallelExecutor("list-metadata", threads);
                // With one request per batch, five requests become five tasks spread over the
                // given number of threads.
                Lists.partition(reqs, MAX_TYPES_PER_LIST_REQ).forEach(batch -> executor.submit(() -> {
                    List<MetadataResource> listBatch = getMetadataListFromServerAndSave(batch);
                    synchronized (list) {
                        list.addAll(listBatch);
                    }
                }));
                // Blocks until every batch finishes, so the returned list is complete.
                executor.await();
                return list;
            }
        } finally {
            // Runs even when a fetch fails, so the metadata database cache is cleared after every
            // list request.
            MetadataDbService.instance.clearCache();
        }
    }

    /**
     * Lists the batch from the server, splits the returned components back into their request
     * keys, then saves a list file per request and prunes local files.
     */
    private List<MetadataResource> getMetadataListFromServerAndSave(List<MetadataListReq> batch) {
        try {
            List<MetadataResource> listMetadata = metaHandler().listMetadataByReq(batch);

            MultiMap<String, MetadataResource> listMap = new MultiMap<>();

            for (MetadataResource comp : listMetadata) {
                // Foldered components are grouped by type and parent folder, matching the key of
                // the request that listed that folder; other types are grouped by type alone.
                String key = comp.getType().isFolderedType() ? new MetadataListReq(comp.getType(), comp.getParent()).getKey()
                        : new MetadataListReq(comp.getType(), null).getKey();
                listMap.put(key, comp);
            }

            for (MetadataListReq req: batch) {
                // A request with no returned components still gets a list file, written through
                // initList, so an emptied type or folder is recorded and its local files are
                // pruned.
                MetadataList list = new MetadataList(req.getType(), req.getFolder(), initList(listMap.get(req.getKey())));
                saveMetadataList(list);
                cleanupMetadataFiles(list);
            }

            return listMetadata;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemException("Exception while retrieving the metadata list for types " + batch, e);
        }
    }
    
    /**
     * Deletes local files of a list's type or folder whose names are missing from the freshly
     * fetched list.
     */
    private void cleanupMetadataFiles(MetadataList list) {
        Map<String, Boolean> listMap = new StringMap();
        for (MetadataResource res: list.getComponents())
            listMap.put(res.getName(), true);

        String dir = getWorkspaceDir(list);
        // Aura bundles are folders, so any bundle folder not in the list is deleted outright with
        // no staleness check.
        if (list.getType().isAura()) {        
            List<File> files = listDirs(new File(dir), false);
            for (File file: files) {
                if (!listMap.containsKey(file.getName())) {
                    String metadataFile = dir + "/" + file.getName();
                    String metadataFileRelative = relativize(getMetadataDir(), metadataFile);
                    logger.warn("Deleting aura metadata bundle " + metadataFileRelative + " as it has been removed from server and local file is not updated.");
                    deleteMetadataDir(metadataFileRelative);
                }
            }
            
            return;
        }
        
        List<File> files = Dtils.listFiles(new File(dir));
        for (File file: files) {
            // Meta XML files are skipped here because deleteMetadataFile removes them together
            // with their main file.
            if (!listMap.containsKey(file.getName()) && !file.getName().endsWith("-meta.xml")) {
                String metadataFile = dir + "/" + file.getName();
                String metadataFileRelative = relativize(getMetadataDir(), metadataFile);

                // A locally changed file whose component vanished from the server is kept; only
                // files that are stale are deleted.
                if (isMetadataFileStale(metadataFileRelative)) {
                    logger.warn("Deleting metadata file " + metadataFileRelative + " as it has been removed from server and local file is not updated.");                
                    deleteMetadataFile(metadataFileRelative);
                } else {
                    logger.warn("Metadaa file " + metadataFileRelative + " has been deleted from server but updated locally so not deleting it");
                }                
            }
        }
    }
    
    private void deleteMetadataDir(String fileName) {
        deleteDirQuietly(getWorkspaceFile(fileName));
    }
    
    /**
     * Removes both the file and its companion -meta.xml.
     */
    private void deleteMetadataFile(String fileName) {
        deleteFileQuietly(getWorkspaceFile(fileName));
        deleteFileQuietly(getWorkspaceFile(fileName + "-meta.xml"));        
    }

    /**
     * A file is stale when it, its required meta XML or its info record is missing, when its
     * component is not in the type list, or when the component changed after the file was
     * retrieved.
     */
    private boolean isMetadataFileStale(String fileName) {
        File mfile = getMetadataFile(fileName);
        if (!mfile.exists())
            return true;
        
        MetadataType type = MetadataUtils.getMetadataTypeFromFile(fileName);
        if (type != null && type.isHasMetaXml()) {
            File mfileXml = getMetadataXmlFile(fileName);
            if (!mfileXml.exists()) {
                logger.info("File " + fileName + " is stale because its meta.xml file doesn't exist!");
                return true;
            }
        }

        MetadataFileInfo fileInfo = getMetadataFileInfo(fileName);
        if (fileInfo == null) {
            logger.info("File " + fileName + " is stale because its FileInfo file doesn't exist!");
            return true;
        }

        String fullName = MetadataUtils.getFullNameFromFile(fileName);
        // This may load the type's list from disk or the server, which can in turn prune local
        // files.
        MetadataResource res = getMetadataComponent(type, fullName);
        if (res == null) {
            logger.info("File " + fileName + " is stale because its MetadataComponent doesn't exist!");
            return true;
        }

        // Example: a component modified after the stored retrievedAt time marks the file stale; a
        // null modified date never does.
        if (res.getLastModifiedDate() != null && res.getLastModifiedDate().isAfter(fileInfo.getRetrievedAt())) {
            logger.info("File " + fileName + " is stale because its MetadataComponent last modified date is later than file retrieved date");
            return true;
        }
        
        return false;
    }
    
    public MetadataResource getMetadataComponent(MetadataType type, String fullName) {
        return getMetadataComponent(type, fullName, false);
    }
    
    /**
     * Ensures the type's list is loaded, forcing a server fetch when asked, then looks the
     * component up by type name and full name joined with a hyphen, such as T-Foo.
     */
    public MetadataResource getMetadataComponent(MetadataType type, String fullName, boolean force) {
        getMetadataList(new MetadataListReq(type), force);
        return componentsMap.get(type.name() + "-" + fullName);
    }

    public MetadataListResult getFolderedMetadataList(MetadataType type, boolean force) {
        // A foldered type is listed by first listing its folder type, then requesting one list per
        // folder.
        MetadataListResult folders = getMetadataList(MetadataListReq.from(type.getFolderType()), force, false);
        
        List<MetadataListReq> listRequests = folders.getComponents().stream().map(folder -> new MetadataListReq(type, folder.getName())).collect(Collectors.toList());
        return getMetadataList(listRequests, force, false);
    }
    
    public MetadataListResult getMetadataList(MetadataListReq req, boolean force) {
        return getMetadataList(listOf(req), force, false);
    }

    /**
     * Like getFolderedMetadataList but across several types, gathering every request first so they
     * are fetched in one call.
     */
    public MetadataListResult getMetadataListIncludedFoldered(List<MetadataType> types, boolean force) {
        List<MetadataListReq> requests = new ArrayList<>();
        for (MetadataType type: types) {
            if (type.isFolderedType()) {
                MetadataListResult folders = getMetadataList(MetadataListReq.from(type.getFolderType()), force, false);
                List<MetadataListReq> listRequests = folders.getComponents().stream().map(folder -> new MetadataListReq(type, folder.getName())).collect(Collectors.toList());
                requests.addAll(listRequests);
            } else {            
                requests.add(new MetadataListReq(type));
            }
        }
        return getMetadataList(requests, force, false);
    }
    
    /**
     * Serves each request from memory, then from its list file on disk, and sends the rest to the
     * server; with force every request goes to the server.
     */
    public MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean force,
            boolean factorInForceRequested) {

        MetadataListResult result = new MetadataListResult();
        // Fast path for a single cached, unforced request, skipping deduplication and the disk.
        if (reqs.size() == 1 && !force && metadataListsMap.containsKey(reqs.get(0).getKey())) {
            result.addAll(metadataListsMap.get(reqs.get(0).getKey()));
            return result;
        }

        // Deduplicated so the same type or folder is not listed twice in one call.
        reqs = reqs.stream().distinct().collect(Collectors.toList());

        List<MetadataListReq> typesToBeLoadedFromServer = new ArrayList<>();

        if (!force) {
            for (MetadataListReq req : reqs) {
                // When factoring in forceRequested, a type already fetched from the server since
                // the last clear bypasses both caches and is fetched again.
                if (factorInForceRequested && !isForceRequested(req.getType())) {
                    typesToBeLoadedFromServer.add(req);                    
                    continue;
                }                                

                String cacheKey = req.getKey();

                if (!metadataListsMap.containsKey(cacheKey)) {
                    MetadataList entry = readMetadataListFromDisk(req);

                    if (entry != null) {
                        // Disk hits are promoted to memory and their components indexed, so the
                        // next call takes the fast path.
                        metadataListsMap.put(cacheKey, entry.getComponents());

                        for (MetadataResource res : entry.getComponents())
                            componentsMap.put(res.getUniqueKey(), res);

                        result.addAll(entry.getComponents());
                    } else {
                        typesToBeLoadedFromServer.add(req);
                    }
                } else {
                    result.addAll(metadataListsMap.get(cacheKey));
                }
            }
        } else {
            typesToBeLoadedFromServer.addAll(reqs);
        }

        if (!typesToBeLoadedFromServer.isEmpty()) {
            List<MetadataResource> resources = getMetadataListFromServer(typesToBeLoadedFromServer, getThreads());
            result.addAll(resources);
            
            MultiMap<String, MetadataResource> resourcesMap = new MultiMap<>();
            for (MetadataResource res: resources) {
                // Results are grouped back into request keys the same way as in
                // getMetadataListFromServerAndSave, so memory mirrors the list files just written.
                if (res.getType().isFolderedType()) {
                    resourcesMap.put(MetadataListReq.getKey(res.getType(), res.getParent()), res);
                } else {
                    resourcesMap.put(MetadataListReq.getKey(res.getType(), null), res);
                }
                componentsMap.put(res.getUniqueKey(), res);
                forceRequested.put(res.getType(), true);
            }
            
            // Only keys with at least one component get a memory entry; an emptied request is read
            // back from its saved list file next time.
            for (String key: resourcesMap.keySet()) 
                metadataListsMap.put(key, resourcesMap.get(key));

            return result;
        }

        return result;
    }

    private List<String> getMissingMetadataFilesByFolder(String folder) {
        List<String> filesMissing = new ArrayList<>();

        // The folder string is both the lookup key for the type and, for foldered types, the
        // folder name in the request.
        MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(folder);

        if (type != null) {
            MetadataListResult result = getMetadataList(
                    listOf(type.isFolderedType() ? new MetadataListReq(type, folder) : new MetadataListReq(type)), false, false);
                    
            for (MetadataResource res : result.getComponents()) {
                if (!isMetadataFileExists(res.getFileName()))
                    filesMissing.add(res.getFileName());
            }

            return filesMissing;
        } else {
            return filesMissing;
        }
    }

    public String getOrgNamespace() {
        return getDescribeMetadata().getOrgNamespace();
    }

    /**
     * Thread count for list fetches comes from preferences, chosen by whether the connection is
     * production.
     */
    private int getThreads() {
        return conn.isProduction() ? Preferences.getThreadsProd() : Preferences.getThreadsNonProd();
    }

    public String getWorkspaceFile(String path) {
        // A null path is treated as empty, giving the metadata directory with a trailing slash.
        return getMetadataDir() + Dtils.ensurePrefix(Dtils.emptyIfNull(path), "/");
    }

    private String getWorkspaceDir(MetadataList list) {
        // The type's folder, plus "/F" for a foldered list with folder F.
        return getWorkspaceFile(list.getType().getFolder()
                + (Dtils.isBlank(list.getFolder()) ? "" : "/" + list.getFolder()));
    }
    
    private boolean isFolderType(String type) {
        return MetadataType.valueOf(type).isFolderType();
    }

    public boolean isMetadataFileNeedsToBeFetched(String fullName) {
        return true;
    }

    private boolean isMetadataFolder(String file) {
        MetadataType info = SfdcRefData.INSTANCE.getMetadataTypeByFolder(file);
        if (info != null)
            return true;
        else
            return false;
    }

    public boolean isMetadataListCached(MetadataType type) {
        return isMetadataListCached(type, null);
    }

    /**
     * Checks the list file on disk only, not the in-memory map.
     */
    public boolean isMetadataListCached(MetadataType type, String folder) {
        return getMetadataListFile(type, folder).exists();
    }

    public boolean isMetadataListLoaded() {
        return !metadataListsMap.isEmpty();
    }

    private MetadataHandler metaHandler() {
        return conn.getMetadataHandler();
    }

    /**
     * Deduplicates, then splits into batches of 500: 1200 files give batches of 500, 500 and 200,
     * run on min(3, connection threads) workers; a single batch runs on the calling thread.
     */
    private ReadMetadataFilesResult readMetadataFilesFromServer(List<String> files, IProgressMonitor monitor) {
        files = dedupe(files);        
        List<List<String>> batches = Lists.partition(files, 500);
        if (batches.size() == 1)
            return readMetadataFilesFromServerBatch(batches.get(0), monitor);
        
        ReadMetadataFilesResult result = new ReadMetadataFilesResult();
        ParallelExecutor executor = new ParallelExecutor("Read Metadata Files", Math.min(batches.size(), conn.getThreads()));
        for (List<String> batch: batches) {
            executor.submit(() -> {
                ReadMetadataFilesResult resp = readMetadataFilesFromServerBatch(batch, monitor);
                // Workers merge into one shared result, so each merge is done under its lock.
                synchronized(result) {
                    result.getFiles().addAll(resp.getFiles());
                    result.getFilesNotRead().addAll(resp.getFilesNotRead());
                    result.getErrors().addAll(resp.getErrors());
                }
            });
        }
        executor.await();
        
        return result;
    }
    
    /**
     * Failures are never thrown; any Throwable is added to the result's errors and the batch
     * returns with whatever it had set.
     */
    private ReadMetadataFilesResult readMetadataFilesFromServerBatch(List<String> files, IProgressMonitor monitor) {
        ReadMetadataFilesResult resp = new ReadMetadataFilesResult();
        try {
            // A path under lwc, classes, triggers or aura forces the retrieve route for the whole
            // batch, as does a batch above the sync limit.
            boolean anyAsyncOnlyFiles = files.stream().filter(name -> {
                return name.startsWith("lwc") || name.startsWith("classes") || name.startsWith("triggers") || name.startsWith("aura");
            }).findAny().isPresent();

            if (anyAsyncOnlyFiles || files.size() > MAX_SYNC_READ_FILE_COUNT) {
                MultiMap<String, String> filesReq = new MultiMap<>();
                for (String file : files) {
                    // Retrieve requests are grouped as type name to full names derived from each
                    // path.
                    filesReq.put(MetadataUtils.getMetadataTypeFromFile(file).name(),
                            MetadataUtils.getFullNameFromFile(file));
                }
    
                Map<String, List<String>> filesMap = filesReq.asMap();

                RetrieveResult result = metaHandler().retrieve(filesMap, null, null, monitor);
                List<String> filePaths = saveMetadataFiles(result);
                resp.setFiles(filePaths);
    
                // Listeners get the requested paths, not the saved ones.
                MetadataEvent event = new MetadataEvent();
                event.setConnection(conn);
                event.setFiles(files);
                EventService.instance.publish(Events.MetadataFile_Refreshed, event);
            } else {
                return readMetadataFilesFromServerSync(files, monitor);
            }
    
            return resp;
        } catch (Throwable e) {
            resp.getErrors().add(e);
            return resp;
        }
    }
    
    /**
     * Reads files through the synchronous read call, grouping full names by type; paths whose type
     * or name cannot be derived are logged and skipped, and if none remain an empty result is
     * returned.
     */
    private ReadMetadataFilesResult readMetadataFilesFromServerSync(List<String> files, IProgressMonitor monitor) {
        MultiMap<MetadataType, String> filesReq = new MultiMap<>();

        for (String file : files) {
            String fullName = MetadataUtils.getFullNameFromFile(file);
            MetadataType type = wrapSyncType(MetadataUtils.getMetadataTypeFromFile(file), fullName);

            if (type == null || fullName == null) {
                logger.warn("Type=" + type + " or fullName=" + fullName + " is null while fetching the file " + file
                        + " sync so ignoring it");
                continue;
            }
            
            filesReq.put(type, fullName);
        }

        if (filesReq.size() == 0) {
            return new ReadMetadataFilesResult();
        }

        List<Pair<MetadataType, Metadata>> results = new ArrayList<>();
        if (filesReq.size() > 1) {
            // One task per type, each reading its names in chunks of 10 and appending to the
            // shared results under a lock.
            ParallelExecutor executor = new ParallelExecutor("Read " + filesReq.size() + " Metadata Files...", filesReq.size());
            for (MetadataType type : filesReq.keySet()) {
                executor.submit(() -> {
                    for (List<String> fullNamesBatch : Lists.partition(filesReq.get(type), 10)) {
                        List<Metadata> batchMetadatas = metaHandler().readMetadataSync(type, fullNamesBatch, monitor);
                        synchronized(results) {
                            // Results are tagged with the unwrapped type so file names are built
                            // from the type the path came from.
                            results.addAll(batchMetadatas.stream().map((m) -> new Pair<MetadataType, Metadata>(unwrapSyncType(type), m)).collect(Collectors.toList()));
                        }
                    }
                });
            }
            executor.await();
        } else {
            // With one type, all its names are read in a single call with no chunking.
            MetadataType type = Dtils.listOf(filesReq.keySet()).get(0);
            List<Metadata> metadatas = metaHandler().readMetadataSync(type, filesReq.get(type), monitor);
            results.addAll(metadatas.stream().map((m) -> new Pair<MetadataType, Metadata>(unwrapSyncType(type), m)).collect(Collectors.toList()));
        }

        // Events fire only after the files are saved.
        List<String> filePaths = saveMetadataFiles(results, new File(getMetadataDir()));
        
        ReadMetadataFilesResult resp = new ReadMetadataFilesResult();
        resp.setFiles(filePaths);

        MetadataEvent event = new MetadataEvent();
        event.setConnection(conn);
        event.setFiles(files);
        EventService.instance.publish(Events.MetadataFile_Refreshed, event);

        return resp;
    }

    /**
     * Settings are read through a per-name type: full name Account becomes type AccountSettings;
     * if that name is not a valid type, null is returned and the file is skipped.
     */
    private MetadataType wrapSyncType(MetadataType type, String fullName) {
        MetadataType effectiveType = type;
        if (type == MetadataType.Settings) {
            String effName = fullName + "Settings";
            if (!MetadataType.isValid(effName)) {
                logger.warn("MetadataType " + effName + " is not valid but that is what we should be using to fetch " + type + " and " + fullName);
                return null;
            }
            effectiveType = MetadataType.valueOf(effName);
        }
        return effectiveType;
    }

    /**
     * Reverses wrapSyncType by mapping any settings-based type back to Settings.
     */
    private MetadataType unwrapSyncType(MetadataType type) {
        if (type.isSettingsBased()) {
            return MetadataType.Settings;
        }
        return type;
    }

    private MetadataFileInfo readMetadataFileObject(String componentType, String fullName) {
        File file = new File(getMetadataFileInfoDir() + "/" + componentType + "/" + fullName + ".json");
        if (file.exists()) {
            return tryOf(() -> JsonMapper.INSTANCE.readFile(file, MetadataFileInfo.class).get(), null);
        } else {
            return null;
        }
    }

    /**
     * Unless forced, only stale files are downloaded; every requested path is then classified by
     * whether it exists on disk, so a file kept from earlier counts as read even if its download
     * failed.
     */
    public ReadMetadataFilesResult readMetadataFiles(List<String> files, boolean force,
            IProgressMonitor monitor) {
        List<String> filesToBeRead = new ArrayList<>();
        for (String file : files) {
            if (!force && !isMetadataFileStale(file))
                continue;
            else
                filesToBeRead.add(file);
        }
        
        ReadMetadataFilesResult resp = new ReadMetadataFilesResult();
        if (!filesToBeRead.isEmpty()) {
            // Two files are named in the message, while three or more are shown as a count.
            String msg = filesToBeRead.size() < 3 ? filesToBeRead.toString() : filesToBeRead.size() + "";
            msg = "Reading " + msg + " Metadata files from server...";
            logger.info(conn.getLogMessage(msg));
            monitor.beginTask(msg, IProgressMonitor.UNKNOWN);

            ReadMetadataFilesResult result = readMetadataFilesFromServer(filesToBeRead, monitor);
            // Only errors are copied here; the file lists are rebuilt from disk below.
            resp.setErrors(result.getErrors());
        }

        for (String file : files) {
            if (isMetadataFileExists(file))
                resp.addFile(file);
            else
                resp.addFileNotRead(file);
        }

        return resp;
    }

    /**
     * A file that cannot be parsed is logged and returns null, so the caller falls back to the
     * server.
     */
    private MetadataList readMetadataListFromDisk(File file) {
        try {
            MetadataList list = jsonMapper.readFile(file, MetadataList.class).orElse(null);
            if (list != null) {
                list.getComponents().forEach(comp -> comp.setFullName(comp.getFullName()));
            }

            return list;
        } catch (Exception e) {
            logger.error("Exception while reading the metadata type list file " + file, e);
            return null;
        }
    }

    private MetadataList readMetadataListFromDisk(MetadataListReq req) {
        return readMetadataListFromDisk(getMetadataListFile(req.getType(), req.getFolder()));
    }

    private MetadataResource readMetadataListObject(String componentType, String fullName) {
        File file = new File(getMetadataListDir() + "/" + componentType + "/" + fullName + ".json");
        if (file.exists()) {
            return tryOf(() -> JsonMapper.INSTANCE.readFile(file, MetadataResource.class).get(),
                    null);
        } else {
            return null;
        }
    }
    
    public void refreshMetadataFiles(IProgressMonitor monitor) {
        
    }

    /**
     * Always goes to the server, then publishes the fresh list with the connection attached for
     * listeners.
     */
    public void refreshMetadataList(List<MetadataListReq> reqs, IProgressMonitor monitor) {
        MetadataListResult result = getMetadataList(reqs, true, false);
        result.setConnection(conn);
        EventService.instance.publish(Events.MetadataList_Refreshed, result);        
    }

    private DescribeMetadataResult saveDescribedMetadata(DescribeMetadataResult result) {
        // Written alongside the list caches; getDescribeMetadata does not read it back.
        jsonMapper.writeFile(new File(getMetadataListDir(), "describe-metadata.json"), result);
        return result;
    }

    /**
     * Records when a file was retrieved and its hashes, which isMetadataFileStale compares against
     * the component's last-modified date.
     */
    private void saveMetadataFileInfo(String file) {
        MetadataType type = MetadataUtils.getMetadataTypeFromFile(file);
        // For types that are not foldered or folders, the record is keyed by the main file, so
        // "classes/Foo.cls-meta.xml" is recorded as "classes/Foo.cls".
        if (!type.isFolderedType() && !type.isFolderType()) {
            file = stripSuffix(file, "-meta.xml");
        }
        MetadataFileInfo info = new MetadataFileInfo();
        info.setFileName(file);
        info.setRetrievedAt(ZonedDateTime.now());
        // Aura and lwc paths are bundle folders, so no hashes are taken for them.
        if (!file.startsWith("aura/") && !file.startsWith("lwc/")) {
            info.setFileHash(Dtils.getMd5FileHash(getWorkspaceFile(file)));
            info.setMetaXmlFileHash(Dtils.getMd5FileHash(getWorkspaceFile(file) + "-meta.xml"));
        }

        jsonMapper.writeFile(getMetadataFileInfoFile(file), info);
        // Updated in memory too, so the next staleness check sees the new retrieval time without
        // reading disk.
        fileInfosMap.put(file, info);
    }

    /**
     * Copies every retrieved file except package.xml into the metadata directory and records its
     * info; paths are relative to the retrieve directory.
     */
    private List<String> saveMetadataFiles(RetrieveResult result) {
        List<String> paths = new ArrayList<>();
        for (File file: Dtils.listFiles(result.getRetrieveDir())) {
            if (file.getName().equalsIgnoreCase("package.xml")) {
                continue;
            } else {
                String retrieveDir = result.getRetrieveDir().getAbsolutePath();
                String filePath = Dtils.relativize(retrieveDir, file.getAbsolutePath());
                MetadataUtils.copyMetadataFile(retrieveDir, getMetadataDir(), filePath);
                saveMetadataFileInfo(filePath);
                paths.add(filePath);
            }
        }
        
        return paths;
    }

    private List<String> saveMetadataFiles(List<Pair<MetadataType, Metadata>> results, File dir) {
        List<String> paths = new ArrayList<>();
        for (Pair<MetadataType, Metadata> result : results) {
            MetadataType type = result.getLeft();
            if (result.getRight() == null) {
                logger.warn("Metadata result is null for " + type);
                continue;
            }

            String fileName = MetadataUtils.getFileName(type, result.getRight().getFullName());
            Metadata metadata = result.getRight();
            // For types with content, the body goes to the file itself and is cleared first, so
            // the object serialized to -meta.xml no longer carries the body.
            if (metadata instanceof MetadataWithContent) {
                Dtils.writeFile(new File(dir, fileName),
                        ((MetadataWithContent) metadata).getContent());
                ((MetadataWithContent) metadata).setContent(null);
                MetadataUtils.writeFile(new File(dir, fileName + "-meta.xml"), result.getRight());
            } else if (type == MetadataType.LightningComponentBundle) {
                saveLwcComp(fileName, metadata.getFullName(), (LightningComponentBundle) metadata);
            } else if (type == MetadataType.AuraDefinitionBundle) {
                saveAuraComp(fileName, metadata.getFullName(), (AuraDefinitionBundle) metadata);
            } else {
                MetadataUtils.writeFile(new File(dir, fileName), result.getRight());
            }

            // Info is keyed by the file name from MetadataUtils.getFileName, which for bundles is
            // the bundle folder.
            saveMetadataFileInfo(fileName);
            paths.add(fileName);
        }

        return paths;
    }

    /**
     * Writes the bundle's markup and each non-null part as separate files in a folder under the
     * metadata directory, clearing each part once written so the final meta XML holds only the
     * descriptor.
     */
    private void saveAuraComp(String dirName, String fullName, AuraDefinitionBundle aura) {
        File dir = new File(getMetadataDir(), dirName);
        dir.mkdirs();

        String markupExtn = null;
        switch (aura.getType()) {
        case Application:
            markupExtn = ".app";
            break;
        case Component:
            markupExtn = ".cmp";
            break;
        case Event:
            markupExtn = ".evt";
            break;
        case Interface:
            markupExtn = ".intf";
            break;
        case Tokens:
            markupExtn = ".tokens";
            break;
        default:
            break;
        }

        // An unmapped bundle type throws, which the batch reader records as an error, leaving
        // parts written earlier on disk.
        if (markupExtn == null)
            throw new UnsupportedOperationException("Unsupported Aura markup type " + aura.getType());

        Dtils.writeFile(new File(dir, fullName + markupExtn), aura.getMarkup());
        aura.setMarkup(null);

        if (aura.getControllerContent() != null) {
            Dtils.writeFile(new File(dir, fullName + "Controller.js"), aura.getControllerContent());
            aura.setControllerContent(null);
        }

        if (aura.getDesignContent() != null) {
            Dtils.writeFile(new File(dir, fullName + ".design"), aura.getDesignContent());
            aura.setDesignContent(null);
        }

        if (aura.getDocumentationContent() != null) {
            Dtils.writeFile(new File(dir, fullName + ".auradoc"), aura.getDocumentationContent());
            aura.setDocumentationContent(null);
        }

        if (aura.getHelperContent() != null) {
            Dtils.writeFile(new File(dir, fullName + "Helper.js"), aura.getHelperContent());
            aura.setHelperContent(null);
        }

        if (aura.getRendererContent() != null) {
            Dtils.writeFile(new File(dir, fullName + "Renderer.js"), aura.getRendererContent());
            aura.setRendererContent(null);
        }

        if (aura.getStyleContent() != null) {
            Dtils.writeFile(new File(dir, fullName + ".css"), aura.getStyleContent());
            aura.setStyleContent(null);
        }

        if (aura.getSVGContent() != null) {
            Dtils.writeFile(new File(dir, fullName + ".svg"), aura.getSVGContent());
            aura.setSVGContent(null);
        }

        // The meta file is named after the markup file, such as Foo.cmp-meta.xml.
        MetadataUtils.writeFile(new File(dir, fullName + markupExtn + "-meta.xml"), aura);
    }

    /**
     * Creates the bundle folder, then writes each resource at its own file path resolved against
     * the metadata directory.
     */
    private void saveLwcComp(String compName, String fullName, LightningComponentBundle lwc) {
        File dir = new File(getMetadataDir(), compName);
        dir.mkdirs();

        for (LwcResource res : lwc.getLwcResources().getLwcResource()) {
            Dtils.writeFile(new File(getMetadataDir(), res.getFilePath()), res.getSource());
        }
    }

    private void saveMetadataList(MetadataList list) {
        // Stamps the save time before writing the list file for its type and folder.
        list.setSavedAt(ZonedDateTime.now());
        jsonMapper.writeFile(getMetadataListFile(list).getAbsolutePath(), list);
    }

    public boolean isMetadataFileExists(String file) {
        return new File(getMetadataDir(), file).exists();
    }

    private File getMetadataFile(String path) {
        return new File(getMetadataDir(), path);
    }

    private File getMetadataXmlFile(String path) {
        return new File(getMetadataDir(), path + "-meta.xml");
    }

    /**
     * Returns null for a null component, the default unfiled$public folder, or a component no
     * longer in the list; returns empty content when its file could not be put on disk.
     */
    public MetadataComponentContent getMetadataContent(MetadataResource comp, boolean force, IProgressMonitor monitor) {
        if (comp == null)
            return null;

        if (comp.getType().isFolderType() && comp.getFullName().equals("unfiled$public"))
            return null; // Skip the default folder

        // Look up the latest component from the type list, since the passed comp
        // may be an older copy, and ensure the content is downloaded if the local
        // file is stale
        
        MetadataComponentContent content = new MetadataComponentContent();
        
        // The current copy of the component is looked up from the list because the one passed in
        // may be older; force also refreshes the list from the server.
        MetadataResource newRes = getMetadataComponent(comp.getType(), comp.getFullName(), force);         
        if (newRes == null)
            return null;
        
        // A folder type's content lives in its -meta.xml file.
        String fileName = comp.getType().isFolderType() ? newRes.getFileName() + "-meta.xml" : newRes.getFileName();        
        ReadMetadataFilesResult result = readMetadataFiles(listOf(fileName), force, monitor);            
        if (result.getFiles().isEmpty()) {
            return content;
        } else {
            // Reads with the component passed in, not the refreshed copy.
            return metadataCopier.readMetadataComponent(new File(getMetadataDir()), comp);
        }
    }

    /**
     * Downloads every given component regardless of staleness or local presence.
     */
    public ReadMetadataFilesResult refreshMetadata(List<MetadataResource> comps, IProgressMonitor monitor) {
        return readMetadataFilesFromServer(comps.stream().map(MetadataUtils::getFileName).collect(Collectors.toList()),
                monitor);
    }

    /**
     * Downloads only components whose files are not yet on disk.
     */
    public ReadMetadataFilesResult fetchMissingMetadata(List<MetadataResource> comps, IProgressMonitor monitor) {
        return fetchMissingMetadataFiles(
                comps.stream().map(MetadataUtils::getFileName).collect(Collectors.toList()), monitor);
    }

}
