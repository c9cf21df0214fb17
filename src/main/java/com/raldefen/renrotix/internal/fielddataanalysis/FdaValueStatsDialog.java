/*
 * Dialog listing the distinct values of one analysed field, with how many records held each and
 * that count as a share of all records processed. The constructor only stores its inputs.
 * createDialogArea then sets the title from the field label plus the given title and builds a
 * three-column grid from the supplied values.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaValue;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FdaValueStatsDialog extends RfeTitleAreaDialog {

    private FdaField fieldStats;

    private DatatableGrid<FdaValue> datatableStats;

    /**
     * Total records processed, used as the denominator of the Populated % column.
     */
    private int recordsProcessed;

    private List<FdaValue> values;
    
    private String title;

    public FdaValueStatsDialog(Shell parentShell, String title, int recordsProcessed, FdaField fieldStats, List<FdaValue> values) {
        super(parentShell, "FieldDataAnalysisValueStatsDialog", true);
        this.title = title;
        this.recordsProcessed = recordsProcessed;
        this.fieldStats = fieldStats;
        this.values = values;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        setTitle(fieldStats.getFieldDisplayLabel() + " - "+title);

        createStatsDatatable(container);

        return area;
    }

    private void createStatsDatatable(Composite parent) {
        DatatableOptions<FdaValue> options = new DatatableOptions<>();
        // The canonical class name plus -stats gives the grid a table id that stays the same each
        // time the dialog opens.
        options.setTableId(getClass().getCanonicalName() + "-stats");
        options.addColumn("Value", DatatableColType.text, 275, r -> r.getValue());
        options.addColumn("Populated", DatatableColType.number, 100, r -> r.getCount());
        // Computed per row from that row's count and the dialog's recordsProcessed.
        options.addColumn("Populated %", DatatableColType.percent, 100, r -> calStatsPercentage(r.getCount()));
        datatableStats = new DatatableGrid<>(parent, options);
        datatableStats.setLayoutData(Utils.newGridDataFilling());
        datatableStats.setInput(values);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(500, 600);
    }

    private Double calStatsPercentage(Integer count) {
        // The expression reduces to count / recordsProcessed * 100. With 200 records processed and
        // a count of 50 it gives (200 - 150) / 200 * 100 = 25. The double cast keeps the division
        // from truncating to zero. When recordsProcessed is 0, double division yields NaN or
        // Infinity rather than throwing. Math.abs only changes the result for a negative count or
        // total.
        return Math.abs(((double) recordsProcessed - (recordsProcessed - count)) / recordsProcessed * 100);
    }
}
