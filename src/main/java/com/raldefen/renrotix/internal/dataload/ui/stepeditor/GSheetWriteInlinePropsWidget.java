/*
 * Builds the inline editor for writing to a Google Sheet. It hands URL, title and sheet name entry
 * to a GsheetDetailsWidget and adds a button for the attachment export options dialog. Values move
 * between that widget and the properties under gsheet_url, gsheet_sheet_title and
 * gsheet_sheet_name. Validation passes only when the details widget reports the URL as accessible,
 * and setGoogleAccount forwards the account to that widget.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.GsheetDetailsWidget;
import com.raldefen.renrotix.internal.common.widgets.Line;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class GSheetWriteInlinePropsWidget extends InlinePropertiesEditor {
    private GsheetDetailsWidget gsheetWidget;

    public GSheetWriteInlinePropsWidget(Composite parent, PropertiesBase<?> props, Runnable changeListener, Consumer<Message> errorHandler) {
        super(parent, props, changeListener, errorHandler);
        setLayout(Utils.newGridLayout(2, 0, 0));
        // Replaces the layout data assigned in the InlinePropertiesEditor constructor.
        setLayoutData(Utils.newGridDataFilling());

        var comp = this;
        new RfeLabel(comp, "Gsheet Options", "Allows to specify the Gsheet related options");
        this.gsheetWidget = new GsheetDetailsWidget(comp, true, false);
        // Spans two columns, separating the sheet options from the attachment row.
        new Line(comp, 2);

        var attLabel = new RfeLabel(comp, "Attachment Options",
                "Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,");
        attLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        Utils.newButton(comp, "Edit Attachment Options", () -> openAttachmentOptionsDialog());

        syncModelToUI();
    }

    private void openAttachmentOptionsDialog() {
        // Uses the export variant of the attachment dialog, unlike the import editors, and hands
        // it the edited props.
        AttachmentExportOptionsDialog dialog = new AttachmentExportOptionsDialog(Utils.getMainShell(), props);
        dialog.open();
    }

    private void syncModelToUI() {
        gsheetWidget.setSheetName(props.getString("gsheet_sheet_name"));
        gsheetWidget.setSheetTitle(props.getString("gsheet_sheet_title"));
        gsheetWidget.setSheetUrl(props.getString("gsheet_url"));
    }

    @Override
    protected void syncUiToModel() {
        props.setString("gsheet_sheet_title", gsheetWidget.getSheetTitle());
        props.setString("gsheet_sheet_name", gsheetWidget.getSheetName());
        props.setString("gsheet_url", gsheetWidget.getSheetUrl());
    }

    @Override
    public boolean validate() {
        // The outcome rests entirely on gsheetWidget.ensureUrlAccessible, so nothing is checked
        // here directly.
        return gsheetWidget.ensureUrlAccessible();
    }

    public void setGoogleAccount(DataAccount account) {
        // Forwards the account unchanged to the details widget.
        gsheetWidget.setGoogleAccount(account);
    }
}
