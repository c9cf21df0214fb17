/*
 * Builds the inline editor for fetching bulk results. A text box holds the bulk job id, stored
 * under bulk_job_id, and a button opens that job in Salesforce through the connection. The
 * connection is only captured by the button listener, never kept as a field. validate rejects a
 * blank id.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SfdcExportBulkResultsInlinePropertiesWidget extends InlinePropertiesEditor {
    /**
     * Hides the inherited field but refers to the same object passed to the superclass.
     */
    private PropertiesBase<?> props;
    private Text txtBulkJobId;

    public SfdcExportBulkResultsInlinePropertiesWidget(Composite parent, Connection conn, PropertiesBase<?> props, Runnable changeListener,
            Consumer<Message> errorHandler) {
        super(parent, props, changeListener, errorHandler);
        this.props = props;

        // Zero margins so the controls sit flush with this composite's edges.
        var gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);

        Label lblQuery = new Label(this, SWT.NONE);
        lblQuery.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblQuery.setText("Bulk Job Id");

        txtBulkJobId = new Text(this, SWT.BORDER);
        txtBulkJobId.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        var btnOpenBulkJobInSalesforce = new Button(this, SWT.NONE);
        btnOpenBulkJobInSalesforce.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                // errorHandler here is the same consumer the superclass stores as feedbackHandler.
                if (StringUtils.isBlank(txtBulkJobId.getText())) {
                    errorHandler.accept(Message.error("Please enter a bulk job id and try again"));
                    return;
                }

                // The id is prefixed with a slash to form the path; for example, an id of ABC
                // opens /ABC. Apart from the blank test, the text is used as entered.
                conn.openSalesforcePath("/" + txtBulkJobId.getText());
            }
        });
        btnOpenBulkJobInSalesforce.setText("View Job in Salesforce");
        // Spans both grid columns, so the button sits on its own row below the label and text box.
        btnOpenBulkJobInSalesforce.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1));

        syncModelToUi();
    }

    private void syncModelToUi() {
        txtBulkJobId.setText(Dtils.emptyIfNull(props.getString("bulk_job_id")));
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    protected void syncUiToModel() {
        // The id is stored as typed, even when blank; validate is what rejects a blank id.
        props.setString("bulk_job_id", txtBulkJobId.getText());
    }

    @Override
    public boolean validate() {
        if (StringUtils.isBlank(txtBulkJobId.getText())) {
            feedbackHandler.accept(Message.error("Please specify Bulk Job Id"));
            txtBulkJobId.setFocus();
            return false;
        }

        return true;
    }

}
