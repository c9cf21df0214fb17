/*
 * Offers a choice between the keys parallel and serial, shown as Parallel and Serial, and selects
 * parallel when the given selection is null.
 */
package com.raldefen.renrotix.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;

import org.eclipse.swt.widgets.Composite;

public class BulkApiModeCombo extends KeyValueCombo {

    public BulkApiModeCombo(Composite parent, String selected) {
        super(parent, Dtils.mapOf("parallel", "Parallel", "serial", "Serial"), Dtils.firstNotNull(selected, "parallel") );
    }

}
