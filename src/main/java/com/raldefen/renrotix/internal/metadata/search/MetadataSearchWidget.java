/*
 * Builds the form where a metadata search request is entered: search text with case, whole word
 * and regex options, then connection, folder and file name pattern fields written as
 * comma-separated lists. On construction it fills the form from a pending request in
 * MetadataSearchService, or else from the first history entry, using the editor selection when the
 * text is blank. A History menu refills the form from any saved request, and the Choose buttons
 * open pickers that write the chosen items back as comma-separated text. getSearchRequest turns
 * the current field values into a new request, and validate checks only that search text is
 * present.
 */
package com.raldefen.renrotix.internal.metadata.search;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.renrotix.internal.common.ItemPickerDialog;
import com.raldefen.renrotix.internal.common.ItemPickerOptions;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.widgets.ComboHistory;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MetadataSearchWidget extends ConnectionColorComposite {
    private Button chkWholeWord;
    private Button chkRegularExpression;
    private Button chkCaseSensitive;
    /**
     * Each combo is a ComboHistory with its own key; the connection, folder and pattern combos
     * hold comma-separated values that getSearchRequest splits with Dtils.fromCsv.
     */
    private ComboHistory cboSearch;
    private ComboHistory cboFolders;
    private ComboHistory cboFileNamePatterns;
    private ComboHistory cboConns;

    public MetadataSearchWidget(Composite parent) {
        super(parent, null);
        // Two columns: the left holds labels and combos, the right holds the History toolbar,
        // Choose buttons or empty filler labels.
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

        //@formatter:off()
        Label lblNote = new Label(this, SWT.WRAP);
        lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lblNote.setText(
            "Note that it will only search metadata files which have already been retrieved. \n"
            + "If they are not retrieved yet or outdated, then you will not get accurate results.\n"
            + "If you want to get accurate results, make sure you refresh the folders before search.");
        // Empty labels fill the right-hand cells so the next label starts a new grid row; the same
        // filler pattern repeats below.
        new Label(this, SWT.NONE);
        new Label(this, SWT.NONE);

        Label lblContainingText = new Label(this, SWT.NONE);
        lblContainingText.setText("Containing Text:");
        new Label(this, SWT.NONE);
        Label lblWildcards = new Label(this, SWT.NONE);
        lblWildcards.setText("* = any string, ? = any character, \\ = escape for literals [* ?]");
        new Label(this, SWT.NONE);
        cboSearch = new ComboHistory(this, "metadataSearchText", null);
        cboSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        RfeToolBar tb = new RfeToolBar(this);

        tb.addMenu("History", null, mgr -> addSearchHistoryMenuItems(mgr));
        tb.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

        Composite compOptions = new Composite(this, SWT.NONE);
        // The options row spans both columns with zero margins, so its three checkboxes line up
        // with the fields above.
        compOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        GridLayout gl_compOptions = new GridLayout(3, false);
        gl_compOptions.marginHeight = 0;
        gl_compOptions.marginWidth = 0;
        compOptions.setLayout(gl_compOptions);
        chkCaseSensitive = new Button(compOptions, SWT.CHECK);
        chkCaseSensitive.setText("Case Sensitive");
        chkWholeWord = new Button(compOptions, SWT.CHECK);
        chkWholeWord.setText("Whole Word");
        chkRegularExpression = new Button(compOptions, SWT.CHECK);
        chkRegularExpression.setText("Regular Expression");

        new Label(this, SWT.NONE);
        new Label(this, SWT.NONE);
        Label lblInConnections = new Label(this, SWT.NONE);
        lblInConnections.setText("In Connections: (comma separated values, empty searches all)");
        new Label(this, SWT.NONE);

        cboConns = new ComboHistory(this, "metadataSearchConnections", null);
        cboConns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        cboConns.addModifyListener(Utils.newModifyListener(val -> updateConnectionColor(val)));
        Button btnSelectConns = new Button(this, SWT.NONE);
        btnSelectConns.setText("Choose");
        btnSelectConns.addSelectionListener(Utils.newSelectionAdapter(e -> selectConnections()));

        Label lblInFolders = new Label(this, SWT.NONE);
        lblInFolders.setText("In Folders: (comma separated values, empty searches all)");
        new Label(this, SWT.NONE);

        cboFolders = new ComboHistory(this, "metadataSearchFolders", null);
        cboFolders.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        Button btnSelectFolders = new Button(this, SWT.NONE);
        btnSelectFolders.setText("Choose");

        Label lblFileNamePatterns = new Label(this, SWT.NONE);
        lblFileNamePatterns.setText("In File names: (comma separated values, empty searches all)");
        new Label(this, SWT.NONE);

        Label lblAny = new Label(this, SWT.NONE);
        lblAny.setText("* = any string, ? = any character, !x = excluding x");
        new Label(this, SWT.NONE);

        cboFileNamePatterns = new ComboHistory(this, "metadataSearchFileNamePatterns", null);
        // Defaults to "*" so a fresh form matches every file name; syncModelToUI may overwrite it
        // below.
        cboFileNamePatterns.setText("*");
        cboFileNamePatterns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        new Label(this, SWT.NONE);

        btnSelectFolders.addSelectionListener(Utils.newSelectionAdapter(e -> selectFolders()));

        // Reading the pending request also clears it in the service, so it seeds only this one
        // widget.
        MetadataSearchRequest req = MetadataSearchService.instance.getAndClearSearchRequest();
        if (req != null && Dtils.isBlank(req.getSearchText())) {
            req.setSearchText(Utils.getEditorSelection());
        }

        // Without a pending request, the first history entry is reused with the editor selection
        // as its text. With one, its text is kept (a blank one was filled above), and when the
        // current connection has a name, its connections are narrowed to that name.
        if (req == null) {
            req = Dtils.firstOrNull(MetadataSearchService.instance.getSearchHistory());
            if (req != null) {
                req.setSearchText(Utils.getEditorSelection());
            }
        } else {
            // getCurrentConnection must return non-null here, since getName is called on its
            // result directly.
            String connName = ConnectionService.INSTANCE.getCurrentConnection().getName();
            if (connName != null) {
                req.setConnections(Dtils.listOf(connName));
            }
        }

        // A null request, meaning no pending one and an empty history, leaves the defaults in
        // place because syncModelToUI returns early.
        syncModelToUI(req);
        updateConnectionColor(cboConns.getText());
    }

    private void updateConnectionColor(String val) {
    }

    /**
     * Preselects the connections already typed in the field and drops names that do not resolve to
     * a connection. On OK it writes the chosen names back sorted and comma-joined, e.g. picking b
     * then a gives "a,b".
     */
    private void selectConnections() {
        // @formatter:off

        ItemPickerOptions<Connection> options = new ItemPickerOptions<>();
        List<Connection> selectedConns = new ArrayList<>();
        if (Dtils.isNotBlank(cboConns.getText())) {
            selectedConns = Dtils.fromCsv(cboConns.getText()).stream()
                .map(connName -> ConnectionService.INSTANCE.getConnectionByName(connName))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        }

        options.setTitle("Select one or more connections")
            .setAvailableItems(ConnectionService.INSTANCE.getConnections())
            .setLabelProvider(Utils.newLabelProvider(conn -> ((Connection)conn).getName(),
                conn -> ImageProvider.getViewerImage(conn)))
            .setSelectedItems(selectedConns);

        ItemPickerDialog<Connection> dialog = new ItemPickerDialog<>(Utils.getMainShell(),
            options);
        // Cancelling leaves the field unchanged.
        if (!Utils.isOk(dialog.open())) {
            return;
        }

        cboConns.setText(dialog.getSelection().stream().map(conn -> conn.getName()).sorted().collect(Collectors.joining(",")));

        // @formatter:on
    }

    /**
     * Builds the History menu: one item per saved request that refills the form, then a separator
     * and Clear History; with no history the menu gets no items at all, not even Clear History.
     */
    private void addSearchHistoryMenuItems(RfeMenuManager mgr) {
        List<MetadataSearchRequest> history = MetadataSearchService.instance.getSearchHistory();
        if (history == null || history.isEmpty()) {
            return;
        }

        for (MetadataSearchRequest req : history) {
            mgr.add(req.getDisplayName(), () -> syncModelToUI(req));
        }

        mgr.separator();

        mgr.add("Clear History", this::clearSearchHistory);
    }

    /**
     * Clears only after the user confirms; clearHistory also rewrites the saved history file.
     */
    private void clearSearchHistory() {
        if (Utils.openQuestion("Clear History?",
            "Are you sure you want to clear all Metadata Search History?")) {
            MetadataSearchService.instance.clearHistory();
        }
    }

    /**
     * Copies a request into the form. Blank text falls back to the editor selection or an empty
     * string. Blank connections and folders leave those fields unchanged, while blank file names
     * reset the pattern field to "*"; the three checkboxes are always overwritten.
     */
    private void syncModelToUI(MetadataSearchRequest entry) {
        if (entry == null) {
            return;
        }

        if (Dtils.isNotBlank(entry.getSearchText())) {
            cboSearch.setText(entry.getSearchText());
        } else {
            cboSearch.setText(Dtils.emptyIfNull(Utils.getEditorSelection()));
        }

        chkCaseSensitive.setSelection(entry.isCaseSensitive());
        chkRegularExpression.setSelection(entry.isRegularExpression());
        chkWholeWord.setSelection(entry.isWholeWord());

        if (Dtils.isNotBlank(entry.getConnections())) {
            cboConns.setText(Dtils.toCsv(entry.getConnections()));
        }

        if (Dtils.isNotBlank(entry.getFolders())) {
            cboFolders.setText(Dtils.toCsv(entry.getFolders()));
        }

        if (Dtils.isNotBlank(entry.getFileNames())) {
            cboFileNamePatterns.setText(Dtils.toCsv(entry.getFileNames()));
        } else {
            cboFileNamePatterns.setText("*");
        }
    }

    @Override
    protected void checkSubclass() {}

    /**
     * Offers each distinct, non-null folder from the metadata type infos, sorted, with the folders
     * already typed preselected; on OK the selection replaces the field as comma-separated text.
     */
    private void selectFolders() {
        List<String> allFolders = SfdcRefData.INSTANCE.getMetadataTypeInfos().stream()
            .map(t -> t.getFolder()).filter(Objects::nonNull)
            .distinct().sorted().collect(Collectors.toList());

        ListSelectionOptions<String> options = new ListSelectionOptions<>();
        options.setAvailableItems(allFolders);
        options.setImageProvider(e -> UIResources.getImage("activity_category.gif"));
        options.setSelectedItems(Dtils.fromCsv(cboFolders.getText()));
        ListSelectionDialog2<String> dialog = new ListSelectionDialog2<String>(
            Utils.getMainShell(), "Select Folders",
            "Select list of metadata folders to search for", options);

        if (Utils.isOk(dialog.open())) {
            cboFolders.setText(Dtils.toCsv(dialog.getSelection()));
        }
    }

    /**
     * Only the search text is required; when it is blank, focus moves to it and false is returned.
     */
    public boolean validate() {
        if (Dtils.isBlank(cboSearch.getText())) {
            cboSearch.setFocus();
            return false;
        }
        return true;
    }

    @Override
    public boolean setFocus() {
        return cboSearch.setFocus();
    }

    /**
     * Builds a fresh request from the current widget state rather than reusing the one loaded into
     * the form; the service treats empty connection and folder lists as all connected connections
     * and whole metadata folders.
     */
    public MetadataSearchRequest getSearchRequest() {
        cboFileNamePatterns.setFocus();
        cboSearch.setFocus();

        MetadataSearchRequest entry = new MetadataSearchRequest();
        entry.setSearchText(cboSearch.getText());
        entry.setCaseSensitive(chkCaseSensitive.getSelection());
        entry.setRegularExpression(chkRegularExpression.getSelection());
        entry.setWholeWord(chkWholeWord.getSelection());
        entry.setConnections(Dtils.fromCsv(cboConns.getText()));
        entry.setFolders(Dtils.fromCsv(cboFolders.getText()));
        entry.setFileNames(Dtils.fromCsv(cboFileNamePatterns.getText()));
        return entry;
    }
}
