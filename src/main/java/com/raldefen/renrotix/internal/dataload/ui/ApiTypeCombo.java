/*
 * Offers a choice between the keys bulk and batch, shown as Bulk and Batch, and selects batch when
 * the given selection is null.
 */
package com.raldefen.renrotix.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;

import org.eclipse.swt.widgets.Composite;

public class ApiTypeCombo extends KeyValueCombo {

    public ApiTypeCombo(Composite parent, String selected) {
        super(parent, Dtils.mapOf("bulk", "Bulk", "batch", "Batch"), Dtils.firstNotNull(selected, "batch") );
    }

}
