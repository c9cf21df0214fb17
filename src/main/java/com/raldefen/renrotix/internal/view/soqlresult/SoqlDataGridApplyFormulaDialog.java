/*
 * Lets the user type a formula and previews its effect on deep copies of the given records before
 * accepting it. Each edit of the formula triggers a debounced evaluation on the UI thread, which
 * starts a background job over the copies and posts the result back to the grid. A sequence number
 * shared by these steps drops results from evaluations a later edit has superseded. OK returns
 * only the formula text; the records given to the constructor are never modified.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.formula.FormulaService;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SoqlDataGridApplyFormulaDialog extends RfeTitleAreaDialog {

  private CodeViewerWidget txtFormula;
  private List<Field> fields;
  private List<Map<String, Object>> records;
  /**
   * Starts as the same list as records, so the grid first shows the input unchanged; replaced by a
   * new list after each successful evaluation.
   */
  private List<Map<String, Object>> newRecords;
  private Datatable<Map<String, Object>> grid;
  private Function<Void> debouncedFun;
  private String formula;
  /**
   * Incremented by every evaluate call; only a job whose number still matches may update the
   * dialog.
   */
  private int evalSeq;

  public SoqlDataGridApplyFormulaDialog(Shell parentShell, List<Field> fields, List<Map<String, Object>> records) {
    super(parentShell, SoqlDataGridApplyFormulaDialog.class.getSimpleName(), true);
    this.fields = fields;
    this.records = records;
    this.newRecords = records;
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(800, 600);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    setTitle("Set Cells To Formula");

    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));


    var sash = new RfeSash(container, SWT.VERTICAL);

    var compTop = new RfeFillingComposite(sash);
    var label = new RfeLabel(compTop, "Formula", "specify the formula to be applied to each cell");
    label.setLayoutData(Utils.newGridDataLeftCenterNoFill());

    txtFormula = new CodeViewerWidget(compTop, true, false, true, CodeLanguage.java);

    // The debounced call may arrive off the UI thread and after the dialog has closed, so it hops
    // onto the UI thread and checks the shell first.
    Function<Void> evaluateAction = () -> {
      Utils.syncExec(() -> {
        if (!isDialogClosed()) {
          evaluate();
        }
      });
      return null;
    };

    // re-evaluate at most once per second while typing
    debouncedFun = $.debounce(evaluateAction, 1000);

    txtFormula.addModifyListener(e -> {
      debouncedFun.apply();
    });

    RfeLabel labelResult = new RfeLabel(container, "Result", "As you type the formula, evaluates it for one of the selected cell and shows the results");
    labelResult.setLayoutData(Utils.newGridDataLeftCenterNoFill());

    var compBottom = new RfeFillingComposite(sash);
    createGrid(compBottom);


    // Gives the formula editor 20 percent of the height and the result grid 80.
    sash.setSizes(20, 80);

    // Fills the grid with the unchanged records before any formula is typed.
    setInput();

    return area;
  }

  private void setInput() {
    grid.setInput(newRecords);
  }

  private void createGrid(Composite container) {
    var options = new DatatableOptions<Map<String, Object>>();
    options.setShowFilter(false);

    for (Field field : this.fields) {
      // One column per field, width 200, reading each cell from the record map by field name.
      options.addColumn(field.getName(), DatatableColType.valueOf(field.getType()), 200, rec -> rec.get(field.getName()));
    }
    grid = new Datatable<>(container, options);
  }

  private boolean isDialogClosed() {
    Shell shell = getShell();
    // Null before the dialog is opened, disposed after it closes; either way nothing may be
    // updated.
    return shell == null || shell.isDisposed();
  }

  private void evaluate() {
    // Taking a new number here marks every job still running as stale, even when the formula turns
    // out blank.
    int seq = ++evalSeq;
    // A blank formula restores the original records at once without starting a job.
    if (Dtils.isBlank(txtFormula.getText())) {
      newRecords = this.records;
      setInput();
      return;
    }

    // Read now, on the UI thread, so the job never touches the widget.
    String formula = txtFormula.getText();
    Utils.runInJob("Evaluating...", monitor -> {
      try {
        // Deep copies keep the caller's records untouched while the formula is applied.
        List<Map<String, Object>> result = Dtils.mapValues(Dtils.listOf(this.records), original -> JsonMapper.INSTANCE.deepClone(original));
        for (var rec : result) {
          for (var field : fields) {
            // Fields are evaluated in order and written back into the same copy, so a later field
            // sees values already replaced for earlier ones: with fields A then B, B's evaluation
            // receives a record holding A's new value.
            Object newValue = FormulaService.instance.evaluate(formula, rec, field, rec.get(field.getName()));
            rec.put(field.getName(), newValue);
          }
        }

        Utils.syncExec(() -> {
          // Example: an edit starts evaluation 1, a further edit starts 2; if job 1 finishes last,
          // 1 differs from 2 and its result is dropped.
          if (seq != evalSeq || isDialogClosed()) {
            return;
          }
          newRecords = result;
          // Clears any error left by an earlier failed evaluation.
          setErrorMessage(null);
          setInput();
        });

      } catch (Exception e) {
        Utils.syncExec(() -> {
          if (seq != evalSeq || isDialogClosed()) {
            return;
          }
          setErrorMessage(e.getMessage());
        });
      }
    });
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    // Ids 999 and 998 are neither OK nor Cancel, so the default button handling does not close the
    // dialog; only the added listeners act.
    Button btn = createButton(parent, 999, "Functions List", false);
    btn.addSelectionListener(Utils.newSelectionAdapter(e -> {
      Utils.openUrl(Urls.INSTANCE.getHelpFormulas());
    }));

    btn = createButton(parent, 998, "Formulas Docs", false);
    btn.addSelectionListener(Utils.newSelectionAdapter(e -> {
      Utils.openUrl(Urls.INSTANCE.getDocsBaseUrl() + "/features/formulas/");
    }));
  }

  @Override
  protected void okPressed() {
    // A blank formula shows a message and keeps the dialog open; on OK only this text is kept, not
    // the preview records.
    formula = txtFormula.getText();

    if (Dtils.isBlank(formula)) {
      setErrorMessage("Please enter formula and try again");
      return;
    }
    super.okPressed();
  }

  public String getFormula() {
    return formula;
  }
}
