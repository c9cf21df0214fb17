/*
 * Horizontal bar of three labels (success, error, pending). setProgress sizes each in proportion
 * to its count, out of the pixel width given at construction. Success and error colors come from
 * ColorType hex codes and can be swapped with setColors; pending stays light grey.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class ProgressWidget extends RfeFillingComposite {

  /**
   * Fixed bar height in pixels, used for the widget and for every label.
   */
  private static final int HEIGHT = 25;
  private int width;
  private Label labelGreen;
  private Label labelRed;
  private Label labelPending;

  /**
   * Selectable label colors, each resolved from its hex code through UIResources.
   */
  public enum ColorType {
    red("#C1615A"), green("#63BE63"), orange("#c9ba9b"), purple("#6B44C0");
    private String colorCode;

    private ColorType(String colorCode) {
      this.colorCode = colorCode;
    }

    public String getColorCode() {
      return colorCode;
    }
  }

  private ColorType colorSuccess = ColorType.green;
  private ColorType colorError = ColorType.red;

  public ProgressWidget(Composite parent, int width) {
    super(parent);
    // With one-pixel margins and no spacing, this dark background shows as a frame around the
    // labels.
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
    this.width = width;
    GridData gd = new GridData(SWT.DEFAULT, HEIGHT);
    setLayoutData(gd);
    GridLayout gridLayout = new GridLayout(3, false);
    gridLayout.marginHeight = 1;
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 1;
    gridLayout.horizontalSpacing = 0;
    setLayout(gridLayout);

    labelGreen = new Label(this, SWT.BORDER);
    labelGreen.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    labelRed = new Label(this, SWT.NONE);
    labelRed.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    labelPending = new Label(this, SWT.NONE);
    labelPending.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    labelPending.setBackground(SWTResourceManager.getColor(211, 211, 211));

    refreshColors();
  }

  public void setColors(ColorType success, ColorType error) {
    colorSuccess = success;
    colorError = error;
    refreshColors();
  }

  private void refreshColors() {
    labelGreen.setBackground(UIResources.getColor(colorSuccess.getColorCode()));
    labelRed.setBackground(UIResources.getColor(colorError.getColorCode()));
    layout();
  }

  public void setProgress(int total, int success, int errors) {
    int notDone = total - (success + errors);
    // Each share reduces to count divided by total. A zero count skips the division, so a total of
    // 0 with all counts 0 gives zero widths. Example: total 10, success 6, errors 1 and width 200
    // leave notDone 3 and give widths 120, 20 and 60.
    double successPer = success == 0 ? 0 : 1 - ((double) (total - success) / total);
    double errorPer = errors == 0 ? 0 : 1 - ((double) (total - errors) / total);
    double notDonePer = notDone == 0 ? 0 : 1 - ((double) (total - notDone) / total);

    // New GridData objects replace the fill layout data set in the constructor, and layout() then
    // applies the widths.
    labelGreen.setLayoutData(new GridData((int) (width * successPer), HEIGHT));
    labelRed.setLayoutData(new GridData((int) (width * errorPer), HEIGHT));
    labelPending.setLayoutData(new GridData((int) (width * notDonePer), HEIGHT));
    layout();
  }
}
