/*
 * Edits the word-count settings of a words column in one of three modes: random between a minimum
 * and a maximum, a fixed value, or a list of values. Each mode has a radio button on the left,
 * with its inputs on the right. syncModelToUI picks the button that matches the stored mode and
 * fills only that mode's inputs. syncUIToModel writes back only the inputs of the selected mode,
 * so keys used by the other modes stay unchanged in the map.
 */
package com.raldefen.renrotix.internal.testdatagenerator.editors;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TestDataWordsEditor extends Composite implements TestDataPropEditor {
    private Text txtMinValue;
    private Text txtMaxValue;
    private Text txtFixedValue;

    private TestDataProps props;

    private LongText txtList;
    private Button btnRandom;
    private Button btnFixed;
    private Button btnList;
    private Composite cmpMinMax;

    /**
     * Create the composite.
     */
    public TestDataWordsEditor(Composite parent, TestDataProps properties) {
        super(parent, SWT.NONE);
        props = properties;

        setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
        // The grid has three rows: Random next to a nested min/max composite, Fixed next to one
        // text box, and From Values next to a multi-line LongText. The LongText takes the
        // remaining vertical space.
        setLayout(new GridLayout(2, false));

        btnRandom = new Button(this, SWT.RADIO);
        btnRandom.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        btnRandom.setText("Random");

        // The nested two-column composite puts both the min and max label/text pairs into the
        // second cell of the Random row.
        cmpMinMax = new Composite(this, SWT.NONE);
        cmpMinMax.setLayout(new GridLayout(2, false));
        cmpMinMax.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblMinValue = new Label(cmpMinMax, SWT.NONE);
        lblMinValue.setText("Min Words");

        txtMinValue = new Text(cmpMinMax, SWT.BORDER);
        txtMinValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblMaxValue = new Label(cmpMinMax, SWT.NONE);
        lblMaxValue.setText("Max Words");

        txtMaxValue = new Text(cmpMinMax, SWT.BORDER);
        txtMaxValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        btnFixed = new Button(this, SWT.RADIO);
        btnFixed.setText("Fixed");

        txtFixedValue = new Text(this, SWT.BORDER);
        txtFixedValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        btnList = new Button(this, SWT.RADIO);
        btnList.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        btnList.setText("From Values");

        txtList = new LongText(this);
        txtList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // This runs last, because it needs every button and text field to exist already.
        syncModelToUI();
    }

    /**
     * Fixed is checked first, then list. Any other stored mode, including none, falls through to
     * Random. Only one radio button is selected here, so SWT's sibling radio grouping starts in a
     * consistent state.
     */
    public void syncModelToUI() {
        if (props.isModeFixed()) {
            btnFixed.setSelection(true);
            txtFixedValue.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getFixedValue())));
        } else if (props.isModeList()) {
            btnList.setSelection(true);
            txtList.setText(Dtils.emptyIfNull(props.getListValues()));
        } else {
            btnRandom.setSelection(true);
            txtMinValue.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getMinValue())));
            txtMaxValue.setText(Dtils.emptyIfNull(TypeUtils.toString(props.getMaxValue())));
        }
    }

    /**
     * The empty override stops SWT's subclass check from rejecting this Composite subclass.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Values are stored as the raw text strings, not parsed. A saved min of "3" therefore becomes
     * the String "3", which replaces the numeric default from TestDataType.words.
     */
    @Override
    public void syncUIToModel() {
        if (btnFixed.getSelection()) {
            props.setModeFixed();
            props.setFixedValue(txtFixedValue.getText());
        } else if (btnList.getSelection()) {
            props.setModeList();
            props.setListValues(txtList.getText());
        } else {
            props.setModeRandom();
            props.setMinValue(txtMinValue.getText());
            props.setMaxValue(txtMaxValue.getText());
        }
    }
}
