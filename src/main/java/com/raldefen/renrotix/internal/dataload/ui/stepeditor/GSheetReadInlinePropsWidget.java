/*
 * Builds the inline editor for reading a Google Sheet: a URL box, a spreadsheet title display, a
 * sheet-name combo, and a button for the attachment import options dialog. Every edit of the URL
 * pushes the data source name and URL to both the title display and the sheet combo. Only the URL
 * and sheet name are saved, under gsheet_url and gsheet_sheet_name. validate requires a URL, and
 * validateForMapping also requires a sheet name before mapping.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.Line;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.dataaccounts.ComboGsheetSheetNames;
import com.raldefen.renrotix.internal.dataaccounts.TextGsheetTitle;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GSheetReadInlinePropsWidget extends InlinePropertiesEditor {
    /**
     * Holds the same object passed to the superclass, typed as StepSource; it hides the inherited
     * props field.
     */
    private StepSource props;
    private Text txtUrl;
    private ComboGsheetSheetNames cboTabName;
    /**
     * Data source name sent along with the URL on every sheet lookup.
     */
    private String dsName;
    private TextGsheetTitle txtTitle;

    public GSheetReadInlinePropsWidget(Composite parent, String gaccountName, DataloadType dlType, StepSource props, String dsName,
            Runnable changeListener, Consumer<Message> errorHandler) {
        super(parent, props, changeListener, errorHandler);
        this.props = props;
        this.dsName = dsName;

        setLayout(new GridLayout(2, false));

        new RfeLabel(this, "Gsheet Options", "Specify Gsheet related options");

        Composite compGsheetDetails = new RfeFillingComposite(this, SWT.NONE, 2);
        compGsheetDetails.setLayoutData(Utils.newGridDataFillingHorizontal());
        new RfeLabel(compGsheetDetails, "Sheet Url",
                "Url of the Google Sheet. For ex., https://docs.google.com/spreadsheets/d/1rXd_ikw6pn-abcdsWU3ylBMPospkIQvaUPxja5RpfNpE");
        this.txtUrl = new RfeText(compGsheetDetails);
        // Fires on every change of the text, including the setText in syncModelToUi, so a lookup
        // runs for each keystroke.
        txtUrl.addModifyListener(Utils.newModifyListener(val -> handleSheetUrlUpdate()));

        new RfeLabel(compGsheetDetails, "Spreadsheet Name",
                "Google Spreadsheet NAme. Automatically refreshed after entering the url.");
        // Shows the spreadsheet title. It is refreshed from the URL and never written to the
        // properties.
        this.txtTitle = new TextGsheetTitle(compGsheetDetails, false);

        new RfeLabel(compGsheetDetails, "Sheet Name",
                "Name of the Google Sheet Name. If not specified, first sheet will be used");
        this.cboTabName = new ComboGsheetSheetNames(compGsheetDetails, false);

        new Line(this, 3);
        new RfeLabel(this, "Attachment Options",
                "Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,");
        Composite compAttach = new RfeFillingComposite(this, SWT.NONE, 2);
        compAttach.setLayoutData(Utils.newGridDataFillingHorizontal());

        Utils.newButton(compAttach, "Edit Attachment Options", () -> openAttachmentOptionsDialog());
        syncModelToUi();
    }

    private void openAttachmentOptionsDialog() {
        AttachmentImportOptionsDialog dialog = new AttachmentImportOptionsDialog(Utils.getMainShell(), props);
        dialog.open();
    }

    /**
     * Called for each URL modification. Both widgets receive the current text and the same data
     * source name.
     */
    private void handleSheetUrlUpdate() {
        cboTabName.setGsheet(dsName, txtUrl.getText());
        txtTitle.setGsheet(dsName, txtUrl.getText());
    }

    private void syncModelToUi() {
        // The sheet name is set before the URL. Setting the URL then fires handleSheetUrlUpdate,
        // which hands the URL to the combo.
        cboTabName.setText(Dtils.emptyIfNull(props.getString("gsheet_sheet_name")));
        txtUrl.setText(Dtils.emptyIfNull(props.getString("gsheet_url")));
    }

    @Override
    protected void syncUiToModel() {
        props.setString("gsheet_url", txtUrl.getText());
        props.setString("gsheet_sheet_name", cboTabName.getText());
    }

    @Override
    public boolean validate() {
        // A blank or whitespace-only URL fails. The error goes to the feedback handler given at
        // construction, and focus moves to the URL box.
        if (StringUtils.isBlank(txtUrl.getText())) {
            feedbackHandler.accept(Message.error("Please enter the Google Sheet url"));
            txtUrl.setFocus();
            return false;
        }
        return true;
    }

    @Override
    public boolean validateForMapping(Consumer<Message> errorConsumer) {
        // The sheet name may be blank for ordinary validation but fails here. This error goes to
        // the caller's consumer, not to feedbackHandler.
        if (StringUtils.isBlank(cboTabName.getText())) {
            cboTabName.setFocus();
            errorConsumer.accept(Message.error("Please select Gsheet Sheet Name"));
            return false;
        }

        return true;
    }
}
