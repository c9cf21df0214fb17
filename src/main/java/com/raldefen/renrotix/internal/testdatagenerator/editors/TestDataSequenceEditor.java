/*
 * Edits the four numeric settings of a sequence column (start, increment, repeat and restart
 * point) through a two-column grid of labelled text boxes. The constructor builds the widgets and
 * then fills them from the shared TestDataProps. syncUIToModel later writes the text back as longs
 * under the same keys that TestDataType.sequence uses for its defaults.
 */
package com.raldefen.renrotix.internal.testdatagenerator.editors;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TestDataSequenceEditor extends Composite implements TestDataPropEditor {
    /**
     * The property wrapper being edited. Writes made in syncUIToModel go into whatever map this
     * wrapper holds.
     */
    private TestDataProps props;

    private Label lblStartAt;
    private Text txtStartAt;
    private Label lblIncrementBy;
    private Text txtIncrement;
    private Label lblRepeat;
    private Text txtRepeat;
    private Label lblRestart;
    private Text txtRestart;

    /**
     * Create the composite.
     */
    public TestDataSequenceEditor(Composite parent, TestDataProps properties) {
        super(parent, SWT.NONE);
        props = properties;

        setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
        // With two columns, the widgets fill rows in the order they are created, so each Label
        // lands to the left of the Text created right after it.
        setLayout(new GridLayout(2, false));

        lblStartAt = new Label(this, SWT.NONE);
        lblStartAt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblStartAt.setText("Start At");

        txtStartAt = new Text(this, SWT.BORDER);
        txtStartAt.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        lblIncrementBy = new Label(this, SWT.NONE);
        lblIncrementBy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblIncrementBy.setText("Increment By");

        txtIncrement = new Text(this, SWT.BORDER);
        txtIncrement.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblRepeat = new Label(this, SWT.NONE);
        lblRepeat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblRepeat.setText("Repeat");

        txtRepeat = new Text(this, SWT.BORDER);
        txtRepeat.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        lblRestart = new Label(this, SWT.NONE);
        lblRestart.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblRestart.setText("Restart At");

        txtRestart = new Text(this, SWT.BORDER);
        txtRestart.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        // This must stay after the last Text is created, because syncModelToUI dereferences all
        // four text fields.
        syncModelToUI();
    }

    /**
     * Each key is read as a string and null becomes empty text, so a key missing from the map
     * shows as a blank box rather than the text "null".
     */
    public void syncModelToUI() {
        txtStartAt.setText(Dtils.emptyIfNull(props.getString("startAt")));
        txtIncrement.setText(Dtils.emptyIfNull(props.getString("incrementBy")));
        txtRepeat.setText(Dtils.emptyIfNull(props.getString("repeat")));
        txtRestart.setText(Dtils.emptyIfNull(props.getString("restartAt")));
    }

    /**
     * The empty override stops SWT's subclass check from rejecting this Composite subclass.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Each box is converted with TypeUtils.toLong, and the second argument (0, 1, 0 and
     * Long.MAX_VALUE) is paired with its key. After a save the map holds Long values for all four
     * keys, even if it held Integer defaults before.
     */
    @Override
    public void syncUIToModel() {
        props.set("startAt", TypeUtils.toLong(txtStartAt.getText(), 0L));
        props.set("incrementBy", TypeUtils.toLong(txtIncrement.getText(), 1L));
        props.set("repeat", TypeUtils.toLong(txtRepeat.getText(), 0L));
        props.set("restartAt", TypeUtils.toLong(txtRestart.getText(), Long.MAX_VALUE));
    }
}
