/*
 * Builds an SWT panel for composing a REST request against a chosen connection, sending it, and
 * showing the response. The request lives in a RestRequest model: syncModelToUI pushes it into the
 * method combo, URL combo and body editor, and syncUIToModel reads those controls back before the
 * editor dialog opens. execute logs in first if needed, resolves variables in the URL and header
 * values, and records both the unresolved and resolved request in execution history. It then runs
 * the call in a background job and fills the status labels, formatted body and raw tab on the UI
 * thread. The restRequest field must be set (by setInput or a URL-combo selection) before execute
 * or editRequest, since both read it.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionLoginJob;
import com.raldefen.renrotix.internal.connection.InvalidSessionException;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.restclient.HttpResponse;
import com.raldefen.renrotix.internal.restclient.SfdcRestClient;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.variables.VariablesService;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.view.executionhistory.ExecutionHistoryView;
import com.github.underscore.Tuple;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.wb.swt.SWTResourceManager;

public class RestExplorerWidget extends Composite {
  /**
   * Current request model; execute takes only its headers from here, while URL, method and body
   * come from the controls.
   */
  private RestRequest restRequest;
  private ComboConns connectionPicker;
  private Combo httpMethod;
  private CTabFolder tabResponseContainer;
  private CTabItem tbtmResponse;
  private CTabItem tbtmRaw;
  private Composite compResponse;
  private Label lblStatus;
  private Label lblStatusValue;
  private Label lblTime;
  private Label lblSize;
  private Composite compRaw;
  /**
   * Stays null when the constructor receives a bodyCreator, which is why every reader checks it
   * for null or disposal.
   */
  private CodeViewer txtRequestBody;
  private Composite cmpToolbar;
  private CodeViewer txtResponseBody;
  private CodeViewer txtRaw;
  private ConnectionColorComposite cmpConnColor;
  private RfeToolBar tb;
  /**
   * Busy indicator placed in compStatus while a request runs; recreated for each execution and
   * disposed on success or failure.
   */
  private ExecutingWidget executingWidget;
  private ComboRestUrl cboUrl;
  private Composite compStatus;
  private SashForm sashForm;

  /**
   * Create the composite.
   * @param parent parent composite
   * @param bodyCreator creates the request body area; if null the default body editor is used
   */
  public RestExplorerWidget(Composite parent, Consumer<Composite> bodyCreator) {
    super(parent, SWT.NONE);
    setLayout(new GridLayout(1, false));

    // The color composite wraps both the toolbar and the sash, and the picker callback below
    // recolors it on every connection change.
    cmpConnColor = new ConnectionColorComposite(this, null);

    cmpToolbar = new Composite(cmpConnColor, SWT.NONE);
    cmpToolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    cmpToolbar.setLayout(Utils.newGridLayout(4, 0, 0));

    connectionPicker = new ComboConns(cmpToolbar);

    connectionPicker.setConnectionChangeCallback(conn -> {
      cmpConnColor.setConnection(conn);
    });

    // Changing the method resizes the body pane and moves focus through handleHttpMethodChange.
    httpMethod = new ComboHttpMethod(cmpToolbar);
    httpMethod.addSelectionListener(Utils.newSelectionAdapter(e -> handleHttpMethodChange()));

    // The URL combo gets two callbacks, one for picking a saved request and one for running it;
    // Enter in the combo also runs execute.
    cboUrl = new ComboRestUrl(cmpToolbar, this::handleReqSelection, this::execute);
    cboUrl.addKeyListener(Utils.newKeyPressedAdapter(e -> {
      if (Utils.isEnterKey(e))
        execute();
    }));

    tb = new RfeToolBar(cmpToolbar, false);

    tb.buttonExecute(this::execute);
    tb.buttonEdit(this::editRequest);
    tb.button("icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png","Variables", "Toggle Variables View",
        () -> ActionsManager.instance.toggleVariablesView());

    // The Copy menu and History button are added only for paid licenses.
    if (LicenseLimits.instance.isPaid()) {
      tb.addMenu("Copy", "icons2/copy.png;icons2/copy_dark.png", copyMgr -> {
        copyMgr.add("As cURL", this::copyAsCurl);
        copyMgr.add("As Plain Text", this::copyAsPlainText);
      });

      tb.button("icons2/profile.png;icons2/profile_dark.png", "History", "Show history", this::showHistory);
    }

    // Vertical split: the top pane holds the request body and the bottom holds the response tabs;
    // handleHttpMethodChange sets their weights.
    sashForm = new RfeSash(cmpConnColor, SWT.VERTICAL | SWT.SMOOTH);
    sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    Composite cmpBody = new RfeComposite(sashForm, SWT.NONE);
    cmpBody.setLayout(Utils.newGridLayout(4, 0, 0));

    // With a custom bodyCreator, txtRequestBody is never created, so copy, execute and sync all
    // treat the body as absent.
    if (bodyCreator != null)
      bodyCreator.accept(cmpBody);
    else
      createBodyControl(cmpBody);

    tabResponseContainer = new RfeTabFolder(sashForm, SWT.BOTTOM);
    tabResponseContainer.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

    tbtmResponse = new CTabItem(tabResponseContainer, SWT.NONE);
    tbtmResponse.setImage(UIResources.getImage("icons2/prettyPrint.png;icons2/prettyPrint_dark.png"));
    tbtmResponse.setText("Response");
    tabResponseContainer.setSelection(tbtmResponse);

    compResponse = new RfeComposite(tabResponseContainer, SWT.NONE);
    tbtmResponse.setControl(compResponse);
    GridLayout gl_compResponse = new GridLayout(1, false);
    gl_compResponse.marginHeight = 0;
    gl_compResponse.marginWidth = 0;
    compResponse.setLayout(gl_compResponse);

    compStatus = new RfeComposite(compResponse, SWT.NONE);
    GridData gd_compStatus = new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1);
    gd_compStatus.heightHint = 30;
    compStatus.setLayoutData(gd_compStatus);
    // Seven columns: the log toolbar, four labels and a filler take six, and the seventh is filled
    // by the ExecutingWidget created during execution.
    compStatus.setLayout(new GridLayout(7, false));

    ToolBar toolBarLog = new ToolBar(compStatus, SWT.FLAT);
    // Opens the current response body in an editor through a temporary file.
    Utils.newToolItemButton(toolBarLog, "", "icons2/json.png;icons2/json_dark.png", () -> showLogInEditor());

    lblStatus = new Label(compStatus, SWT.NONE);
    lblStatus.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    lblStatus.setText("Status:");

    lblStatusValue = new Label(compStatus, SWT.NONE);
    lblStatusValue.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    lblStatusValue.setText("");

    lblTime = new Label(compStatus, SWT.NONE);
    lblTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    lblTime.setText("Time: ");

    lblSize = new Label(compStatus, SWT.NONE);
    lblSize.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
    lblSize.setText("Size");
    new Label(compStatus, SWT.NONE);

    txtResponseBody = new CodeViewer(compResponse, true, false, CodeLanguage.json);
    txtResponseBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));

    tbtmRaw = new CTabItem(tabResponseContainer, SWT.NONE);
    tbtmRaw.setImage(UIResources.getImage("icons2/Code_span.png;icons2/Code_span_dark.png"));
    tbtmRaw.setText("Raw");

    compRaw = new Composite(tabResponseContainer, SWT.NONE);
    tbtmRaw.setControl(compRaw);
    GridLayout gl_compRaw = new GridLayout(1, false);
    gl_compRaw.verticalSpacing = 0;
    gl_compRaw.marginWidth = 5;
    gl_compRaw.marginHeight = 5;
    gl_compRaw.horizontalSpacing = 0;
    compRaw.setLayout(gl_compRaw);

    // Shows the status line, headers and body as a single HTTP-style text.
    txtRaw = new CodeViewer(compRaw, true, false, CodeLanguage.http);
    txtRaw.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

  }

  /**
   * Builds a multi-line curl command for the current request and copies it to the clipboard; does
   * nothing when the connection is not logged in.
   */
  private void copyAsCurl() {
    StringBuilder sb = new StringBuilder();
    Connection conn = connectionPicker.getConnectedConnection();
    if (!conn.isConnected())
      return;

    // Each line ends with a space, backslash and newline, so a shell reads the whole text as one
    // command.
    String lineSeparator = " \\\n";
    String method = httpMethod.getText();
    sb.append("curl -X " + method).append(lineSeparator);
    // getFinalUrl resolves variables and throws when any is undefined, in which case nothing is
    // copied.
    sb.append("  " + conn.getSession().getServerUrl() + getFinalUrl(conn, true)).append(lineSeparator);
    sb.append("  -H 'Authorization: Bearer " + conn.getSession().getSessionId() + "'").append(lineSeparator);
    sb.append("  -H 'Content-Type: application/json'").append(lineSeparator);
    sb.append("  -H 'X-Generated-By: Raldefen Renrotix " + ReleaseInfo.VERSION_STRING + "'").append(lineSeparator);
    sb.append("  -H 'cache-control: no-cache'").append(lineSeparator);

    // A body is added only for POST, PUT and PATCH, and only when the default body editor exists
    // and is not disposed.
    if (!Utils.isDisposed(txtRequestBody) && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")))
      sb.append("  -d '" + txtRequestBody.getText().replace("'", "'\\''") + "'");

    Utils.copyToClipboard(sb.toString());
  }

  /**
   * Same data as copyAsCurl, laid out as an HTTP request: the request line carries only the path
   * and the Host header carries the server URL.
   */
  private void copyAsPlainText() {
    StringBuilder sb = new StringBuilder();
    Connection conn = connectionPicker.getConnectedConnection();
    if (!conn.isConnected())
      return;

    String lineSeparator = "\n";
    String method = httpMethod.getText();
    sb.append(method + " " + getFinalUrl(conn, true)).append(lineSeparator);
    sb.append("Host: " + conn.getSession().getServerUrl()).append(lineSeparator);
    sb.append("Authorization: Bearer " + conn.getSession().getSessionId()).append(lineSeparator);
    sb.append("Content-Type: application/json").append(lineSeparator);
    sb.append("X-Generated-By: Raldefen Renrotix " + ReleaseInfo.VERSION_STRING).append(lineSeparator);

    if (!Utils.isDisposed(txtRequestBody) && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")))
      sb.append("\n").append(txtRequestBody.getText());

    Utils.copyToClipboard(sb.toString());
  }

  private void showHistory() {
    Utils.executeCommand("com.raldefen.renrotix.ui.command.ShowExecutionHistory", null);
    // The command opens the history view first, then the filter limits it to REST entries.
    ExecutionHistoryView.setExecutionHistoryFilter("Rest API");
  }

  private void showLogInEditor() {
    // Nothing to show when the response is empty; otherwise the text is written to a temporary
    // .json file and opened in an editor.
    if (txtResponseBody == null || Dtils.isBlank(txtResponseBody.getText()))
      return;
    File file = Dtils.createTempFile("renrotix-restapi-response", ".json");
    Dtils.writeFile(file, txtResponseBody.getText());
    Utils.openFileInternally(file.getAbsolutePath());
  }

  private void handleReqSelection(RestRequest req) {
    this.restRequest = req;
    syncModelToUI();
  }

  private void editRequest() {
    // Controls are copied into the model first so the dialog sees unsaved edits; on cancel the
    // model keeps those copied values but the UI is not refreshed.
    RestRequestEditorDialog dialog = new RestRequestEditorDialog(Utils.getMainShell(), syncUIToModel());
    if (!Utils.isOk(dialog.open()))
      return;

    this.restRequest = dialog.getRestRequest();
    syncModelToUI();
  }

  private RestRequest syncUIToModel() {
    restRequest.setUrl(cboUrl.getText());
    // HttpMethod.valueOf throws IllegalArgumentException if the combo text is not exactly an enum
    // constant name.
    restRequest.setMethod(HttpMethod.valueOf(httpMethod.getText()));
    restRequest.setBody(txtRequestBody == null ? null : txtRequestBody.getText());
    return restRequest;
  }

  protected void handleHttpMethodChange() {
    boolean showBody = false;

    // POST, PUT and PATCH fall through to showing the body; every other method leaves showBody
    // false.
    switch (httpMethod.getText()) {
    case "POST":
    case "PUT":
    case "PATCH":
      showBody = true;
    }

    // A body method gets a 20/80 split; others collapse the body pane to zero height.
    if (showBody)
      sashForm.setWeights(new int[] { 20, 80 });
    else
      sashForm.setWeights(new int[] { 0, 100 });

    // Focus moves to the body only when a URL is already entered, the method takes a body and the
    // default editor exists; for example PATCH with a URL focuses the body, while GET always
    // focuses the URL.
    if (Dtils.isNotBlank(cboUrl.getText()) && showBody && txtRequestBody != null)
      this.txtRequestBody.setFocus();
    else
      cboUrl.setFocus();
  }

  private void createBodyControl(Composite cmpBody) {
    txtRequestBody = new CodeViewer(cmpBody, false, false, CodeLanguage.json);
    txtRequestBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
    // Relays out the whole widget tree so the editor added here gets its size.
    layout(true, true);
  }

  /**
   * Returns the picked connection, which may not be logged in yet; returns null after showing an
   * error when none is picked.
   */
  private Connection getConfirmedConnection() {
    Connection connection = connectionPicker.getConnection();
    if (connection == null) {
      Utils.showError("Select Connection",
          "Please select a connection to execute api request. If there are no connections listed, try adding a new connection using 'New Connection' command.");
      return null;
    }

    return connection;
  }

  public void execute() {
    Connection conn = getConfirmedConnection();
    if (conn == null)
      return;

    try {

      // Not logged in: schedules a login job whose callback calls execute again from the start,
      // then returns.
      if (!conn.isConnected()) {
        Utils.scheduleJob(new ConnectionLoginJob(conn, () -> {
          execute();
        }, null));
        return;
      }

      if (Dtils.isBlank(cboUrl.getText())) {
        Utils.showError("Url is required", "Please enter Url and try again.");
        return;
      }

      // The busy indicator is created before variable resolution, so the RuntimeException handler
      // below must remove it if resolution fails.
      createExecutingWidget();

      // processed request, to get headers with vars
      RestRequest processedRestReq = new RestRequest();
      // Resolved copy with variables substituted, used for the actual call.
      processedRestReq.setUrl(getFinalUrl(conn, true));
      processedRestReq.setBody(txtRequestBody == null ? null : Dtils.nullIfEmpty(txtRequestBody.getText()));

      processedRestReq.setMethod(HttpMethod.valueOf(httpMethod.getText()));
      processedRestReq.setHeaders(processHeaders(conn, restRequest.getHeaders(), true));

      // non-processed request, for display in history
      RestRequest nonProcessedRestReq = new RestRequest();
      // Unresolved copy keeps the variable placeholders so history shows what the user typed.
      nonProcessedRestReq.setUrl(getFinalUrl(conn, false));
      nonProcessedRestReq.setBody(txtRequestBody == null ? null : Dtils.nullIfEmpty(txtRequestBody.getText()));
      nonProcessedRestReq.setMethod(HttpMethod.valueOf(httpMethod.getText()));
      nonProcessedRestReq.setHeaders(processHeaders(conn, restRequest.getHeaders(), false));

      // History is written before the request is sent, so calls that later fail are still
      // recorded.
      ExecutionHistoryService.INSTANCE.add(conn.getName(),
          JsonMapper.INSTANCE.toJson(nonProcessedRestReq), JsonMapper.INSTANCE.toJson(processedRestReq));

      cboUrl.refreshItems();

      SfdcRestClient restClient = conn.getRestClientWithoutBase();
      // The job lambda captures processedRestReq and the client; only UI updates are marshalled
      // back through syncExec.
      conn.runInJob("Executing...", monitor -> {
        try {
          monitor.beginTask("Executing Api Request...", IProgressMonitor.UNKNOWN);
          // Elapsed time is computed inside syncExec, so it also includes the wait for the UI
          // thread.
          long st = System.currentTimeMillis();
          HttpResponse resp = restClient.execute(processedRestReq.getMethod(), processedRestReq.getHeaders(),
              processedRestReq.getUrl(), processedRestReq.getBody());

          Utils.syncExec(() -> {
            lblStatusValue.setText(resp.getStatusCode() + " " + resp.getStatusReason());
            // Status codes below 300 show green and the rest red; 204 is green, 404 is red.
            lblStatusValue.setForeground(SWTResourceManager.getColor(resp.getStatusCode() < 300 ? SWT.COLOR_DARK_GREEN : SWT.COLOR_DARK_RED));

            // Size counts response bytes, not characters; a UTF-8 body holding one accented letter
            // reports 2.
            int bodyLength = Dtils.isBlank(resp.getBody()) ? 0 : resp.getBody().length;

            lblTime.setText("Time: " + (System.currentTimeMillis() - st) + "ms");
            lblSize.setText("Size: " + bodyLength);

            if (bodyLength > 0)
              txtResponseBody.setText(getFormattedResponseBody(resp));
            else
              txtResponseBody.setText("");

            txtRaw.setText(getRawText(resp));

            disposeExecutingWidget();
          });
        } catch (Exception e1) {
          // On failure the busy indicator is removed on the UI thread before the exception is
          // reported.
          Utils.syncExec(() -> disposeExecutingWidget());
          Utils.handleException(e1);
        }
      });

    } catch (InvalidSessionException e) {
      // A stale session raised while preparing the call triggers the same login-and-retry as the
      // not-connected path.
      Utils.scheduleJob(new ConnectionLoginJob(conn, () -> {
        execute();
      }, null));
    } catch (RuntimeException e) {
      // Other unchecked failures, such as undefined variables, remove the busy indicator and
      // propagate.
      disposeExecutingWidget();
      throw e;
    }
  }

  /**
   * Null headers stay null. The result is a new map, so the model's headers are never changed;
   * values become strings only when variables are resolved and otherwise keep their original
   * objects.
   */
  private Map<String, Object> processHeaders(Connection conn, Map<String, Object> headers, boolean processVars) {
    if (headers == null)
      return headers;

    Map<String, Object> newHeaders = new HashMap<>();

    for (String key : headers.keySet()) {
      newHeaders.put(key, processVars ? processVars(conn, TypeUtils.toString(headers.get(key))) : headers.get(key));
    }

    return newHeaders;
  }

  private String getFinalUrl(Connection conn, boolean processVars) {
    // Trims the URL, turns spaces into '+', and prefixes '/' to relative paths; " query?q=a b"
    // becomes "/query?q=a+b", while any URL starting with "http" keeps its form.
    String processedUrl = cboUrl.getText().trim().replace(" ", "+");
    processedUrl = processedUrl.startsWith("http") ? processedUrl : Dtils.ensurePrefix(processedUrl, "/");
    return processVars ? processVars(conn, processedUrl) : processedUrl;
  }

  private void createExecutingWidget() {
    // Any previous indicator is disposed first so repeated runs never stack two of them.
    Utils.dispose(executingWidget);
    executingWidget = new ExecutingWidget(compStatus, "Executing...", null);
    compStatus.layout();
  }

  private void disposeExecutingWidget() {
    Utils.dispose(executingWidget);
    compStatus.layout();
  }

  private String processVars(Connection conn, String text) {
    // The tuple holds the resolved text and the names of undefined variables; any undefined name
    // aborts with a BusinessException listing them comma-separated, which is unchecked since this
    // method declares nothing.
    Tuple<String, List<String>> resp = VariablesService.instance.processVars(conn, text);

    if (!resp.snd().isEmpty())
      throw new BusinessException(
          "Variables [" + Dtils.toCsv(resp.snd()) + "] not defined. Please add them in the Variables view and try again.");

    return resp.fst();
  }

  private String getFormattedResponseBody(HttpResponse resp) {
    String contentType = resp.getContentType();
    // The body bytes are always decoded as UTF-8, whatever charset the response declares.
    String preFormatBody = new String(resp.getBody(), StandardCharsets.UTF_8);

    // Only content types starting with application/json are pretty-printed, which covers
    // "application/json;charset=UTF-8"; if parsing fails, the undecorated text is returned.
    if (Dtils.isNotBlank(contentType) && contentType.trim().startsWith("application/json")) {
      try {
        return JsonMapper.INSTANCE.prettify(preFormatBody);
      } catch (Exception e) {
        return preFormatBody;
      }
    } else {
      return preFormatBody;
    }
  }

  private String getRawText(HttpResponse resp) {
    StringBuilder sb = new StringBuilder();
    // Layout: status line, one "name: value" line per header, a blank line, then the formatted
    // body.
    sb.append(resp.getStatusLine());
    resp.getHeaders().forEach((key, value) -> sb.append("\n" + key + ": " + value));
    sb.append("\n\n");

    if (Dtils.isNotBlank(resp.getBody()))
      sb.append(getFormattedResponseBody(resp));
    else
      sb.append("");

    return sb.toString();
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  public void setInput(Connection conn, RestRequest restRequest) {
    connectionPicker.setConnection(conn);
    // A null request is replaced with an empty RestRequest so later reads of the model have an
    // object to work with.
    this.restRequest = Dtils.firstNotNull(restRequest, new RestRequest());
    syncModelToUI();
  }

  private void syncModelToUI() {
    // The method is applied and handleHttpMethodChange runs before the URL is written, so its
    // focus choice sees the URL text that was already in the combo.
    httpMethod.setText(restRequest.getMethod().name());
    handleHttpMethodChange();
    cboUrl.setText(Dtils.firstNotNull(restRequest.getUrl(), ""));
    if (txtRequestBody != null)
      txtRequestBody.setText(restRequest.getBody());
  }

  @Override
  public boolean setFocus() {
    // Focus on the widget always goes to the URL combo.
    return Utils.setFocus(cboUrl);
  }

}
