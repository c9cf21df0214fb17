/*
 * Builds an About dialog that shows the product title, the licensee's name, optional company and
 * expiry lines, and a three-column grid of action buttons. The license is read once from
 * LicenseService at the start of createDialogArea. If that returns null, a RenrotixLicense
 * wrapping a new UserLicense is used instead, so the private helpers always receive an object.
 * Each helper turns the license into display text and returns "" when the field it checks is null.
 * The button bar holds only a Close button.
 */
package com.raldefen.renrotix.internal.about;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.renrotix.internal.common.RfeDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.RenrotixLicense;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.update.UpdateUtils;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class AboutProductDialog extends RfeDialog {

  public AboutProductDialog(Shell parentShell) {
    super(parentShell);
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    // The fallback license keeps later getter calls off a null reference. Its fields may still be
    // null, which the helpers and the null checks below handle.
    RenrotixLicense rl = Dtils.firstNotNull(LicenseService.INSTANCE.getLicense(),
        new RenrotixLicense(new UserLicense()));

    Composite container = (Composite) super.createDialogArea(parent);
    container.setLayout(new GridLayout(1, false));

    Label lblName = new Label(container, SWT.NONE);
    lblName.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 20, SWT.NORMAL));
    lblName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
    lblName.setText(LicenseService.INSTANCE.getWindowTitle());

    Label lblLicense = new Label(container, SWT.NONE);
    lblLicense.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 15, SWT.NORMAL));
    lblLicense.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
    // emptyIfNull guards the text, because an SWT Label rejects null in setText.
    lblLicense.setText(Dtils.emptyIfNull(getActivatedTo(rl)));

    // The company line is added only when getCompany yields non-blank text, so the number of rows
    // depends on the license data.
    if (Dtils.isNotBlank(getCompany(rl))) {
	Label lblCompany = new Label(container, SWT.NONE);
	lblCompany.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 15, SWT.NORMAL));
	lblCompany.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
	lblCompany.setText(getCompany(rl));
    }

    // Licenses with no end date get no expiry line. This matches getExpires, which returns "" in
    // that case.
    if (rl.getEndAt() != null) {
	Label lblExpires = new Label(container, SWT.NONE);
	lblExpires.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 15, SWT.NORMAL));
	lblExpires.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
	lblExpires.setText(Dtils.emptyIfNull(getExpires(rl)));
    }

    // An empty label acts as a vertical spacer between the info lines and the buttons.
    new Label(container, SWT.NONE);

    RfeComposite rfeComposite = new RfeComposite(container, SWT.NONE);
    // The grid has three equal-width columns. The six fixed buttons fill two rows, and the Buy
    // button added for trials starts a third row.
    rfeComposite.setLayout(new GridLayout(3, true));
    rfeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    Button btnViewLicense = new Button(rfeComposite, SWT.NONE);
    btnViewLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnViewLicense.setText("Manage License");
    btnViewLicense.addSelectionListener(Utils.newSelectionAdapter(e -> LicenseService.INSTANCE.viewLicense()));

    // The label is non-null only for trial licenses. Further down it decides whether the Buy
    // button is created at all.
    String buyLabel = LicenseService.INSTANCE.isTrial() ? "Buy" : null;

    Button btnReportAnIssue = new Button(rfeComposite, SWT.NONE);
    btnReportAnIssue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnReportAnIssue.setText("Report An Issue");
    btnReportAnIssue.addSelectionListener(Utils.newSelectionAdapter(e -> Utils.openUrl(Urls.INSTANCE.getReportAnIssueUrl())));

    Button btnContactSupport = new Button(rfeComposite, SWT.NONE);
    btnContactSupport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnContactSupport.setText("Contact Support");
    btnContactSupport.addSelectionListener(
	    Utils.newSelectionAdapter(e -> Utils.executeCommandAsync("com.raldefen.renrotix.ui.command.ContactSupport")));

    Button btnViewReleaseNotes = new Button(rfeComposite, SWT.NONE);
    btnViewReleaseNotes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnViewReleaseNotes.setText("View Release Notes");
    btnViewReleaseNotes.addSelectionListener(Utils.newSelectionAdapter(e -> Utils.openUrl(Urls.INSTANCE.getRenrotixReleaseNotesUrl())));

    Button btnReferFriends = new Button(rfeComposite, SWT.NONE);
    btnReferFriends.addSelectionListener(
        Utils.newSelectionAdapter(e -> Utils.executeCommandAsync("com.raldefen.renrotix.ui.command.ReferFriends")));
    btnReferFriends.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnReferFriends.setText("Refer Friends");

    Button btnSystemInfo = new Button(rfeComposite, SWT.NONE);
    btnSystemInfo.addSelectionListener(Utils.newSelectionAdapter(e -> showSystemInfo()));
    btnSystemInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnSystemInfo.setText("System Info");

    if (buyLabel != null) {
	Button btnBuy = new Button(rfeComposite, SWT.NONE);
	btnBuy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnBuy.setText(buyLabel);
	btnBuy.addSelectionListener(Utils.newSelectionAdapter(e -> {
	  if ("Buy".equalsIgnoreCase(buyLabel))
	    Utils.openUrl(Urls.INSTANCE.getTrialBuyUrl());
	  else
	    Utils.openUrl(Urls.INSTANCE.getTrialBuyUrl());
	}));
    }

    return container;
  }

  private void showSystemInfo() {
    Utils.showInfo("System Info", UpdateUtils.getSystemInfo());
  }

  /**
   * The wording comes from the sign of getExpiryDays. For example, 0 gives "Expired Today", -3
   * gives "Expired 3 days ago", and 12 on a trial gives "Trial Expires in about 12 days".
   */
  private String getExpires(RenrotixLicense rl) {
    if (rl.getEndAt() == null) return "";
    String trialPrefix = rl.isTrial() ? "Trial " : "";

    int days = rl.getExpiryDays();
    if (days == 0)
      return trialPrefix + "Expired Today";
    else if (days < 0)
      return trialPrefix + "Expired " + Math.abs(days) + " days ago";
    else {
      return trialPrefix + "Expires in about " + days + " days";
    }
  }

  /**
   * Returns "" when getLicensedTo is null; otherwise it reads company from getActivatedTo. The
   * result can itself be null or blank, which is why the caller tests isNotBlank first.
   */
  private String getCompany(RenrotixLicense rl) {
    if (rl.getLicensedTo() == null) return "";
    return rl.getActivatedTo().company;
  }

  /**
   * Joins the first and last names with one space. If either field is null, Java string
   * concatenation renders it as the text "null".
   */
  private String getActivatedTo(RenrotixLicense rl) {
    if (rl.getActivatedTo() == null) return "";
    return rl.getActivatedTo().firstName + " " + rl.getActivatedTo().lastName;
  }


  @Override
  protected void createButtonsForButtonBar(Composite parent) {

    // The only button is marked as the default and uses OK_ID with the Close label, so pressing it
    // or Enter closes the dialog.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
  }

  @Override
  protected Point getInitialSize() {
    // The initial size is fixed at 575 by 300, however many info lines or buttons were added
    // above.
    return new Point(575, 300);
  }
}
