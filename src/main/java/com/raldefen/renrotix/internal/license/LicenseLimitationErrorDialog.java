/*
 * Dialog shown when an action hits a license limit. It displays the message, links to edition
 * comparison and purchase pages, and closes through a Close button. The message area is built by
 * createErrorControls, which clears the container and recreates it. That method runs once when the
 * dialog area is created and again each time the "Wrap Text" checkbox is toggled. The showDetails
 * and wrapped fields persist across these rebuilds, so the recreated controls keep the current
 * choices. With a details string, a "Details" checkbox switches the text between the message and
 * the details.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class LicenseLimitationErrorDialog extends RfeTitleAreaDialog {

	/**
	 * Both extra buttons are created with this one id. buttonPressed ignores it, so their
	 * selection listeners do the work and the dialog stays open.
	 */
	private static final int BTN_MORE_INFO = 999;

	private String message;
	private String details;
	private LongText txtMessage;
	private Button btnShowDetails;
	private boolean showDetails = false;
	private Composite container;
	private boolean error;
	private boolean wrapped = true;
	private Button btnWrapText;
	
	public LicenseLimitationErrorDialog(Shell parentShell, String message) {
		// The public path always passes error false and null details. So the error color and the
		// Details checkbox are skipped here.
		this(parentShell, false, message, null);
	}

	private LicenseLimitationErrorDialog(Shell parentShell, boolean error, String message, String details) {
		super(parentShell, "MessageDisplayDialog", false);
		this.error = error;
		this.message = message;
		this.details = details;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/access_wizban.png"));
		
		container = (Composite) super.createDialogArea(parent);
		// Reuses the GridLayout set up by the superclass. Two columns let the message span the
		// full width while the checkboxes sit side by side below it.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 5;
		gridLayout.marginHeight = 5;

		createErrorControls(container);
		
		setTitle("Renrotix License Message");
		return container;
	}

	private void createErrorControls(Composite container) {
		// The old controls are disposed first, so a rebuild does not stack a second message area
		// and checkbox set in the container.
		Utils.disposeChildren(container);
		
		txtMessage = new LongText(container, wrapped, true, false, true);
		txtMessage.setBackground(UIResources.getColorWidgetBg());
		if(error)
			txtMessage.setForeground(UIResources.getColorErrorFg());

		txtMessage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		txtMessage.setText(getDisplayMessage());

		
		if(details != null) {
			btnShowDetails  = new Button(container, SWT.CHECK);
			btnShowDetails.setText("Details");
			btnShowDetails.setSelection(showDetails);
			btnShowDetails.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					// Flips the field rather than reading the checkbox, then refreshes the text in
					// place without a rebuild.
					showDetails = !showDetails;
					txtMessage.setText(getDisplayMessage());
				}
			});
		}
		
		btnWrapText = new Button(container, SWT.CHECK);
		btnWrapText.setText("Wrap Text");
		btnWrapText.setSelection(wrapped);
		btnWrapText.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				toggleWrapping();
				// The rebuild creates a new checkbox, so its selection is set again from the
				// field.
				btnWrapText.setSelection(wrapped);
			}
		});
		// Relayout is needed after a rebuild so the new controls get sizes inside the existing
		// dialog.
		container.layout(true, true);
	}

	private String getDisplayMessage() {
		if(showDetails)
			return details;
		else
			return StringUtils.isNotBlank(message)?message:"Error while processing the request";
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, "Close", true);
		Button btnViewFeatures = createButton(parent, BTN_MORE_INFO, "Compare Editions", false);
		btnViewFeatures.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent event) {				
				Utils.openUrl(Urls.INSTANCE.getViewEditionsUrl());
			}
		});
		Button btnUpgrade = createButton(parent, BTN_MORE_INFO, "Upgrade", false);
		btnUpgrade.addSelectionListener(Utils.newSelectionAdapter(e -> Utils.openUrl(Urls.INSTANCE.getTrialBuyUrl())));
	}
	
	protected void toggleWrapping() {
		wrapped = !wrapped;
		// Toggling the wrap setting means recreating the LongText with the new flag, which is done
		// through a full rebuild of the controls.
		createErrorControls(container);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only Close is handled, and it closes through okPressed.
		switch (buttonId) {
		case IDialogConstants.CLOSE_ID:
			super.okPressed();
			break;
		}
	}
		
	@Override
	protected Point getRfeInitialSize() {
        return new Point(600, 300);
    }
}
