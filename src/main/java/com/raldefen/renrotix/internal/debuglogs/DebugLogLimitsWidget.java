/*
 * Shows governor limit usage from a debug log as a tree: root rows carry a step number and code
 * unit, and child rows carry one limit each with its used percentage, max, used and remaining
 * values. Child rows are tinted above 50% usage, one color up to 75% and another above. With no
 * limit items, a message text is shown instead of the table.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogLimitItem;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DebugLogLimitsWidget extends RfeFillingComposite {

    private DebugLogContent state;

    public DebugLogLimitsWidget(Composite parent, DebugLogContent state) {
        super(parent, SWT.NONE);

        this.state = state;

        // Called directly on state, so the constructor needs a non-null content.
        List<DebugLogLimitItem> limitItems = state.getLimitItems();

        if (limitItems.isEmpty()) {
            var text = new LongText(this, true, true, false);
            text.setText("<no limits found - use Apex Profile Fine level to capture limits>");
            // Returns early so no table is built when there are no limits.
            return;
        }

        var options = new DatatableOptions<DebugLogLimitItem>();
        options.setShowFilter(true);
        options.setVirtual(false);
        options.setTree(true);
        options.setChildrenPreKnown(true);
        options.setBgColorProvider(value -> {
            if (value.isRootNode()) return null;
            // For example, 50% gives no color, 60% the first tint and 80% the second; root rows
            // are never tinted.
            if (value.getUsedPercentage() <= 50) return null;
            else if (value.getUsedPercentage() <=  75) return UIResources.getColor("#fffde1");
            else return UIResources.getColor("#fceced");
        });

        // Each column returns null for the row kind it does not apply to, so root rows show only
        // step and unit, and limit rows only limit values.
        options.addColumn("Step#", DatatableColType.int_, 75, val -> val.isRootNode() ? val.getStepNum() : null);
        options.addColumn("Code Unit", DatatableColType.text, 400, val -> val.isRootNode() ? val.getCodeUnit() : null);
        options.addColumn("Limit", DatatableColType.text, 250, val -> val.isRootNode() ? null : val.getLimitName());
        options.addColumn("Used %", DatatableColType.percent, 75, val -> val.isRootNode() ? null : val.getUsedPercentage());
        options.addColumn("Max", DatatableColType.number, 75, val -> val.isRootNode() ? null : val.getMax());
        options.addColumn("Used", DatatableColType.number, 75, val -> val.isRootNode() ? null : val.getUsed());
        options.addColumn("Remaining", DatatableColType.number, 75, val -> val.isRootNode() ? null : val.getRemaining());

        var table = new Datatable<>(this, options);
        table.setInput(limitItems);
        // Expanded so the limits under each code unit are visible at once.
        table.expandAll();
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

}
