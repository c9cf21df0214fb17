/*
 * Builds a composite with two one-column tables stacked in a vertical sash. The upper table shows
 * DataMaskObject rows by sobject name, and the lower one shows DataMaskField rows by field name,
 * each column 275 wide. The sash fills the whole composite through a single-column grid.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datamask;

import com.raldefen.dataloader.common.model.datamask.DataMaskField;
import com.raldefen.dataloader.common.model.datamask.DataMaskObject;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DataMaskConfigWidget extends Composite {
    private Datatable datatableObjects;
    private Datatable datatableFields;

    public DataMaskConfigWidget(Composite parent, int style) {
        super(parent, style);

        setLayout(new GridLayout(1, false));
        SashForm sashForm = new RfeSash(this, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        DatatableOptions<DataMaskObject> options = new DatatableOptions<>();
        // Each table id is the canonical class name plus its own suffix, so the two tables get
        // distinct ids.
        options.setTableId(getClass().getCanonicalName() + "-objects");
        options.addColumn("Object", DatatableColType.text, 275, value -> value.getSobject());
        datatableObjects = new Datatable(sashForm, options);

        DatatableOptions<DataMaskField> fieldOptions = new DatatableOptions<>();
        fieldOptions.setTableId(getClass().getCanonicalName() + "-fields");
        fieldOptions.addColumn("Field", DatatableColType.text, 275, value -> value.getField());
        datatableFields = new Datatable(sashForm, fieldOptions);

        // The weights split the sash height 111 to 176. The object table gets 111 of 287, about 39
        // percent, and the field table gets the rest.
        sashForm.setWeights(new int[]{111, 176});
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
