/*
 * Runs text searches over the retrieved metadata folders of one or more connections through the
 * Eclipse search framework, and keeps a saved history of the requests. A caller can leave a
 * pending request with setSearchRequest, and getAndClearSearchRequest hands it out once. Each
 * search first adds the request to the history and saves it. Then newQuery builds a working set of
 * metadata folders, combines it with the file name patterns into a text search scope, and asks the
 * preferred query provider for a query. search runs that query in the background, while
 * searchAndReplace runs it in the foreground and then opens the replace action on the result page.
 */
package com.raldefen.renrotix.internal.metadata.search;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.metadata.search.model.MetadataSearchHistoryContent;
import com.raldefen.renrotix.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.ProjectService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.search.internal.ui.SearchMessages;
import org.eclipse.search.internal.ui.text.FileSearchPage;
import org.eclipse.search.internal.ui.text.FileSearchResult;
import org.eclipse.search.internal.ui.text.ReplaceAction;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataSearchService {
    /**
     * Prefix of every working set name built here; performShutdownCleanup removes any workbench
     * working set whose name starts with it.
     */
    private static final String WSET_PREFIX = "Metadata - ";
    private static final Logger logger = LoggerFactory.getLogger(MetadataSearchService.class);
    /**
     * Eagerly created shared instance; the constructor is private, so all callers, the widget
     * included, go through this field.
     */
    public static MetadataSearchService instance = new MetadataSearchService();
    /**
     * Pending request passed from one caller to the next widget; it is reset to null on each read.
     */
    private MetadataSearchRequest searchRequest;
    private MetadataSearchHistoryContent searchHistory;
    /**
     * Working sets created during this session, kept so shutdown cleanup can remove them.
     */
    private List<IWorkingSet> workingSets;

    private MetadataSearchService() {
        workingSets = new ArrayList<IWorkingSet>();
        // Loaded once from the metadata search history file; each later change goes through save,
        // which writes the whole history object back to that same file.
        searchHistory = WorkspaceManager.INSTANCE.readObjectIgnoreErrors(
            WorkspaceManager.INSTANCE.getMetadataSearchHistoryFile(),
            MetadataSearchHistoryContent.class);
    }

    public void setSearchRequest(MetadataSearchRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    /**
     * Returns the pending request and resets it, so a second call without a new setSearchRequest
     * returns null.
     */
    public MetadataSearchRequest getAndClearSearchRequest() {
        MetadataSearchRequest bkp = searchRequest;
        searchRequest = null;
        return bkp;
    }

    /**
     * History is saved before the query is built, so the request is recorded even if building the
     * query throws; working set creation and project refreshes happen inside the Utils.syncExec
     * callback, because newQuery is called there.
     */
    public void search(MetadataSearchRequest req, IProgressMonitor monitor) {
        addSearchHistory(req);
        Utils.syncExec(() -> {
            NewSearchUI.runQueryInBackground(newQuery(req, monitor));
        });
    }

    private ISearchQuery newQuery(MetadataSearchRequest req, IProgressMonitor monitor) {
        IWorkingSet wset = createWorkingSet(req, monitor);
        // An empty pattern list gets "*" so the scope matches every file name; this adds to the
        // request's own list.
        if (Dtils.isBlank(req.getFileNames())) {
            req.getFileNames().add("*");
        }
        String[] extns = req.getFileNames().toArray(new String[req.getFileNames().size()]);
        // The final false keeps derived resources out of the scope.
        FileTextSearchScope scope = FileTextSearchScope.newSearchScope(new IWorkingSet[] { wset },
            extns, false);
        // Whole word is passed as false whenever regular expression is on, e.g. whole word and
        // regex both checked gives a plain regex search.
        TextSearchPageInput input = new TextSearchPageInput(req.getSearchText(),
            req.isCaseSensitive(), req.isRegularExpression(),
            req.isWholeWord() && !req.isRegularExpression(), false, scope);

        try {
            return TextSearchQueryProvider.getPreferred().createQuery(input);
        } catch (CoreException e) {
            // CoreException is checked, so it is rethrown unchecked and escapes from search or
            // searchAndReplace.
            throw new RuntimeException(e);
        }
    }

    private void addSearchHistory(MetadataSearchRequest req) {
        searchHistory.add(req);
        save();
    }

    private void save() {
        WorkspaceManager.INSTANCE.saveObject(WorkspaceManager.INSTANCE.getMetadataSearchHistoryFile(),
            searchHistory);
    }

    public List<MetadataSearchRequest> getSearchHistory() {
        return searchHistory.getEntries();
    }

    /**
     * An existing working set with the same name is returned as is, so two requests with the same
     * scope name reuse the first set even if their connections or folders differ. Otherwise it
     * resolves connection names, connects and refreshes each project, and collects folders into a
     * new set.
     */
    private IWorkingSet createWorkingSet(MetadataSearchRequest req, IProgressMonitor monitor) {
        String wsetName = getWorkingSetName(req);
        IWorkingSetManager mgr = getWorkingSetManager();
        IWorkingSet wset = mgr.getWorkingSet(wsetName);
        if (wset != null) {
            return wset;
        }

        List<String> conns = new ArrayList<String>();
        // No connections in the request means every currently connected connection is searched.
        if (req.getConnections().isEmpty()) {
            conns.addAll(ConnectionService.INSTANCE.getConnectedConnections().stream()
                .map(conn -> conn.getName()).collect(Collectors.toList()));
        } else {
            conns.addAll(req.getConnections());
        }

        List<IResource> resources = new ArrayList<>();
        for (String conn : conns) {
            ConnectionService.INSTANCE.getConnectionByNameCheck(conn).ensureConnected();
            ProjectService.instance.refreshProject(conn, monitor);
            IProject proj = ProjectService.instance.getProject(conn);
            IFolder metadata = proj.getFolder("metadata");
            // No folders means the whole metadata folder; otherwise one subfolder per name, e.g.
            // two connections and folders [classes, pages] give four resources.
            if (req.getFolders().isEmpty()) {
                resources.add(metadata);
            } else {
                for (String folder : req.getFolders()) {
                    resources.add(metadata.getFolder(folder));
                }
            }
        }

        wset = mgr.createWorkingSet(wsetName,
            resources.toArray(new IResource[resources.size()]));
        // Recorded so performShutdownCleanup removes it as well.
        workingSets.add(wset);
        return wset;
    }

    private String getWorkingSetName(MetadataSearchRequest req) {
        return new StringBuilder(WSET_PREFIX).append(req.getScopeName()).toString();
    }

    private IWorkingSetManager getWorkingSetManager() {
        return PlatformUI.getWorkbench().getWorkingSetManager();
    }

    /**
     * Removes every workbench working set carrying the prefix, then each set recorded in
     * workingSets.
     */
    public void performShutdownCleanup() {
        logger.info("Cleaning up Metadata Search Working Sets...");
        IWorkingSetManager mgr = getWorkingSetManager();
        for (IWorkingSet set : mgr.getAllWorkingSets()) {
            if (set.getName().startsWith(WSET_PREFIX)) {
                logger.info("Removing working set " + set.getName());
                mgr.removeWorkingSet(set);
            }
        }

        for (IWorkingSet set : workingSets) {
            logger.info("Removing working set " + set.getName());
            mgr.removeWorkingSet(set);
        }
    }

    /**
     * Clears and immediately rewrites the history file, so the cleared state persists.
     */
    public void clearHistory() {
        searchHistory.clear();
        save();
    }

    /**
     * Runs the query in the foreground within the given runnable context and, unless it was
     * cancelled, opens the replace action for the file search result.
     */
    public void searchAndReplace(IRunnableContext context, MetadataSearchRequest req) {
        addSearchHistory(req);
        //@formatter:off
        IStatus status = NewSearchUI.runQueryInForeground(
            context,
            newQuery(req, new NullProgressMonitor()));
        //@formatter:on
        if (status.matches(IStatus.CANCEL)) {
            return;
        }

        if (!status.isOK()) {
            ErrorDialog.openError(Utils.getMainShell(),
                SearchMessages.TextSearchPage_replace_searchproblems_title,
                SearchMessages.TextSearchPage_replace_runproblem_message, status);
        }

        // Posted to the current display, so the replace dialog opens after this method returns;
        // Display.getCurrent() is non-null only on a UI thread, so this method must be called
        // there.
        Display.getCurrent().asyncExec(() -> {
            ISearchResultViewPart view = NewSearchUI.activateSearchResultView();
            if (view != null) {
                ISearchResultPage page = view.getActivePage();
                // Only a FileSearchPage gives the FileSearchResult that ReplaceAction needs; any
                // other active page leaves replace undone.
                if (page instanceof FileSearchPage) {
                    FileSearchPage filePage = (FileSearchPage)page;
                    new ReplaceAction(filePage.getSite().getShell(),
                        (FileSearchResult)filePage.getInput(), null).run();
                }
            }
        });
    }
}
