/*
 * Lets the user pick a data source, either a file path or a named source of a given type, and
 * turns that choice into a Url. A type combo is filled from the dataSources map, filtered by the
 * allowed types. Each time the type changes, handleDataSourceTypeChange rebuilds the picker area
 * below it with either a PathPicker or a name combo and pre-fills it from the current url string.
 * getUrl reads back whichever picker is live. Every edit runs the change listener, so callers
 * re-read getUrl or isSourceSpecified from it.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.PathPicker;
import com.raldefen.renrotix.internal.common.widgets.PathPickerOptions;
import com.raldefen.renrotix.internal.common.widgets.PathType;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DeploymentDataSourceWidget extends Composite {
	
	private String url;
	private Runnable urlChangeListener;
	private Consumer<Message> errorConsumer;
	/**
	 * Keys are the selectable types and values are the names offered for each type.
	 */
	private Map<DataSourceType, List<String>> dataSources;
	/**
	 * An empty list allows every key of dataSources.
	 */
	private List<DataSourceType> validDataSourceTypes;
	private List<Pair<String, String>> preDefinedPaths;
	private KeyValueCombo datasourceType;
	/**
	 * Container for the type-specific picker; its children are disposed and rebuilt on each type
	 * change.
	 */
	private Composite compPicker;
	private KeyValueCombo datasourcePicker;
	private PathPicker pathPicker;
	/**
	 * Passed to the PathPicker together with dsMode and the predefined paths each time a file
	 * picker is built.
	 */
	private PathType pathType;
	private StepSourceMode dsMode;

	public DeploymentDataSourceWidget(Composite parent, StepSourceMode dsMode, String url, Map<DataSourceType, List<String>> dataSources,
			List<DataSourceType> validDataSourceTypes, PathType pathType, List<Pair<String, String>> preDefinedPaths,
			Runnable dsChangeListener, Consumer<Message> errorConsumer) {
		super(parent, SWT.NONE);
		
		this.dsMode = dsMode;
		this.url = url;
		this.pathType = pathType;
		this.preDefinedPaths = preDefinedPaths;

		this.validDataSourceTypes = Utils.initList(validDataSourceTypes);
		this.dataSources = Dtils.initMap(dataSources);
		
		this.urlChangeListener = dsChangeListener;

		this.errorConsumer = errorConsumer;

		// Two columns: the type combo on the left and the picker container on the right.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		// Find list of data source types and labels
		Map<String, String> types = getDataSourceTypes();
		
		datasourceType = new KeyValueCombo(this, types, getDefaultDataSourceType());
		datasourceType.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				handleDataSourceTypeChange();
			}
		});
		
		compPicker = new Composite(this, SWT.NONE);
		compPicker.setLayout(new GridLayout(1, false));
		compPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		// When a url is given, this selects its type in the combo before the picker is built.
		syncModelToUi();
		
		// Called again so that a picker also exists when url is null and syncModelToUi did
		// nothing.
		handleDataSourceTypeChange();
	}
	
	/**
	 * Changing the url re-selects its type, rebuilds the picker pre-filled from it and notifies
	 * the listener.
	 */
	public void setUrl(String url) {
		this.url = url;
		syncModelToUi();
	}

	private void syncModelToUi() {
		if (url != null) {
			Url urlObj = new Url(url);
			datasourceType.setText(urlObj.getType());
			handleDataSourceTypeChange();
			
			notifyUrlChange();
		}
	}
	
	private String getDefaultDataSourceType() {
		List<DataSourceType> validDataSources = getValidDataSources();
		// Returns null when no type is allowed; the combo then has no default and
		// getDataSourceType returns null.
		return validDataSources.isEmpty() ? null : validDataSources.get(0).toString();
	}

	private Map<String, String> getDataSourceTypes() {
		// Combo keys are the types' toString() values, and getDataSourceType reads them back
		// through DataSourceType.valueOf.
		return getValidDataSources().stream().collect(Collectors.toMap(type -> type.toString(), type -> type.getLabel()));
	}

	private List<DataSourceType> getValidDataSources() {
		return dataSources.keySet().stream()
				.filter(type -> validDataSourceTypes.isEmpty() || validDataSourceTypes.contains(type)).collect(Collectors.toList());
	}

	private Map<String, String> getDataSourceNames() {
		// Each name is both key and label, so a duplicate name in the list makes Collectors.toMap
		// throw IllegalStateException.
		return dataSources.get(getDataSourceType()).stream().collect(Collectors.toMap(val -> val, val -> val));
	}
	
	private void handleDataSourceTypeChange() {
		
		// The old picker references are nulled along with the disposed widgets, so afterwards only
		// the picker for the new type is non-null.
		Utils.disposeChildren(compPicker);
		pathPicker = null;
		datasourcePicker = null;

		DataSourceType type = getDataSourceType();
		if (type == null) return;
		
		// The stored url is only a source of initial values; a blank url leaves the new picker
		// empty.
		Url urlObj = StringUtils.isNotBlank(url) ? new Url(url) : null;
		
		if (type.isFile()) {
			pathPicker = new PathPicker(compPicker, new PathPickerOptions().setType(pathType)
					.setMode(dsMode.isInput() ? PathMode.open : PathMode.save)
					.setPredefinedPaths(preDefinedPaths));
			pathPicker.setPath(null);
			pathPicker.setReadOnly(false);
			pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			pathPicker.setPathSelectionListener((path) -> {
				notifyUrlChange();
			});
			// The path is restored only when the url has one, for example a url that was read back
			// earlier through getUrl.
			if (urlObj != null && StringUtils.isNotBlank(urlObj.getPath())) {
				pathPicker.setPath(urlObj.getPath());
			}
		}
		else {
			DataSourceType datasourceType = getDataSourceType();
			List<String> datasourceNames = dataSources.get(datasourceType);
			
			datasourcePicker = new KeyValueCombo(compPicker, getDataSourceNames(), null);
			datasourcePicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			datasourcePicker.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					notifyUrlChange();
				}
			});
			if (urlObj != null && StringUtils.isNotBlank(urlObj.getName())) {
				datasourcePicker.setText(urlObj.getName());
			}
		}

		// Notifies even when nothing was restored, because the Url built by getUrl has changed
		// with the type.
		notifyUrlChange();
		
		// Lays out the freshly created children of the picker container.
		compPicker.layout();
	}
	
	private void notifyUrlChange() {
		if (urlChangeListener != null) {
			urlChangeListener.run();
		}
	}

	public Url getUrl() {
		DataSourceType type = getDataSourceType();
		if (type == null) return null;
		
		if (type == DataSourceType.file) {
			url = "file://" + Dtils.emptyIfNull(pathPicker.getPath());
		}
		else {
			url = type.toString() + ":" + Dtils.emptyIfNull(datasourcePicker.getText());
		}
		return new Url(url);
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public DataSourceType getDataSourceType() {
		// A blank combo text means no type is chosen.
		return StringUtils.isBlank(datasourceType.getText()) ? null : DataSourceType.valueOf(datasourceType.getText());
	}

	/**
	 * Returns the raw path or name without the type prefix that getUrl adds.
	 */
	public String getDataSourceName() {
		if (isFileSource()) {
			return pathPicker.getPath();
		} else {
			return datasourcePicker.getText();
		}
	}

	private boolean isFileSource() {
		if (getDataSourceType() == DataSourceType.file) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * After a type change only one picker is non-null, so focus goes to whichever one exists; true
	 * is returned regardless.
	 */
	@Override
	public boolean setFocus() {
		if (!Utils.isDisposed(pathPicker)) {
			pathPicker.setFocus();
		}
		if (!Utils.isDisposed(datasourcePicker)) {
			datasourcePicker.setFocus();
		}
		
		return true;
	}

	/**
	 * Both a type and a non-blank path or name are required; choosing a type alone is not enough.
	 */
	public boolean isSourceSpecified() {
		if (StringUtils.isNotBlank(datasourceType.getText())
				&& (isFileSource() ? StringUtils.isNotBlank(pathPicker.getPath()) : StringUtils.isNotBlank(datasourcePicker.getText()))) {
			return true;
		} else {
			return false;
		}
	}
}
