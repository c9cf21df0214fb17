/*
 * Path input widget: a single-line text field, or a multi-line LongText when the options ask for
 * many paths, next to a Browse drop-down. Its popup menu offers file or folder dialogs, recent
 * files, predefined paths, preview and open actions and variable placeholders. Menu choices pass
 * through setPathInternal, which adds the configured extension, writes the text via appendPath and
 * then calls notifyPathChange. notifyPathChange also runs on focus loss and calls the listener
 * only when the text differs from the last value it reported. getPath falls back to the initial
 * path and records every read in RecentFilesService.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.RunVar;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.editor.csveditor.CsvPreviewDialog;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PathPicker extends Composite {
  /**
   * Index-aligned with filterNames: addFilter appends to both lists, and browse passes them
   * together to the file dialog.
   */
  private List<String> filterExtns = new ArrayList<>();
  private List<String> filterNames = new ArrayList<>();
  private Text txtFile;
  /**
   * Only setReadOnly pushes this flag to a control, and then only to the single-line text field.
   */
  private boolean readOnly = true;
  private Shell shell;
  /**
   * Companion buttons set by callers; each time browse starts, selectDeselect clears this one and
   * selects btnOnFocusSelect.
   */
  private Button btnOnFocusDeselect;
  private Button btnOnFocusSelect;
  private Consumer<String> pathSelectionListener;
  /**
   * Last value handed to pathSelectionListener. It is null until the first notification, so the
   * first focus loss reports even an empty text.
   */
  private String notifiedPath;
  private PathPickerOptions options;
  private ToolBar toolBar;
  private LongText txtFiles;

  public PathPicker(Composite parent, PathPickerOptions inOptions) {
    super(parent, SWT.NONE);
    super.setBackground(UIResources.getColorWidgetBg());

    // A null options argument falls back to defaults, so later code reads options without null
    // checks.
    inOptions = Dtils.firstNotNull(inOptions, new PathPickerOptions());
    options = inOptions;
    shell = parent.getShell();
    // Three columns: the text control, the tool bar and the filler label added at the end of the
    // constructor.
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    gridLayout.horizontalSpacing = 3;
    setLayout(gridLayout);

    // Exactly one of txtFiles and txtFile is created and the other stays null, which is why later
    // methods branch on isMulti.
    if (options.isMulti()) {
      txtFiles = new LongText(this);
      txtFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      txtFiles.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          notifyPathChange();
        }
      });
      // Double-click opens the file dialog when files are allowed (including type both) and the
      // folder dialog otherwise.
      txtFiles.addMouseListener(
          Utils.mouseDoubleClick(event -> browse(options.getType().isFileAllowed() ? PathType.file : PathType.folder)));
    } else {

      txtFile = new Text(this, SWT.BORDER);
      txtFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      txtFile.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          notifyPathChange();
        }
      });
      txtFile
          .addMouseListener(Utils.mouseDoubleClick(event -> browse(options.getType().isFileAllowed() ? PathType.file : PathType.folder)));
      txtFile.setMessage("Enter or select file path");
    }

    toolBar = new ToolBar(this, SWT.NONE);
    toolBar.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false, false, 1, 1));

    // The menu is built once here, so its recent-file entries are the list as it stood at
    // construction; Search Recents reads the current list when it opens.
    Menu menu = new Menu(shell, SWT.POP_UP);

    if (options.getType().isFileAllowed()) {
      createMenuItem(menu, "Select File", () -> browse(PathType.file));
    }
    if (options.getType().isDirAllowed()) {
      createMenuItem(menu, "Select Folder", () -> browse(PathType.folder));
    }
    addRecentItems(menu);
    if (options.getPredefinedPaths() != null && !options.getPredefinedPaths().isEmpty()) {
      new MenuItem(menu, SWT.SEPARATOR);
      for (Pair<String, String> pair : options.getPredefinedPaths()) {
        // The left side of each pair is the menu label, and the right side is the path it sets.
        createMenuItem(menu, pair.getLeft(), () -> setPathInternal(pair.getRight()));
      }
    }
    new MenuItem(menu, SWT.SEPARATOR);

    // These actions work on getPath, so they are offered only for pickers that open files.
    if (options.getMode().isOpen() && options.getType().isFileAllowed()) {
      createMenuItem(menu, "Preview File", () -> previewFile());
      createMenuItem(menu, "Open Exernally", () -> openExternally());
      createMenuItem(menu, "Open Folder", () -> openFolder());
    }

    if (options.getPathVars().isEmpty() == false) {
      for (RunVar var : options.getPathVars()) {
        // Inserts the ${name} placeholder at the caret, or at the end of the text in multi mode.
        createMenuItem(menu, "Var: ${" + var.getName() + "}",
            () -> insertVar("${" + var.getName() + "}"));
      }
    }

    new MenuItem(menu, SWT.SEPARATOR);

    ToolItem toolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
    toolItem.setSelection(true);
    toolItem.setText("Browse...");

    // Menu.setLocation takes display coordinates, so the tool item's bottom-left corner is
    // converted from tool-bar coordinates before the popup is shown there.
    toolItem.addListener(SWT.Selection, (event) -> {
        Rectangle rect = toolItem.getBounds();
        Point pt = new Point(rect.x, rect.y + rect.height);
        pt = toolBar.toDisplay(pt);
        menu.setLocation(pt.x, pt.y);
        menu.setVisible(true);
    });
    toolBar.pack();
    new Label(this, SWT.NONE); // to provide 3 columns on parent
  }

  private void addRecentItems(Menu menu) {
    MenuItem item = new MenuItem(menu, SWT.CASCADE);
    item.setText("Select Recent");
    Menu recentMenu = new Menu(shell, SWT.DROP_DOWN);
    item.setMenu(recentMenu);
    createMenuItem(recentMenu, "Search Recents", () -> pickFromRecent());
    new MenuItem(recentMenu, SWT.SEPARATOR);
    RecentFilesService.INSTANCE.getFileNames().stream()
        .filter(fileName -> isPathFiltered(fileName)).forEach(file -> {
          createMenuItem(recentMenu, file, () -> setPathInternal(file));
        });
  }

  /**
   * Returns true when a recent entry should be listed. If an extension is set, the name must end
   * with it. A path that no longer exists is kept because its kind can't be checked, and an
   * existing path is kept only if its kind is allowed. Example: with extension .csv and type
   * folder, an existing file a.csv passes the suffix test but is a file, so it is dropped.
   */
  private boolean isPathFiltered(String fileName) {
    if (options.getExtension() != null) {
      if (fileName.endsWith(options.getExtension()) == false) {
        return false;
      }
    }
    File file = new File(fileName);
    if (file.exists() == false) {
      return true;
    }
    if (options.getType().isDirAllowed() && file.isDirectory()) {
      return true;
    }
    if (options.getType().isFileAllowed() && file.isFile()) {
      return true;
    }
    return false;
  }

  /**
   * A blank path is ignored silently, and a missing path shows an error instead of opening the
   * folder.
   */
  private void openFolder() {
    String path = getPath();
    if (StringUtils.isBlank(path)) {
      return;
    }
    File file = new File(path);
    if (file.exists() == false) {
      Utils.showError("File doesn't exists", "File [" + path + "] doesn't exists");
      return;
    }

    Utils.openFolder(file.getAbsolutePath());
  }

  private void openExternally() {
    String path = getPath();
    if (StringUtils.isBlank(path)) {
      return;
    }
    File file = new File(path);
    if (file.exists() == false) {
      Utils.showError("File doesn't exists", "File [" + path + "] doesn't exists");
      return;
    }
    Utils.openFileExternally(file.getAbsolutePath());
  }

  private void previewFile() {
    String path = getPath();
    if (StringUtils.isBlank(path)) {
      return;
    }
    // The .csv check is a case-sensitive suffix test on the path text and runs before the file is
    // looked up.
    if (path.endsWith(".csv") == false) {
      Utils.showError("File Preview Not Supported", "File preview is supported only for .csv files");
      return;
    }
    File file = new File(path);
    if (file.exists() == false) {
      Utils.showError("File doesn't exists", "File [" + path + "] doesn't exists");
      return;
    }
    new CsvPreviewDialog(Utils.getMainShell(), "Preview of " + path, file).open();
  }

  private MenuItem createMenuItem(Menu menu, String label, Runnable action) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(label);
    item.addSelectionListener(new RfeSelectionAdapter() {
      @Override
      public void rfeWidgetSelected(SelectionEvent e) {
        // A null action gives an item that does nothing when chosen.
        if (action != null) {
          action.run();
        }
      }
    });
    return item;
  }

  protected void pickFromRecent() {
    RecentFilePicker filePicker = new RecentFilePicker(getShell());
    if (Utils.isOk(filePicker.open())) {
      // The pick is written through appendPath without notifyPathChange, so the listener hears of
      // it on the next focus loss.
      appendPath(ensureExtn(filePicker.getSelection()));
    }
  }

  private void appendPath(String path) {
    if (options.isMulti()) {
      // Multi mode appends the path on a new line and trims the result, so an empty text plus
      // a.csv gives a.csv with no leading newline; single mode replaces the text.
      txtFiles.setText((Dtils.emptyIfNull(txtFiles.getText()) + "\n" + Dtils.emptyIfNull(path)).trim());
    } else {
      txtFile.setText(Dtils.emptyIfNull(path));
    }
  }

  private String getCurrentPath() {
    return options.isMulti() ? txtFiles.getText() : txtFile.getText();
  }

  private void insertVar(String placeholder) {
    if (options.isMulti()) {
      txtFiles.setText(Dtils.emptyIfNull(txtFiles.getText()) + placeholder);
    } else {
      // Text.insert replaces any selected text and otherwise inserts at the caret.
      txtFile.insert(placeholder);
    }
  }

  protected void notifyPathChange() {
    // If the text is unchanged since the last report, the method returns early, so repeated focus
    // losses fire the listener once per change.
    if (getCurrentPath().equals(notifiedPath)) {
      return;
    }
    notifiedPath = getCurrentPath();
    if (pathSelectionListener != null) {
      pathSelectionListener.accept(notifiedPath);
    }
  }

  protected void selectDeselect() {
    if (btnOnFocusSelect != null) {
      btnOnFocusSelect.setSelection(true);
    }
    if (btnOnFocusDeselect != null) {
      btnOnFocusDeselect.setSelection(false);
    }
  }

  /**
   * Adds one dialog filter. Call it before browsing, because browse reads both lists each time it
   * opens the file dialog.
   */
  public void addFilter(String name, String filter) {
    filterNames.add(name);
    filterExtns.add(filter);
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    if (txtFile != null) {
      txtFile.setEditable(!readOnly);
    }
  }

  protected void browse(PathType type) {
    // The companion buttons are toggled before any dialog opens.
    selectDeselect();
    String path = null;

    if (type == PathType.folder) {
      // The folder dialog gets null as its start path, while the file dialog starts from getPath.
      path = Utils.openDirDialog(null, path, options.getMode());
    } else {
      path = Utils.openFileDialog(getPath(), filterNames, filterExtns, options.getMode());
    }

    // The raw dialog result is recorded before normalization; a null result then stops in
    // setPathInternal.
    RecentFilesService.INSTANCE.addToRecentFiles(path);
    setPathInternal(Dtils.normalizeFilePath(path));
  }

  private void setPathInternal(String path) {
    if (path != null) {
      appendPath(ensureExtn(path));
      notifyPathChange();
    }
  }

  private String ensureExtn(String path) {
    if (StringUtils.isBlank(options.getExtension())) {
      return path;
    } else {
      return Dtils.ensureSuffix(path, options.getExtension());
    }
  }

  /**
   * Falls back to the initial path when the text is blank, records the result as recent on every
   * call, and turns an empty result into null.
   */
  public String getPath() {
    String path = Dtils.firstNotBlank(getCurrentPath(), options.getInitialPath());
    RecentFilesService.INSTANCE.addToRecentFiles(path);
    return Dtils.nullIfEmpty(path);
  }

  public List<String> getPaths() {
    // Splits on newlines and drops blank lines and duplicates, keeping first-seen order: lines a,
    // blank, a, b give [a, b].
    return Arrays.asList(getCurrentPath().split("\n")).stream().filter(f -> Dtils.isNotBlank(f)).distinct()
        .collect(Collectors.toList());
  }

  public void setPath(String path) {
    // Unlike the menu route, this neither adds the extension nor notifies the listener, and in
    // multi mode it appends rather than replaces.
    appendPath(path);
  }

  public Text getTextControl() {
    return txtFile;
  }

  public void setOnFocusSelectionControl(Button button) {
    btnOnFocusSelect = button;
  }

  public void setOnFocusDeselectionControl(Button button) {
    btnOnFocusDeselect = button;
  }

  public void setFocusToBrowse() {

  }

  public PathPicker setPathSelectionListener(Consumer<String> pathSelectionListener) {
    this.pathSelectionListener = pathSelectionListener;
    return this;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Forwards the state to the text control and the tool bar instead of calling super.
    if (options.isMulti()) {
      txtFiles.setEnabled(enabled);
    } else {
      txtFile.setEnabled(enabled);
    }
    toolBar.setEnabled(enabled);
  }

  @Override
  public void setBackground(Color color) {
    // Colors only the single-line text field, not the composite.
    txtFile.setBackground(color);
  }

  public void setPaths(List<String> files) {
    // Replaces the whole multi-line text, one path per line.
    txtFiles.setText(Dtils.join(files, "\n"));
  }
}
