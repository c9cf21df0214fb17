/*
 * Modal dialog for choosing how deeply the Explorer search looks into objects and metadata. Each
 * level is shown in a KeyValueCombo whose keys are enum constant names and whose values are
 * display labels, preselected with the level currently stored in the settings. The metadata-level
 * combo is built only for a ProPlus license. okPressed converts the selected keys back into enum
 * values and writes them into the settings object, which getSettings returns.
 */
package com.raldefen.renrotix.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataSearchLevelType;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObjectSearchLevelType;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerSearchSettings;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExplorerSearchSettingsDialog extends RfeTitleAreaDialog {
	/**
	 * The object edited in place and returned by getSettings.
	 */
	private ExplorerSearchSettings settings;
	private KeyValueCombo cboLevel;
	/**
	 * Remains null unless the license check in createDialogArea passes, and syncUiToModel relies
	 * on that null to skip the metadata level.
	 */
	private KeyValueCombo cboMetaLevel;
	
	public ExplorerSearchSettingsDialog(Shell parentShell, ExplorerSearchSettings settings) {
		super(parentShell, "ExplorerSearchSettingsDialog", true);
		// Dtils.firstNotNull chooses between the passed settings and a new ExplorerSearchSettings,
		// which becomes the object this dialog edits.
		this.settings = Dtils.firstNotNull(settings, new ExplorerSearchSettings());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Explorer Search Settings");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblObjectSearchLevel = new Label(container, SWT.NONE);
		lblObjectSearchLevel.setText("Object Search Level");
		// The combo is preselected by key, using the enum name of the current object search level.
		cboLevel = new KeyValueCombo(container, getObjectSearchLevels(), 
				settings.getObjectSearchLevel().name());

		// Empty Labels fill the left column under the combo, and the two after the help text form
		// a blank spacer row in the two-column grid.
		new Label(container, SWT.NONE);
		Label lblControlsWhatLevel = new Label(container, SWT.WRAP);
		lblControlsWhatLevel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblControlsWhatLevel.setText("Controls what level of Object details are searched.");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		// Without ProPlus, no metadata row is created, and the metadata search level in the
		// settings is left exactly as it was passed in.
		if (LicenseLimits.instance.isProPlus()) {
			Label lblMetadataSearchLevel = new Label(container, SWT.NONE);
			lblMetadataSearchLevel.setText("Metadata Search Level");
			cboMetaLevel = new KeyValueCombo(container, getMetaSearchLevels(), 
					settings.getMetadataSearchLevel().name());
			new Label(container, SWT.NONE);
			Label lblControlsWhatLevel_1 = new Label(container, SWT.WRAP);
			lblControlsWhatLevel_1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			lblControlsWhatLevel_1.setText("Controls what level of Metadata Details are searched");
		}

		return area;
	}

	/**
	 * The keys are the enum names, so syncUiToModel can map a selection back with valueOf; the
	 * values are only the display labels.
	 */
	private Map<String, String> getMetaSearchLevels() {
		return Dtils.mapOf(
				ExplorerMetadataSearchLevelType.all.name(), "All",
				ExplorerMetadataSearchLevelType.none.name(), "None");
	}

	private Map<String, String> getObjectSearchLevels() {
		return Dtils.mapOf(
				ExplorerObjectSearchLevelType.objects.name(), "Objects",
				ExplorerObjectSearchLevelType.objects_fields.name(), "Objects/Fields",
				ExplorerObjectSearchLevelType.objects_fields_relationships.name(), "Objects/Fields/Relationships");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	public ExplorerSearchSettings getSettings() {
		return settings;
	}
	
	private void syncUiToModel() {
		// getText must yield a constant name such as objects_fields, because valueOf throws
		// IllegalArgumentException for any other string.
		this.settings.setObjectSearchLevel(ExplorerObjectSearchLevelType.valueOf(cboLevel.getText()));
		if (cboMetaLevel != null) {
			this.settings.setMetadataSearchLevel(ExplorerMetadataSearchLevelType.valueOf(cboMetaLevel.getText()));
		}
	}
	
	@Override
	protected void okPressed() {
		// The selection is read before super.okPressed closes the dialog and disposes the combos.
		syncUiToModel();
		super.okPressed();
	}
}
