/*
 * SWT composite for picking an export format, a delimiter and a line separator, each read back
 * through a getter. The format combo lists every ExportFormat, leaving out Excel unless the caller
 * asks for it and the license is paid. Defaults are CSV and NATIVE. Choosing a format enables the
 * delimiter box only for TEXT, then passes the format to the single listener, if one is set.
 */
package com.raldefen.renrotix.internal.export;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FileOptionsWidget extends RfeFillingComposite {

    private ComboViewer cboFormatViewer;
    private Text txtDelimiter;
    private ComboViewer cboLineViewer;
    private boolean includeExcel;
    private Consumer<ExportFormat> listener;

    public FileOptionsWidget(Composite parent, boolean includeExcel) {
        super(parent, SWT.NONE, 6);
        GridLayout gridLayout = (GridLayout) getLayout();
        // Five columns hold the format combo, delimiter label, delimiter box, line label and line
        // combo in one row.
        gridLayout.numColumns = 5;

        this.includeExcel = includeExcel;
        // An unpaid license overrides the caller's request, so Excel is hidden even when
        // includeExcel is true.
        if (!LicenseLimits.instance.isPaid()) {
            this.includeExcel = false;
        }

        cboFormatViewer = new ComboViewer(this, SWT.READ_ONLY);
        cboFormatViewer.setContentProvider(new ArrayContentProvider());
        cboFormatViewer.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                // The label is the format's name, then its filter in parentheses.
                return ((ExportFormat) element).getName() + " (" + ((ExportFormat) element).getFilter() + ")";
            };
        });
        cboFormatViewer.setInput(getFormats());
        Utils.setSelection(cboFormatViewer, ExportFormat.CSV);

        Label lblDelimiter = new Label(this, SWT.NONE);
        lblDelimiter.setText("Delimiter");

        txtDelimiter = new Text(this, SWT.BORDER);
        // Starts disabled to match the CSV default, since only TEXT enables it.
        txtDelimiter.setEnabled(false);

        Label lblLineEncoding = new Label(this, SWT.NONE);
        lblLineEncoding.setText("Line Encoding");

        cboLineViewer = new ComboViewer(this, SWT.READ_ONLY);
        cboLineViewer.setContentProvider(new ArrayContentProvider());
        cboLineViewer.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                return ((LineSeparatorType) element).getLabel();
            };
        });
        cboLineViewer.setInput(LineSeparatorType.values());
        Utils.setSelection(cboLineViewer, LineSeparatorType.NATIVE);

        // The listener is added last, after the defaults are selected.
        cboFormatViewer.getCombo().addSelectionListener(Utils.newSelectionListener(e -> handleFormatChange()));
    }

    private void handleFormatChange() {
        ExportFormat format = (ExportFormat) Utils.getSelection(cboFormatViewer);
        // TEXT is the only format whose export reads the delimiter.
        if (format == ExportFormat.TEXT) {
            txtDelimiter.setEnabled(true);
            txtDelimiter.setFocus();
        } else {
            txtDelimiter.setEnabled(false);
        }

        if (listener != null) {
            listener.accept(format);
        }
    }

    private ExportFormat[] getFormats() {
        if (includeExcel) {
            return ExportFormat.values();
        }
        return Arrays.asList(ExportFormat.values()).stream().filter(v -> v != ExportFormat.Excel).toArray(
                i -> new ExportFormat[i]);
    }

    /**
     * Holds one listener, so each call replaces the previous one.
     */
    public void setFormatChangeListener(Consumer<ExportFormat> listener) {
        this.listener = listener;
    }

    public ExportFormat getFormat() {
        return (ExportFormat) Utils.getSelection(cboFormatViewer);
    }

    public LineSeparatorType getLineEncoding() {
        return (LineSeparatorType) Utils.getSelection(cboLineViewer);
    }

    /**
     * The value is trimmed, so a lone typed tab or spaces becomes "", and the TEXT export then
     * falls back to tab.
     */
    public String getLineDelimiter() {
        return txtDelimiter.getText().trim();
    }

}
