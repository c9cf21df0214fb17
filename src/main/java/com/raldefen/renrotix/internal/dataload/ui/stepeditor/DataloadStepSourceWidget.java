/*
 * Builds and manages the editor for one dataload step's source or destination: ssMode decides
 * which side, and so which data source types, path kinds and inline widgets apply. setStepSource
 * must come before setDataloadType, because setDataloadType rebuilds every control inside
 * cmpConnColor and reads and rewrites stepSource while doing so. The rebuilt DataSourcePicker
 * calls handleDataSourceChange on each pick, and that method swaps the inline properties widget to
 * suit the URL's type and the mode. getStepSource, validate and editOptions all flush widget state
 * into the single shared stepSource before using it.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DataloadStepSourceWidget extends RfeFillingComposite {

	/**
	 * Resolves a connected Connection by name for the Sfdc inline widgets.
	 */
	private DataSourceHandler dataSourceHandler = new DataSourceHandler();

	/**
	 * Edited in place by the picker URL, the inline widgets and the options dialogs, and returned
	 * as the same instance by getStepSource.
	 */
	private StepSource stepSource;
	private StepSourceMode ssMode;
	private DataloadType dlType;
	
	private Map<DataSourceType, List<String>> dataSourcesMap;
	private Consumer<Message> feedbackConsumer;

	private DataSourcePicker dsPicker;
	private Button btnEditOptions;
	private Composite compInlineEditor;
	/**
	 * The inline editor for the current URL, or null when none applies; it is replaced on every
	 * data source change.
	 */
	private InlinePropertiesEditor inlineProps;
	private ConnectionColorComposite cmpConnColor;

	/**
	 * The constructor builds no picker or buttons; dsPicker is only assigned in updateControls, so
	 * setDataloadType must run before the public accessors that use it.
	 */
	public DataloadStepSourceWidget(Composite parent, StepSourceMode ssMode, Map<DataSourceType, List<String>> dataSourcesMap, 
			Consumer<Message> errorConsumer) {
		super(parent, SWT.NONE);

		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Holds every control: the picker and the Options button share the first row of two
		// columns, and the inline editor spans both columns below them.
		cmpConnColor = new ConnectionColorComposite(this, null);
		cmpConnColor.setLayout(new GridLayout(2, false));
		
		this.ssMode = ssMode;
		this.dataSourcesMap = dataSourcesMap;
		this.feedbackConsumer = errorConsumer;
	}

	public void setStepSource(StepSource stepSource) {
		// A null argument becomes an empty StepSource, so updateControls and syncUIToModel can
		// dereference stepSource without checks.
		this.stepSource = Dtils.firstNotNull(stepSource, new StepSource());
	
	}

	public void setDataloadType(DataloadType dlType) {
		this.dlType = dlType;
		
		// Each call rebuilds from scratch; until updateControls reassigns them, the old dsPicker
		// and btnEditOptions fields still point at disposed widgets.
		Utils.disposeChildren(cmpConnColor);
		
		List<DataSourceType> validDataSources = ssMode.isInput() ? dlType.getValidInputSources() : dlType.getValidOutputSources();
		updateControls(validDataSources);
		
		// This runs after handleDataSourceChange has set the button state, so data copy types
		// always end with Options disabled; the disposal check covers the empty-list path, where
		// no new button is created.
		if (btnEditOptions != null && !Utils.isDisposed(btnEditOptions))
			btnEditOptions.setEnabled(dlType == null || !dlType.isDataCopy());
		
		layout(true, true);
	}

	private void updateControls(List<DataSourceType> validDsTypes) {
		
		// With no valid types, only a centered notice is shown, and no picker or inline editor
		// exists for this type.
		if(validDsTypes.isEmpty()) {
			setLayout(new GridLayout(1, false));
			Label lblNotApplicable = new Label(cmpConnColor, SWT.NONE);
			lblNotApplicable.setText("Configuration not applicable for this dataload type");
			lblNotApplicable.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
			return;
		}
		
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		setLayout(gl);
		
		// If switched data source type and there is an URL specified, if it is different from
		// the new data source type, set url to null
		DataSourceType dsType = stepSource.getType();
		// For example, if the step held a file URL and the new type only allows Sfdc, the URL is
		// cleared and the default lookup below yields nothing.
		if(dsType != null && !validDsTypes.contains(dsType))
			stepSource.setUrl(null);
		
		// If url is not entered get the valid data source type and prepopulate with default valid URL
		if(StringUtils.isBlank(stepSource.getUrl())) { 
			String url = getDefaultSourceUrl(validDsTypes);
			if(Dtils.isNotBlank(url))
				stepSource.setUrl(url);
		}
		
		// Input picks files only; output may pick a file or a folder and is offered the predefined
		// paths.
		PathType pathType = ssMode.isInput() ? PathType.file : PathType.both; 
		
		dsPicker = new DataSourcePicker(cmpConnColor, ssMode, stepSource.getUrl(), dataSourcesMap, 
				validDsTypes, pathType, getPreDefinedPaths(),
				this::handleDataSourceChange, feedbackConsumer);
		
		dsPicker.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		btnEditOptions = new Button(cmpConnColor, SWT.NONE);
		btnEditOptions.setText("Options");
		// This is only an initial state, because handleDataSourceChange below recomputes it from
		// isOptionsApplicable.
		btnEditOptions.setEnabled(stepSource.getType() != null);
		btnEditOptions.addSelectionListener(Utils.newSelectionAdapter(e -> editOptions()));
		
		compInlineEditor = new Composite(cmpConnColor, SWT.NONE);
		compInlineEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		GridLayout gl2 = new GridLayout(1, false);
		gl2.horizontalSpacing = 0;
		gl2.verticalSpacing = 0;
		gl2.marginWidth = 0;
		gl2.marginHeight = 0;
		compInlineEditor.setLayout(gl2);
		
		// Builds the inline editor for any URL already present or prefilled above.
		handleDataSourceChange();
	}

	/**
	 * Input gets an empty list; output gets the six predefined (label, path) pairs, whose right
	 * side getDefaultSourceUrl also uses as a path.
	 */
	private java.util.List<Pair<String, String>> getPreDefinedPaths() {
		if(ssMode.isInput())
			return new ArrayList<>();
		
		return Dtils.listOf(PreDefinedPaths.runDir, 
					PreDefinedPaths.userHome, PreDefinedPaths.userDesktop, PreDefinedPaths.userDownloads,
					PreDefinedPaths.userDocuments, PreDefinedPaths.userTemp);
	}

	/**
	 * Yields true only for an Sfdc type with a dataload type other than export bulk results; every
	 * other case, files included, yields false.
	 */
	protected boolean isOptionsApplicable() {
		DataSourceType dsType = dsPicker.getDataSourceType();
		if(dsType == null)
			return false;
		
		if(dsType.isSfdc()) {
			if(!dlType.isExportBulkResults())
				return true;
		}
			
		if(dsType.isFile() && ssMode.isOutput())
			return false;
		
		// File type does not have any custom options
		return false;
	}

	protected void editOptions() {
		OptionsEditorDialog dialog = null;
		
		DataSourceType dsType = dsPicker.getDataSourceType();
		if(dsType == null)
			return;
		
		Connection conn = null;
		// An Sfdc source needs a chosen connection, which is passed on to the dialogs that take
		// one.
		if(dsType.isSfdc()) {
			String name = dsPicker.getDataSourceName();
			if (StringUtils.isBlank(name)) {
				Utils.showError("Select Connection", "Select a connection before configuring Options");
				return;
			}
			conn = ConnectionService.INSTANCE.getConnectionByName(name);
		}
		
		// Flushes unsaved inline edits into stepSource first, so the dialog opens with current
		// values.
		if(inlineProps != null)
			inlineProps.syncUiToModel();
		
		// The dialog depends on the side: input with DML gets the export-import dialog, other
		// input gets the export dialog, and output gets the import dialog. Non-Sfdc types get no
		// dialog.
		if (ssMode.isInput()) {
			if (dsType.isSfdc()) {
				if (dlType.isDml())
					dialog = new SfdcExportImportOptionsDialog(Utils.getMainShell(), conn, dlType, stepSource);
				else
					dialog = new SfdcExportOptionsDialog(Utils.getMainShell(), dlType, stepSource);
			}
		} else {
			if (dsType.isSfdc())
				dialog = new SfdcImportOptionsDialog(Utils.getMainShell(), conn, stepSource);
		}
		
		if(dialog != null)
			dialog.open();
		
		// The dialog may have changed include_deleted_records, so the value is pushed back to the
		// SOQL inline widget.
		setIncludeDeletedFlag();
	}

	private void setIncludeDeletedFlag() {
		// Just to set the flag for include deleted records flag when switching between include_deleted s/w
		if ((inlineProps != null) && (inlineProps instanceof SfdcExportSoqlInlinePropertiesWidget))
			((SfdcExportSoqlInlinePropertiesWidget)inlineProps).setIncludeDeleted(stepSource.getBoolean("include_deleted_records"));
	}

	/**
	 * Runs on every picker change and once at the end of updateControls; it saves the old inline
	 * widget, disposes it, and builds a new one for the picked URL.
	 */
	private void handleDataSourceChange() {
		// The connection color is cleared first and restored only for a named Sfdc URL further
		// down.
		cmpConnColor.setConnection(null);
		
		if(dsPicker == null || dsPicker.isDisposed())
			return;
		
		// Saves the outgoing widget's edits and the picker's new URL into stepSource before the
		// widget is disposed.
		if (!Utils.isDisposed(inlineProps)) 
			syncUIToModel();
		
		btnEditOptions.setEnabled(isOptionsApplicable());
		
		Utils.disposeChildren(compInlineEditor);
		inlineProps = null;
		
		Url url = dsPicker.getUrl();
		if(url == null)
			return;
		
		if(ssMode.isOutput() && url.getType().equalsIgnoreCase("file")) {
			FileExportInlineOptionsWidget widget = new FileExportInlineOptionsWidget(compInlineEditor, stepSource, null, feedbackConsumer);
			widget.setFile(url.getPath());
			inlineProps = widget;
			compInlineEditor.layout();
			return;
		}
		else if(ssMode.isInput() && url.getType().equalsIgnoreCase("file")) {
			FileImportInlineOptionsWidget widget = new FileImportInlineOptionsWidget(compInlineEditor, stepSource, null, feedbackConsumer);
			widget.setFile(url.getPath());
			inlineProps = widget;
			compInlineEditor.layout();
			return;
		}
		else if(StringUtils.isBlank(url.getName()))
			return;
		
		// For Sfdc input, the widget follows the dataload type: export bulk results, then DML,
		// otherwise SOQL export.
		if (ssMode.isInput() && url.isSfdc()) {
			if (dlType.isExportBulkResults())
				inlineProps = new SfdcExportBulkResultsInlinePropertiesWidget(compInlineEditor, dataSourceHandler.getConnectedConnection(url.getName()),
						stepSource, null, feedbackConsumer);
			else if (dlType.isDml()) {
				inlineProps = new SfdcSqlInlinePropertiesWidget(compInlineEditor,
						dataSourceHandler.getConnectedConnection(url.getName()),
						dlType, stepSource, null, feedbackConsumer);
			} else {
				inlineProps = new SfdcExportSoqlInlinePropertiesWidget(compInlineEditor,
						dataSourceHandler.getConnectedConnection(url.getName()), stepSource, null,
						feedbackConsumer);
			}
		}

		if (ssMode.isInput() && url.isGSheet()) {
			inlineProps = new GSheetReadInlinePropsWidget(compInlineEditor, null, dlType, stepSource, url.getName(), null, feedbackConsumer);
		}

		if (ssMode.isOutput() && url.isGSheet()) {
			inlineProps = new GSheetWriteInlinePropsWidget(compInlineEditor, stepSource, null, feedbackConsumer);
			
			((GSheetWriteInlinePropsWidget)inlineProps).setGoogleAccount(DataAccountsService.instance.getGoogleAccountByName(url.getName()));
		}
		
		// Output Sfdc gets an import widget for import types; data_copy leaves inlineProps null.
		if(ssMode.isOutput() && url.isSfdc()) {
			if (dlType.isImportType())
				inlineProps = new SfdcImportInlinePropertiesWidget(compInlineEditor, dataSourceHandler.getConnectedConnection(url.getName()),
						dlType, stepSource, null,
						feedbackConsumer);
			else if (dlType == DataloadType.data_copy) {
				
			}
		}
		
		if(url.isSfdc() && Dtils.isNotBlank(url.getName())) {
			// A failed lookup becomes a null connection, so the color stays cleared instead of
			// throwing.
			Connection conn = Dtils.tryOf(() -> ConnectionService.INSTANCE.getConnectionByName(url.getName())).orElse(null);
			cmpConnColor.setConnection(conn);
		}
		
		compInlineEditor.layout();
		
		setIncludeDeletedFlag();
	}

	private String getDefaultSourceUrl(List<DataSourceType> validDsTypes) {
		if(validDsTypes == null || validDsTypes.isEmpty() || dataSourcesMap == null || dataSourcesMap.isEmpty())
			return null;
		
		if(validDsTypes.contains(DataSourceType.file)) {
			if(dlType.isExportType())
				return new StringBuilder(DataSourceType.file.toString()).append("://").append(PreDefinedPaths.runDir.getRight()).toString();
			else
				return new StringBuilder(DataSourceType.file.toString()).append("://").toString();
		} 
		
		return null;
	}

	
	/**
	 * Left empty so that SWT allows this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Syncs first, so callers get the current UI values in the same stepSource instance.
	 */
	public StepSource getStepSource() {
		return syncUIToModel();
	}
	
	public boolean isSourceSpecified() {
		return dsPicker.isSourceSpecified();
	}

	public String getDataSourceName() {
		return dsPicker.getDataSourceName();
	}

	private StepSource syncUIToModel() {
		// With no URL picked, the stored url becomes null, not the text "null".
		stepSource.setUrl(Objects.toString(dsPicker.getUrl(), null));
		
		if (inlineProps != null)
			inlineProps.syncUiToModel();
			
		return stepSource;
	}

	/**
	 * Checks run in order and stop at the first failure: a picked type and name, then the inline
	 * widget's own checks, then the assignment rule object.
	 */
	public boolean validate() {
		if(Objects.isNull(dsPicker.getDataSourceType()) || StringUtils.isBlank(dsPicker.getDataSourceName())) {
			feedbackConsumer.accept(Message.error("Please select " + (ssMode.isInput() ? "source" : "destination")  + " data source"));
			dsPicker.setFocus();
			return false;
		}
			
		if (!Utils.isDisposed(inlineProps) && !inlineProps.validate())
			return false;
		
		if(Dtils.isNotBlank(stepSource.getString("assignment_rule")) && 
				Dtils.isNotBlank(stepSource.getString("sobject"))) {
			// The comparisons ignore case, so "lead" passes and "Contact" fails; the message shows
			// the sobject as entered.
			String sobject = stepSource.getString("sobject").toLowerCase();
			if(!(sobject.equalsIgnoreCase("Account") || sobject.equalsIgnoreCase("Lead") ||
					sobject.equalsIgnoreCase("Case"))) {
				feedbackConsumer.accept(Message.error("Assignment Rule options can only be specified for Lead/Case/Account objects and is not supported for " + stepSource.getString("sobject")));
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Reports through the given consumer instead of feedbackConsumer, and defers to the inline
	 * widget when one exists.
	 */
	public boolean validateForMapping(Consumer<Message> errorConsumer) {
		if(!isSourceSpecified()) {
			errorConsumer.accept(Message.error("Please select input source details before editing mapping"));
			return false;
		}
		
		// If widget DataSource Inline Properties Widget is there, validate mapping
		if(inlineProps != null) {
			return inlineProps.validateForMapping(errorConsumer);			
		}

		return true;
	}
}
