/*
 * Dialog that collects the settings for running a query as several date-ranged queries and stores
 * them as preferences. It opens with the saved split-range options and enables each date field
 * only when its range combo is set to custom. On OK it validates the input and builds a fresh
 * ScriptExecutionOptions from the widgets, with absolute from and to times. It then saves that
 * object and closes, and getOptions returns it.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeTextDateTime;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.time.ZonedDateTime;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Display details for split ranges
 *
 */
public class SoqlSplitRangesDialog extends RfeTitleAreaDialog {
  /**
   * This field name is stored when Modified Date is chosen; any other stored field name shows as
   * Created Date.
   */
  private static final String SYSTEM_MOD_STAMP = "SystemModStamp";

  private RfeTextDateTime fromDate;
  private RfeTextDateTime toDate;

  private KeyValueCombo2 cboFromRange;
  private Combo cboDays;
  private Button btnCreatedDate;
  private Button btnLastModifiedDate;
  /**
   * Holds the saved options and is replaced only when OK passes validation, so after Cancel
   * getOptions returns the saved values.
   */
  private ScriptExecutionOptions options = Preferences.getSplitRangeOptions();
  private KeyValueCombo2 cboThreads;
  private KeyValueCombo2 cboToRange;

  public SoqlSplitRangesDialog(Shell parentShell) {
    super(parentShell, SoqlSplitRangesDialog.class.getSimpleName(), true);
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(600, 300);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle("Split Range Details");

    Composite area = (Composite) super.createDialogArea(parent);

    Composite container = new Composite(area, SWT.NONE);
    // Three columns: a label, then two controls or one control spanning two columns.
    container.setLayout(new GridLayout(3, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    // range field
    new RfeLabel(container, "Range Field", "");
    btnCreatedDate = new Button(container, SWT.RADIO);
    btnCreatedDate.setText("Created Date");
    btnLastModifiedDate = new Button(container, SWT.RADIO);
    // This default is overwritten by syncModelToUI below.
    btnLastModifiedDate.setSelection(true);
    btnLastModifiedDate.setText("Modified Date");

    // from <date> to <date>
    new RfeLabel(container, "Range", "");
    // Nested three-column grid: the from combo, the to label and the to combo on the first row,
    // then the from date, a blank filler and the to date beneath them.
    Composite compRange = new Composite(container, SWT.NONE);
    GridLayout gl_compRange = new GridLayout(3, false);
    gl_compRange.marginHeight = 0;
    gl_compRange.marginWidth = 0;
    compRange.setLayout(gl_compRange);
    compRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    // Range keys count months back from now, and custom means a typed date. The from side defaults
    // to 1 and the to side to 0.
    cboFromRange = new KeyValueCombo2(compRange, getRangeValues(), "1");
    cboFromRange.setSelectionConsumer(e -> handleFromRangeChange());
    Label lblTo = new Label(compRange, SWT.NONE);
    lblTo.setText("to");
    cboToRange = new KeyValueCombo2(compRange, getRangeValues(), "0");
    cboToRange.setSelectionConsumer(e -> handleToRangeChange());

    fromDate = new RfeTextDateTime(compRange, true);
    GridData gd_fromDate = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_fromDate.widthHint = 175;
    fromDate.setLayoutData(gd_fromDate);

    new Label(compRange, SWT.NONE);

    toDate = new RfeTextDateTime(compRange, true);
    GridData gd_toDate = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    gd_toDate.widthHint = 175;
    toDate.setLayoutData(gd_toDate);


    // range split days
    new RfeLabel(container, "Range Split Days", "");
    // Editable, so any text can be typed. validate only rejects blank text, and syncUIToModel
    // falls back to 7 for text that is not a number.
    cboDays = new Combo(container, SWT.BORDER);
    cboDays.setItems("1", "2", "3", "7", "15", "30");
    cboDays.setText("7");

    new Label(container, SWT.NONE);

    // Thread count
    new RfeLabel(container, "Threads", "Number of threads to use to run ranged queries");
    cboThreads = new KeyValueCombo2(container, Dtils.mapOf("1", "1", "2", "2", "3", "3", "4", "4", "5", "5", "10", "10"), "5", true);

    // The model must be loaded before the two handlers run, so the enabled state of the date
    // fields matches the loaded range choices.
    syncModelToUI();
    handleFromRangeChange();
    handleToRangeChange();

    return area;
  }

  private void syncModelToUI() {
    boolean modifiedField = options.getSplitRangeField().equalsIgnoreCase(SYSTEM_MOD_STAMP);
    btnLastModifiedDate.setSelection(modifiedField);
    btnCreatedDate.setSelection(!modifiedField);

    cboFromRange.setText(options.getSplitRangeFrom());
    cboToRange.setText(options.getSplitRangeTo());
    cboDays.setText("" + options.getSplitRangeDays());
    cboThreads.setText("" + options.getThreads());
  }

  /**
   * Enables the from date only for the custom range, and then moves focus to it.
   */
  private void handleFromRangeChange() {
    boolean custom = isFromCustom();
    fromDate.setEnabled(custom);
    if (custom) {
      fromDate.setFocus();
    }
  }

  private void handleToRangeChange() {
    boolean custom = isToCustom();
    toDate.setEnabled(custom);
    if (custom) {
      toDate.setFocus();
    }
  }

  private boolean isFromCustom() {
    return cboFromRange.getText().equals("custom");
  }

  private boolean isToCustom() {
    return cboToRange.getText().equals("custom");
  }

  private List<Pair<String, String>> getRangeValues() {
    return Dtils.listOf(
        new Pair("0", "Now"),
        new Pair("1", "Last 1 Month"),
        new Pair("2", "Last 2 Months"),
        new Pair("3", "Last 3 Months"),
        new Pair("4", "Last 4 Months"),
        new Pair("5", "Last 5 Months"),
        new Pair("6", "Last 6 Months"),
        new Pair("7", "Last 7 Months"),
        new Pair("8", "Last 8 Months"),
        new Pair("9", "Last 9 Months"),
        new Pair("10", "Last 10 Months"),
        new Pair("11", "Last 11 Months"),
        new Pair("12", "Last 12 Months"),
        new Pair("custom", "Custom")
    );
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
        false);
  }

  @Override
  protected void okPressed() {
    // On failure the dialog stays open with the error message set, and nothing is saved.
    if (!validate()) {
      return;
    }

    syncUIToModel();
    Preferences.setSplitRangeOptions(options);
    super.okPressed();
  }

  private void syncUIToModel() {
    // A fresh object, so any option not set below keeps the ScriptExecutionOptions default rather
    // than an earlier value.
    options = new ScriptExecutionOptions();
    options.setSplitRanges(true); // always true
    options.setSplitRangeDays(Dtils.parseInt(cboDays.getText(), 7));
    options.setSplitRangeFrom(cboFromRange.getText());
    options.setSplitRangeTo(cboToRange.getText());

    ZonedDateTime fromTime = null;
    ZonedDateTime toTime = null;

    if (isFromCustom()) {
      fromTime = fromDate.getDatetime();
    } else {
      // Turns a month key into an absolute time when OK is pressed: key 3 gives now minus three
      // months and key 0 gives now. Non-numeric keys fall back to one month.
      fromTime = ZonedDateTime.now().plusMonths(-Dtils.parseInt(cboFromRange.getText(), 1));
    }

    if (isToCustom()) {
      toTime = toDate.getDatetime();
    } else {
      toTime = ZonedDateTime.now().plusMonths(-Dtils.parseInt(cboToRange.getText(), 1));
    }
    options.setSplitRangeFromTime(fromTime);
    options.setSplitRangeToTime(toTime);

    options.setSplitRangeField(btnLastModifiedDate.getSelection() ? SYSTEM_MOD_STAMP : "CreatedDate");
    // Thread text that is not a number falls back to 5.
    options.setThreads(Dtils.parseInt(cboThreads.getText(), 5));
  }

  private boolean validate() {
    // Checks run in order and stop at the first problem, focusing the widget that needs input.
    if (isFromCustom() && fromDate.getDatetime() == null) {
      setErrorMessage("Please specify from date/time");
      fromDate.setFocus();
      return false;
    }

    if (isToCustom() && toDate.getDatetime() == null) {
      setErrorMessage("Please specify to date/time");
      toDate.setFocus();
      return false;
    }

    if (Dtils.isBlank(cboDays.getText())) {
      setErrorMessage("Please specify split range days");
      cboDays.setFocus();
      return false;
    }

    return true;
  }

  public ScriptExecutionOptions getOptions() {
    return options;
  }
}
