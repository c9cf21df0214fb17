/*
 * Developer dialog that edits values held by SettingsService: the usage and error stats flags, the
 * dialog-settings and network-error overrides, a dev flag, the app and license environments, an
 * emulated product edition, an update error step and a data loader path. createDialogArea builds
 * the widgets and then loads them from SettingsService. okPressed checks the path, writes
 * everything back, and then reinitialises logging, the window title and the update cache before
 * closing. A third button closes the dialog without saving and opens the manual update dialog.
 */
package com.raldefen.renrotix.internal.settings;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.release.JavaVersionWarningDialog;
import com.raldefen.renrotix.internal.update.UpdateUtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.ApplicationWorkbenchWindowAdvisor;

import java.io.File;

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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class DevSettingsDialog extends RfeTitleAreaDialog {
		
	private Button          chkStatsEnabled;
	private Button          chkErrorsEnabled;
	private KeyValueCombo   cboEnvironment;
	private Text            txtDataloaderpath;
	private Text            txtSimulateUpdateErrorStep;
  private Button          chkIgnoreDialogSettings;
  private KeyValueCombo   cboEdition;
  private KeyValueCombo   cboLicEnvironment;
  private Button          chkNetworkError;
  private Button          chkInDev;
	
	/**
	 * The Java version check runs as soon as the dialog is constructed, before it is opened.
	 */
	public DevSettingsDialog(Shell parentShell) {
		super(parentShell, DevSettingsDialog.class.getSimpleName(), true);
		setHelpAvailable(false);
		JavaVersionWarningDialog.checkVersionAndWarn();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/wiz_action.png"));
	  setTitle("Developer Settings");	
	  
  	Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label lblUsageStats = new Label(container, SWT.NONE);
		lblUsageStats.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUsageStats.setText("Usage Stats");
		
		chkStatsEnabled = new Button(container, SWT.CHECK);
		
		Label lblRemoteErrorsEnabled = new Label(container, SWT.NONE);
		lblRemoteErrorsEnabled.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRemoteErrorsEnabled.setText("Errors Stats");
		
		chkErrorsEnabled = new Button(container, SWT.CHECK);
		
    // Unlike the other labels, these three set no layout data, so they are not right-aligned.
    Label lblIgnoreDialogSettings = new Label(container, SWT.NONE);
    lblIgnoreDialogSettings.setText("Ignore Dialog Settings");
    
    chkIgnoreDialogSettings = new Button(container, SWT.CHECK);
    
    Label lblNetworkError = new Label(container, SWT.NONE);
    lblNetworkError.setText("Ignore Network Error");
    
    chkNetworkError = new Button(container, SWT.CHECK);
					
    Label lblDevMode = new Label(container, SWT.NONE);
    lblDevMode.setText("In Development?");
    
    chkInDev = new Button(container, SWT.CHECK);
    
		Label lblEnvironment = new Label(container, SWT.NONE);
		lblEnvironment.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEnvironment.setText("Environment");
		
		// Keys and labels are the same four environment names. syncUIToModel passes the chosen
		// text to Environment.valueOf, so each key must match an Environment constant.
		cboEnvironment = new KeyValueCombo(container, Dtils.mapOf("local", "local", "dev", "dev", "stg", "stg", "prd", "prd"), null);
		
		Label lblLicEnvironment = new Label(container, SWT.NONE);
		lblLicEnvironment.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLicEnvironment.setText("License Environment");
    
    cboLicEnvironment = new KeyValueCombo(container, Dtils.mapOf("local", "local", "dev", "dev", "stg", "stg", "prd", "prd"), null);
    
		Label lblEdition = new Label(container, SWT.NONE);
		lblEdition.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEdition.setText("Edition");
		
		// The initial edition is the stored product edition, or, when that is blank, the name of
		// the edition LicenseService currently reports.
		cboEdition = new KeyValueCombo(container, LicenseService.INSTANCE.getEmulatableEditions(),
		    Dtils.firstNotBlank(SettingsService.INSTANCE.getProductEdition(), LicenseService.INSTANCE.getEdition().name()));
			
		Label lblUpdateSimulatedError = new Label(container, SWT.NONE);
		lblUpdateSimulatedError.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUpdateSimulatedError.setText("Update Error Step");
						
		txtSimulateUpdateErrorStep = new Text(container, SWT.BORDER);
		txtSimulateUpdateErrorStep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDataloaderPath = new Label(container, SWT.NONE);
		lblDataloaderPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataloaderPath.setText("Dataloader Path");
		
		txtDataloaderpath = new Text(container, SWT.BORDER);
		txtDataloaderpath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Loads the current settings into the widgets just created.
		syncModelToUI();

		return area;
	}

	/**
	 * Copies each stored setting into its widget. The edition combo is not set here, because its
	 * starting value is given in createDialogArea.
	 */
	private void syncModelToUI() {
	  chkStatsEnabled.setSelection(SettingsService.INSTANCE.isUsageStatsEnabled());
	  chkErrorsEnabled.setSelection(SettingsService.INSTANCE.isErrorsStatsEnabled());
    chkIgnoreDialogSettings.setSelection(SettingsService.INSTANCE.isIgnoreDialogSettings());
    chkNetworkError.setSelection(SettingsService.INSTANCE.isIgnoreNetworkErrors());
    chkInDev.setSelection(SettingsService.INSTANCE.isDev());
    
    // A null environment is shown as prd. syncUIToModel maps prd back to null, so an unset value
    // survives a round trip.
    cboEnvironment.setText(Dtils.firstNotNull(SettingsService.INSTANCE.getEnvironment(), Environment.prd).toString());
    cboLicEnvironment.setText(Dtils.firstNotNull(SettingsService.INSTANCE.getLicenseEnvironment(), Environment.prd).toString());
    // Null strings become empty text, the reverse of the nullIfEmpty calls in syncUIToModel.
    txtSimulateUpdateErrorStep.setText(Dtils.emptyIfNull(SettingsService.INSTANCE.getUpdateErrorSimulationCode()));
    txtDataloaderpath.setText(Dtils.emptyIfNull(SettingsService.INSTANCE.getDataloaderPath()));
	}

	/**
	 * Writes every widget value back to SettingsService. It is called only from okPressed, after
	 * the data loader path has passed its checks.
	 */
	private void syncUIToModel() {
	  SettingsService.INSTANCE.setUsageStatsEnabled(chkStatsEnabled.getSelection());
    SettingsService.INSTANCE.setErrorStatsEnabled(chkErrorsEnabled.getSelection());
    SettingsService.INSTANCE.setIgnoreDialogSettings(chkIgnoreDialogSettings.getSelection());
    SettingsService.INSTANCE.setIgnoreNetworkErrors(chkNetworkError.getSelection());
    SettingsService.INSTANCE.setDev(chkInDev.getSelection());
    
    // valueOf throws IllegalArgumentException when the text names no Environment constant, and the
    // flags already written above stay stored.
    Environment newEnv = Environment.valueOf(cboEnvironment.getText());
	  // prd is stored as null, so choosing prd and leaving the value unset are the same.
	  SettingsService.INSTANCE.setEnvironment(newEnv == Environment.prd ? null : newEnv);
    
    newEnv = Environment.valueOf(cboLicEnvironment.getText());
    SettingsService.INSTANCE.setLicEnvironment(newEnv == Environment.prd ? null : newEnv);
    // Empty text is stored as null, so clearing a box unsets the setting.
    SettingsService.INSTANCE.setUpdateErrorSimulationCode(Dtils.nullIfEmpty(txtSimulateUpdateErrorStep.getText()));
    SettingsService.INSTANCE.setDataloaderPath(Dtils.nullIfEmpty(txtDataloaderpath.getText()));
    // The edition is saved as its text, while okPressed has already applied it to LicenseService
    // as an enum.
    SettingsService.INSTANCE.setProductEdition(cboEdition.getText());
	}

	@Override
	protected void okPressed() {
	  if(Dtils.nullIfEmpty(txtDataloaderpath.getText()) != null) {
	    File file = new File(txtDataloaderpath.getText());
	    if(!file.exists()) {
	      setErrorMessage("Specified dataloader path " + file.getAbsolutePath() + " doesn't exist");
	      return;
	    }
      if(file.isDirectory()) {
        setErrorMessage("Specified dataloader path " + file.getAbsolutePath() + " is a directory");
        return;
      }
	  }
	  // ProductEdition.valueOf throws IllegalArgumentException if the combo text names no
	  // constant. Because this runs before syncUIToModel, nothing is saved in that case.
	  LicenseService.INSTANCE.setEdition(ProductEdition.valueOf(cboEdition.getText()));
    syncUIToModel();
    // These steps follow syncUIToModel, so any setting they read already has its new value.
    LoggerService.INSTANCE.init();
    ApplicationWorkbenchWindowAdvisor.setWindowTitle();
    UpdateUtils.clearCache();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    // 999 is a custom button id, and the listener below handles the click directly.
    Button btnManualProductUpdate = createButton(parent, 999, "Manual Product Update", false);
    btnManualProductUpdate.addSelectionListener(Utils.newSelectionAdapter(e-> updateManually()));
	}
	
	private void updateManually() {
    // Calling the parent's okPressed closes the dialog but skips this class's override. The path
    // check and syncUIToModel therefore do not run, and the edits are not stored. The new dialog
    // is parented to the main shell because this one has closed.
    super.okPressed();
	  new ManualProductUpdateDialog(Utils.getMainShell()).open();
	}
		
	@Override
	protected Point getRfeInitialSize() {
		// Initial size in pixels, 650 wide by 400 high.
		return new Point(650, 400);
	}
}
