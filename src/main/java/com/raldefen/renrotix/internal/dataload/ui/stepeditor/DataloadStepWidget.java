/*
 * Edits one DataloadStep through an optional name field, a step-type combo, an active checkbox,
 * and two DataloadStepSourceWidgets (source and destination) stacked in a vertical sash. The model
 * is normalised by initStep and pushed into the controls by syncModelToUI. syncUIToModel reads the
 * controls back into that same step object. Each type change, including the one at the end of
 * syncModelToUI, is passed to both source widgets and reconfigures the mapping button. editMapping
 * validates the sources and syncs the UI into the model before opening a dialog, so the dialog
 * sees the current sources and type.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeGroup;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.dataload.ui.mapping.MappingEditorDialog;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.DataCopyConfigDialog;
import com.raldefen.renrotix.internal.license.limits.LicenseLimitationException;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DataloadStepWidget extends RfeComposite {

	/**
	 * Receives user-facing error messages; the same consumer is handed to both source widgets, so
	 * all of this widget's errors reach one place.
	 */
	private Consumer<Message> errorConsumer;
	/**
	 * The step being edited; syncUIToModel and editMapping change this instance in place, so a
	 * caller holding the reference sees those edits.
	 */
	private DataloadStep step;
	private KeyValueCombo2 cboDataloadType;
	private Group grpOutput;
	private DataloadStepSourceWidget inputSourceWidget;
	private DataloadStepSourceWidget outputSourceWidget;
	private Group grpInput;
	private Button btnEditMapping;
	private Text txtStepName;
	private Button chkActive;
	/**
	 * Fixed at construction; when false, txtStepName is never created, so every use of txtStepName
	 * is guarded by this flag.
	 */
	private boolean showName;
	/**
	 * Used only when the name field is hidden; filled by setDefaultName and read by syncUIToModel.
	 */
	private String defaultName;

	public DataloadStepWidget(Composite parent, boolean showName, DataloadStep stepIn,
			Map<DataSourceType, List<String>> dataSourcesMap, Consumer<Message> errorConsumer) {
		super(parent, SWT.NONE);
		this.showName = showName;
		this.errorConsumer = errorConsumer;

		// Must run before the combo is built, because the combo's initial value comes from
		// step.getType().toString().
		this.step = initStep(stepIn);

		Composite container = this;

		// Six columns fit the first row when the name is shown: a label and a control each for
		// name, type and active; the sash and the mapping button span the remaining cells.
		GridLayout gridLayout = new GridLayout(6, false);
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (showName) {
			// Step name
			Label lblStepName = new Label(this, SWT.NONE);
			lblStepName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblStepName.setText("Step Name");

			txtStepName = new Text(this, SWT.BORDER);
			GridData gd_txtStepName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_txtStepName.widthHint = 246;
			txtStepName.setLayoutData(gd_txtStepName);
		}

		Label lblDataloadType = new Label(container, SWT.NONE);
		lblDataloadType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataloadType.setText("Step Type");

		cboDataloadType = new KeyValueCombo2(container, getAllowedDataloadTypes(), step.getType().toString());
		GridData gd_cboDataloadType = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cboDataloadType.widthHint = 160;
		cboDataloadType.setLayoutData(gd_cboDataloadType);

		cboDataloadType.addSelectionListener(Utils.newSelectionAdapter((e) -> handleDataloadTypeChange()));
		// The combo consults handleCanSelectDlType with the candidate type key, so license checks
		// can refuse a type.
		cboDataloadType.setCanSelectHandler(this::handleCanSelectDlType);

		Label lblActive = new Label(this, SWT.NONE);
		lblActive.setText("Active");

		chkActive = new Button(this, SWT.CHECK);

		SashForm sashForm = new RfeSash(container, SWT.VERTICAL);
		GridData gd_sashForm = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		sashForm.setLayoutData(gd_sashForm);

		grpInput = new RfeGroup(sashForm, SWT.NONE);
		grpInput.setText("Source");
		GridLayout gl_grpInput = new GridLayout(1, false);
		gl_grpInput.horizontalSpacing = 0;
		gl_grpInput.verticalSpacing = 0;
		gl_grpInput.marginWidth = 0;
		gl_grpInput.marginHeight = 0;
		grpInput.setLayout(gl_grpInput);

		inputSourceWidget = new DataloadStepSourceWidget(grpInput, StepSourceMode.input, dataSourcesMap, errorConsumer);

		grpOutput = new RfeGroup(sashForm, SWT.NONE);
		GridLayout gl_grpOutput = new GridLayout(1, false);
		gl_grpOutput.horizontalSpacing = 0;
		gl_grpOutput.verticalSpacing = 0;
		gl_grpOutput.marginWidth = 0;
		gl_grpOutput.marginHeight = 0;
		grpOutput.setLayout(gl_grpOutput);
		grpOutput.setText("Destination");
		outputSourceWidget = new DataloadStepSourceWidget(grpOutput, StepSourceMode.output, dataSourcesMap,
				errorConsumer);

		// Equal weights give the source and destination groups half the sash each.
		sashForm.setWeights(new int[] { 1, 1 });

		btnEditMapping = Utils.newButton(this, "Edit Mapping/Config", () -> editMapping());
		btnEditMapping.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		// Runs last because it touches every control, and through handleDataloadTypeChange it sets
		// the mapping button's visibility and label.
		syncModelToUI();
	}

	/**
	 * Returns false when the license rejects the type; the exception is reported through
	 * Utils.handleException and not rethrown. DML types and file_split are checked by separate
	 * license calls; every other type is accepted.
	 */
	private boolean handleCanSelectDlType(String newType) {
		DataloadType type = DataloadType.valueOf(newType);
		if (type.isDml()) {
			try {
				LicenseLimits.instance.ensureDataloadsTypeDmlEnabled();
			} catch (LicenseLimitationException e) {
				Utils.handleException(e);
				return false;
			}
		}
		if (type == DataloadType.file_split) {
			try {
				LicenseLimits.instance.ensureDataloadsTypeFileSplitEnabled();
			} catch (LicenseLimitationException e) {
				Utils.handleException(e);
				return false;
			}
		}
		return true;
	}

	/**
	 * For data-copy types the dialog edits the step directly and its result is ignored. Otherwise
	 * the mapping is replaced only when the dialog returns OK, and orders are reset both before
	 * opening and after accepting.
	 */
	protected void editMapping() {
		if (!validateSourcesSpecifiedAndValid()) {
			return;
		}
		syncUIToModel();

		if (this.getDataloadType().isDataCopy()) {
			DataCopyConfigDialog dialog = new DataCopyConfigDialog(Utils.getMainShell(), this.step);
			dialog.open();
		} else {
			// A freshly created step may have no mapping yet, so the reset is skipped in that
			// case.
			if (this.step.getMapping() != null) {
				this.step.getMapping().resetOrdersAndSort();
			}

			MappingEditorDialog dialog = new MappingEditorDialog(Utils.getMainShell(), this.step);
			if (Utils.isOk(dialog.open())) {
				this.step.setMapping(dialog.getMapping());
				this.step.getMapping().resetOrdersAndSort();
			}
		}
	}

	private boolean validateSourcesSpecifiedAndValid() {
		if (!inputSourceWidget.validateForMapping(errorConsumer)) {
			return false;
		}
		// The output source is checked only while its widget is not disposed.
		if (!Utils.isDisposed(outputSourceWidget) && !outputSourceWidget.isSourceSpecified()) {
			errorConsumer.accept(Message.error("Please select output source details before editing mapping"));
			return false;
		}
		return true;
	}

	/**
	 * A null step becomes a new export step, and a missing type defaults to export. A missing
	 * input is always filled with an empty source, but an output is created only when the type
	 * uses one. A non-null step is changed in place and returned.
	 */
	private DataloadStep initStep(DataloadStep step) {
		if (step == null) {
			step = new DataloadStep();
			step.setType(DataloadType.export);
		}
		if (step.getType() == null) {
			step.setType(DataloadType.export);
		}
		if (step.getInput() == null) {
			step.setInput(new StepSource());
		}
		if (step.getOutput() == null && step.getType().isOutputApplicable()) {
			step.setOutput(new StepSource());
		}
		return step;
	}

	/**
	 * A blank combo falls back to export; any other text goes through Enum.valueOf, which throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	private DataloadType getSelectedDataloadType() {
		if (StringUtils.isBlank(cboDataloadType.getText())) {
			return DataloadType.export;
		} else {
			return DataloadType.valueOf(cboDataloadType.getText());
		}
	}

	/**
	 * DML types hide the mapping button. Otherwise the label is chosen by type: data mask gives
	 * "Edit Data Mask Config", data copy gives "Edit Data Copy Config", and anything else gives
	 * "Edit Mapping".
	 */
	private void handleDataloadTypeChange() {
		DataloadType type = getSelectedDataloadType();

		inputSourceWidget.setDataloadType(type);
		outputSourceWidget.setDataloadType(type);

		if (type.isDml()) {
			btnEditMapping.setVisible(false);
		} else {
			btnEditMapping.setVisible(true);

			String buttonLabel = "Edit Mapping";
			if (type != null) {
				if (type.isDataMask()) {
					buttonLabel = "Edit Data Mask Config";
				} else if (type.isDataCopy()) {
					buttonLabel = "Edit Data Copy Config";
				}
			}
			btnEditMapping.setText(buttonLabel);

			// input is always required
			// Output is required except for Data mask
			btnEditMapping.setEnabled(type.isDataMask() || !type.getValidOutputSources().isEmpty());
		}

		// Re-lays out the composite because the button's visibility and label width may have
		// changed.
		this.layout();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Keys are the enum names, which getSelectedDataloadType later turns back into types; display
	 * texts are shown to the user. Data Copy and Abort Bulk Jobs are offered only when internal
	 * features are enabled.
	 */
	private List<Pair<String, String>> getAllowedDataloadTypes() {
		List<Pair<String, String>> types = Dtils.listOf(new Pair<>(DataloadType.export.toString(), "Export Soql"), //
				new Pair<>(DataloadType.export_bulk_results.toString(), "Export Bulk Results"), //
				new Pair<>(DataloadType.insert.toString(), "Insert"), //
				new Pair<>(DataloadType.update.toString(), "Update"), //
				new Pair<>(DataloadType.upsert.toString(), "Upsert"), //
				new Pair<>(DataloadType.delete.toString(), "Delete"), new Pair<>(DataloadType.delete_hard.toString(), "Delete Hard"),
				new Pair<>(DataloadType.undelete.toString(), "Undelete"), //
				new Pair<>(DataloadType.purge.toString(), "Purge"), //
				new Pair<>(DataloadType.sql_update.toString(), "DML Update"), //
				new Pair<>(DataloadType.sql_delete.toString(), "DML Delete"), //
				new Pair<>(DataloadType.sql_delete_hard.toString(), "DML Delete Hard"), //
				new Pair<>(DataloadType.sql_undelete.toString(), "DML Undelete"), //
				new Pair<>(DataloadType.sql_purge.toString(), "DML Purge") //
		);

		if (SettingsService.INSTANCE.isInternalFeaturesEnabled()) {
			types.add(new Pair<>(DataloadType.data_copy.toString(), "Data Copy"));
			types.add(new Pair<>(DataloadType.abort_bulk_jobsv1.toString(), "Abort Bulk Jobs (v1)"));
		}

		return types;
	}

	/**
	 * The type is written before the output because the output decision reads step.getType().
	 * Types without an output get a null output.
	 */
	public DataloadStep syncUIToModel() {
		if (showName) {
			this.step.setName(txtStepName.getText());
		} else {
			// falls back to the name given via setDefaultName(...) when the step has none
			this.step.setName(Dtils.firstNotBlank(this.step.getName(), this.defaultName));
		}
		this.step.setType(getSelectedDataloadType());

		this.step.setInput(inputSourceWidget.getStepSource());
		this.step.setOutput(this.step.getType().isOutputApplicable() ? outputSourceWidget.getStepSource() : null);

		this.step.setActive(chkActive.getSelection());

		return this.step;
	}

	/**
	 * Stops at the first failure. When the name is shown and blank, focus moves to the name field.
	 * The destination is checked only for types that use an output.
	 */
	public boolean validate() {
		if (showName && StringUtils.isBlank(txtStepName.getText())) {
			errorConsumer.accept(Message.error("Please enter step name"));
			txtStepName.setFocus();
			return false;
		}

		if (!inputSourceWidget.validate()) {
			return false;
		}
		
		if (getSelectedDataloadType().isOutputApplicable() && !outputSourceWidget.validate()) {
			return false;
		}

		return true;
	}

	/**
	 * handleDataloadTypeChange runs after the sources are set, so both source widgets receive the
	 * type last.
	 */
	public void syncModelToUI() {
		if (showName) {
			txtStepName.setText(Dtils.emptyIfNull(step.getName()));
		}
		
		cboDataloadType.setText(step.getType().toString());
		chkActive.setSelection(step.isActive());
		inputSourceWidget.setStepSource(step.getInput());
		outputSourceWidget.setStepSource(step.getOutput());

		handleDataloadTypeChange();
	}

	/**
	 * With the name field shown, a default only fills a blank field and never overwrites typed
	 * text. Otherwise it is stored for syncUIToModel, where the step's own non-blank name still
	 * takes precedence.
	 */
	public void setDefaultName(String name) {
		if (showName) {
			if (StringUtils.isBlank(txtStepName.getText())) {
				txtStepName.setText(name);
			}
		} else {
			defaultName = name;
		}
	}

	/**
	 * The new step is not passed through initStep, so it needs a non-null type: syncModelToUI
	 * calls step.getType().toString().
	 */
	public void setDataloadStep(DataloadStep newStep) {
		this.step = newStep;
		syncModelToUI();
	}

	/**
	 * Reads the combo directly, without the blank-to-export fallback of getSelectedDataloadType.
	 */
	public DataloadType getDataloadType() {
		return DataloadType.valueOf(cboDataloadType.getText());
	}
}
