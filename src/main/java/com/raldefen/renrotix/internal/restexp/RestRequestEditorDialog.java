/*
 * Edits one RestRequest: syncModelToUI splits its URL into a path field and a params table and
 * loads the method, headers and body into widgets. On OK, syncUIToModel writes them back,
 * rebuilding the URL through getFinalUrl. The request given to the constructor is changed in
 * place, so getRestRequest returns that same object. Cancel leaves it as it was, because only
 * okPressed writes to it.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RestRequestEditorDialog extends RfeTitleAreaDialog {
	private RestRequest restRequest;
	private ComboHttpMethod cboHttpMethod;
	private Text txtPath;
	private CodeViewer txtBody;
	private KeyValueMapWidget paramsWidget;
	private KeyValueMapWidget headersWidget;

	public RestRequestEditorDialog(Shell parentShell, RestRequest restRequest) {
		super(parentShell, "RestRequestEditorDialog", true);
		this.restRequest = restRequest;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Http Request Editor");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns: the request line and the body span both, while headers and params sit side
		// by side in one column each.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		{
			Composite compRequestLine = new Composite(container, SWT.NONE);
			compRequestLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
			// Four cells in one row, and only the path field takes spare width.
			compRequestLine.setLayout(Utils.newGridLayout(4, 0, 5));

			Label lblMethod = new Label(compRequestLine, SWT.NONE);
			lblMethod.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblMethod.setText("Method");

			cboHttpMethod = new ComboHttpMethod(compRequestLine);

			Label lblPath = new Label(compRequestLine, SWT.NONE);
			lblPath.setText("Path");

			txtPath = new Text(compRequestLine, SWT.BORDER);
			txtPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtPath.setFont(Utils.getDialogTextFont());
		}

		{
			Group grpHeaders = new Group(container, SWT.NONE);
			grpHeaders.setText("Headers");
			grpHeaders.setLayout(Utils.newGridLayout(1, 0, 5));
			grpHeaders.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

			headersWidget = new KeyValueMapWidget(grpHeaders, "http-headers",
					Dtils.listOf("Content-Type", "Accept", "Authorization"), null);
			headersWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}

		{
			Group grpParams = new Group(container, SWT.NONE);
			grpParams.setLayout(Utils.newGridLayout(1, 0, 5));
			grpParams.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			grpParams.setText("Params");
			paramsWidget = new KeyValueMapWidget(grpParams, "http-params", null, null);
			paramsWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		}

		{
			Group grpBody = new Group(container, SWT.NONE);
			grpBody.setText("Body");
			grpBody.setLayout(Utils.newGridLayout(1, 0, 5));
			grpBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			txtBody = new CodeViewer(grpBody, false, false, CodeLanguage.json);
		}

		// Runs last because it writes into every widget created above.
		syncModelToUI();
		return area;
	}

	private void syncModelToUI() {
		// A blank URL leaves the path and params empty. Example: "/query?q=SELECT%20Id&flag" gives
		// path "/query" and only q = "SELECT Id" after decoding. With no "?" the single empty
		// piece is dropped, so the table stays empty.
		if (Dtils.isNotBlank(restRequest.getUrl())) {
			txtPath.setText(StringUtils.substringBefore(restRequest.getUrl(), "?"));
			// Split the query string into the params table
			String[] params = StringUtils.substringAfter(restRequest.getUrl(), "?").split("&");
			// A repeated key keeps its last value, since put replaces the earlier one.
			Map<String, Object> paramsMap = Dtils.newMapIgnoreCase();
			for (String param : params) {
				try {
					String[] parts = param.split("=", 2);
					// Pairs with no "=", such as "flag", split into fewer than two parts and are
					// dropped.
					if (parts.length >= 2) {
						paramsMap.put(parts[0], Dtils.urlDecode(parts[1]));
					}
				} catch (Exception e) {
					// A pair that fails is printed and skipped so the remaining pairs still load.
					e.printStackTrace();
				}
			}
			paramsWidget.setMap(paramsMap);
		}
		// Needs a non-null method; the combo gets the enum constant name, such as "GET".
		cboHttpMethod.setText(restRequest.getMethod().name());
		headersWidget.setMap(restRequest.getHeaders());
		txtBody.setText(Dtils.emptyIfNull(restRequest.getBody()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 500);
	}

	@Override
	protected void okPressed() {
		// Must run before super.okPressed, which closes the dialog and disposes the widgets read
		// here.
		syncUIToModel();
		super.okPressed();
	}

	private void syncUIToModel() {
		// valueOf throws IllegalArgumentException if the combo text is not an HttpMethod constant
		// name, which leaves okPressed before the dialog closes.
		restRequest.setMethod(HttpMethod.valueOf(cboHttpMethod.getText()));
		restRequest.setUrl(getFinalUrl());
		restRequest.setHeaders(headersWidget.getMap());
		restRequest.setBody(txtBody.getText());
	}

	private String getFinalUrl() {
		StringBuilder sb = new StringBuilder();
		// A blank path adds nothing, so with params present the result starts with "?".
		if (Dtils.isNotBlank(txtPath.getText())) {
			sb.append(txtPath.getText());
		}
		List<String> params = new ArrayList<String>();
		Map<String, Object> map = paramsWidget.getMap();
		// Keys follow the map's iteration order and blank keys are skipped. Keys go in as typed,
		// while values are converted to text and URL-encoded, so path "/query" with q = "SELECT
		// Id" becomes "/query?q=" plus the encoded value.
		for (String key : map.keySet()) {
			if (Dtils.isNotBlank(key)) {
				params.add(key + "=" + Dtils.urlEncode(TypeUtils.toString(map.get(key))));
			}
		}
		if (!params.isEmpty()) {
			sb.append("?").append(params.stream().collect(Collectors.joining("&")));
		}
		return sb.toString().trim();
	}

	public RestRequest getRestRequest() {
		return restRequest;
	}
}
