/*
 * Multi-page editor that opens one or more debug log files and shows parsed views of them as tabs.
 * init resolves the editor input into a DebugLogEditorInput and registers each file before the
 * part is initialised. createPages shows a single "Parsing..." page whose container hosts the
 * parse run via Utils.runInExecutingWidget; the follow-up step posted through Utils.syncExec
 * replaces that page with the result tabs once content is set. widgetsMap links page indexes to
 * the composites built by createPage so that pageChange can call init() on widgets that implement
 * Initable.
 */
package com.raldefen.renrotix.ui.editor.debuglogeditor;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.debuglogs.DebugLogCallStackWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogErrorsWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogExecutedUnitsWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogLimitsWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogListWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogOverviewWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogParser;
import com.raldefen.renrotix.internal.debuglogs.DebugLogTreeWidget;
import com.raldefen.renrotix.internal.debuglogs.EditorWidgetPart;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.StringEditorInput;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.handler.FileTypesService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;

public class DebugLogEditor extends MultiPageEditorPart {

    public static final String ID = "com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorMultiPage";
    /**
     * Static, so one parser instance is shared by every open editor.
     */
    private static DebugLogParser parser = new DebugLogParser();

    private DebugLogEditorInput input;

    private DebugLogContent content;

    private DebugLogListWidget listWidget;
    private DebugLogTreeWidget treeWidget;
    private DebugLogCallStackWidget callStackWidget;

    /**
     * Maps page index to a holder that is filled only when that page's control is built; entries
     * come only from createPage, never from createEditorPage.
     */
    private Map<Integer, AtomicReference<Composite>> widgetsMap = new HashMap<>();

    private RfeMarginComposite container;

    @Override
    public void setFocus() {
    }

    @Override
    public void doSave(IProgressMonitor monitor) {

    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Any input that is not a DebugLogEditorInput is cast to FileStoreEditorInput, so other
        // input types fail here with a ClassCastException.
        if(input instanceof DebugLogEditorInput) {
            this.input = (DebugLogEditorInput) input;
        } else {
            this.input = new DebugLogEditorInput(Utils.getFile((FileStoreEditorInput) input), new OpenDebugLogsOptions());
        }

        // Each file is marked as a debug log and added to recent files before the part is
        // initialised.
        for (File file : this.input.getFiles()) {
            FileTypesService.instance.setDebugLog(file);
            RecentFilesService.INSTANCE.addToRecentFiles(file);
        }

        // The site receives the input as passed in, not this.input, so getEditorInput() later
        // returns that input.
        super.init(site, input);

        setPartName(this.input.getName());
        setTitleImage(UIResources.getImage("icons2/startDebugger.png;icons2/startDebugger_dark.png"));
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    protected void createPages() {
        ((CTabFolder) getContainer()).setTabPosition(SWT.TOP);
        ((CTabFolder) getContainer()).setBorderVisible(true);
        // The free edition gets one error page and never parses.
        if (LicenseService.INSTANCE.isFree()) {
            createPage("Overview", null,
                    (parent) -> new ErrorText(parent, "Debug Log viewer is not supported in Free edition"));
            return;
        }

        createPage("Parsing...", "local_history_mode.gif", (comp) -> {
            container = new RfeMarginComposite(comp);
            return container;
        });

        Utils.runInExecutingWidget(container, "Parsing Debug Logs...", (monitor) -> {
            // content is set here and read by createDebugLogPages, which runs only after this
            // assignment.
            this.content = parser.parse(input, monitor);

            Utils.syncExec(()-> {
                // If the editor was closed during parsing the container is disposed, and no pages
                // are built.
                if(Utils.isDisposed(container))
                    return;

                // Removing the placeholder leaves no pages, so the result tabs are numbered from
                // 0; Overview takes index 0 and overwrites the placeholder's widgetsMap entry.
                removePage(0);
                createDebugLogPages();
            });

        });

    }

    private void createDebugLogPages() {

        // A truncated log is flagged by tinting the whole tab folder.
        if (content.isMaxLogReached()) {
            ((CTabFolder) getContainer()).setBackground(UIResources.getColor("#fffde1"));
        }

        createPage("Overview", "local_history_mode.gif", (comp) -> {
            return new DebugLogOverviewWidget(comp, this.content);
        });

        // Errors and User Debug get an empty StringEditorInput because their widgets are built
        // from content directly.
        createEditorPage("Errors", "errors.gif", new DebugLogErrorsWidget(content), new StringEditorInput(""));
        createEditorPage("User Debug", "cu_obj.gif", new DebugLogUserDebugWidget(content), new StringEditorInput(""));

        createPage("Limits", "choice_sc_obj.gif", (parent) -> new DebugLogLimitsWidget(parent, content));
        createPage("List", "application_view_detail.png", (parent) -> this.listWidget = new DebugLogListWidget(parent, content));
        createPage("Call Stack", "ch_callees.gif", (parent) -> this.callStackWidget = new DebugLogCallStackWidget(parent, content));
        createPage("Executed Units", "thread_obj.gif", (parent) -> new DebugLogExecutedUnitsWidget(parent, content));
        createEditorPage("Raw", "task_obj.gif", new DebugLogRawWidget(), new StringEditorInput(content.getRawLog()));

        // With the order above, index 0 is Overview, 1 Errors and 2 User Debug, so the editor
        // opens on User Debug; adding or reordering pages changes which tab this selects.
        setActivePage(2);
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);

        // Editor pages have no map entry and unbuilt pages have an empty holder, so both are
        // skipped; Initable widgets get init() on every switch to their page, not only the first.
        AtomicReference<Composite> widget = widgetsMap.get(newPageIndex);
        if (widget != null && widget.get() != null && widget.get() instanceof Initable) {
            ((Initable)widget.get()).init();
        }

    }

    /**
     * The AtomicReference is a mutable holder the creator lambda can fill once the control is
     * built; on an exception no page is added, so later pages take lower indexes.
     */
    private void createPage(String label, String image, Function<Composite, Composite> widgetCreator) {
        try {
            AtomicReference<Composite> widget = new AtomicReference<>();
            EditorWidgetPart part = new EditorWidgetPart((parent) -> {
                Composite control =  widgetCreator.apply(parent);
                widget.set(control);
            });
            int index =addPage( part, getEditorInput());
            setPageText(index, label);
            setPageImage(index, UIResources.getImage(image));
            widgetsMap.put(index, widget);
        }  catch (Exception e) {
            Utils.handleException(e);
        }
    }

    /**
     * Pages added here are not put in widgetsMap, so pageChange never calls init() on them.
     */
    private void createEditorPage(String label, String image, ExtensionBasedTextEditor editor, IEditorInput input) {
        try{
            int index = addPage(editor, input);
            setPageText(index, label);
            setPageImage(index, UIResources.getImage(image));
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }


}
