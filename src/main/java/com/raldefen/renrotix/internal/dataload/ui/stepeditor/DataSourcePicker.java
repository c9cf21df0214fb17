/*
 * An SWT composite that lets the user choose a data source as a type plus either a file path or a
 * named source, and turns that choice into a Url. A type combo drives a second area, which is
 * rebuilt on every type change to hold either a PathPicker for file types or a name combo filled
 * from the dataSources map. The url string passed in prefills the new widgets, every change runs
 * the listener, and getUrl reads the widgets back into a new Url string. The url field therefore
 * holds the initial value at first and the last value that getUrl built afterwards.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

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

/**
 * Composite to pick the datasource. This is used both by data source source and
 * destination.
 */
public class DataSourcePicker extends Composite {
    /**
     * Read by handleDataSourceTypeChange to prefill the path or name, and overwritten by getUrl,
     * so a later rebuild shows the most recent value that getUrl built.
     */
    private String url;
    private Runnable urlChangeListener;

    private Consumer<Message> errorConsumer;

    /**
     * Maps each type to its named sources; its keys decide which types the type combo offers.
     */
    private Map<DataSourceType, List<String>> dataSources;
    /**
     * An empty list means every key of dataSources is allowed.
     */
    private List<DataSourceType> validDataSourceTypes;
    private List<Pair<String, String>> preDefinedPaths;

    private KeyValueCombo datasourceType;
    private Composite composite;
    private KeyValueCombo datasourcePicker;
    private PathPicker pathPicker;
    private PathType pathType;
    private StepSourceMode dsMode;

    /**
     * Create the composite.
     *
     * @param pathType             only applicable to source of type file
     */
    public DataSourcePicker(Composite parent, StepSourceMode dsMode, String url, Map<DataSourceType, List<String>> dataSources,
            List<DataSourceType> validDataSourceTypes, PathType pathType, List<Pair<String, String>> preDefinedPaths, Runnable dsChangeListener,
            Consumer<Message> errorConsumer) {
        super(parent, SWT.NONE);
        this.dsMode = dsMode;
        this.url = url;
        this.pathType = pathType; // applicable to file only
        this.preDefinedPaths = preDefinedPaths;

        // Normalized through initList and initMap before any stream reads them.
        this.validDataSourceTypes = Utils.initList(validDataSourceTypes);
        this.dataSources = Dtils.initMap(dataSources);
        this.urlChangeListener = dsChangeListener;
        this.errorConsumer = errorConsumer;

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);

        Map<String, String> types = getDataSourceTypes();
        // The first valid type is selected by default, or nothing when no type is valid.
        datasourceType = new KeyValueCombo(this, types, getDefaultDataSourceType());
        datasourceType.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                handleDataSourceTypeChange();
            }
        });

        composite = new Composite(this, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // With a non-null url the area is built inside syncModelToUi and then built again here, so
        // the listener fires several times during construction; with a null url only this second
        // call builds it.
        syncModelToUi();
        handleDataSourceTypeChange();
    }

    private void syncModelToUi() {
        if (url != null) {
            Url urlObj = new Url(url);

            // The URL's type text is put in the type combo, which getDataSourceType later passes
            // to DataSourceType.valueOf.
            datasourceType.setText(urlObj.getType());
            handleDataSourceTypeChange();
            notifyUrlChange();
        }
    }

    private String getDefaultDataSourceType() {
        List<DataSourceType> validDataSources = getValidDataSources();
        // "First" follows the iteration order of the dataSources key set.
        return validDataSources.isEmpty() ? null : validDataSources.get(0).toString();
    }

    private Map<String, String> getDataSourceTypes() {
        // Combo keys are enum names and the shown values are the types' labels.
        return getValidDataSources().stream().collect(Collectors.toMap(type -> type.toString(), type -> type.getLabel()));
    }

    private List<DataSourceType> getValidDataSources() {
        // A type is kept if the valid list is empty or contains it, so keys outside the list never
        // appear in the combo.
        return dataSources.keySet().stream().filter(type -> validDataSourceTypes.isEmpty() || validDataSourceTypes.contains(type))
                .collect(Collectors.toList());
    }

    private Map<String, String> getDataSourceNames() {
        // Each source name is both key and label; the same name appearing twice would make toMap
        // throw IllegalStateException.
        return dataSources.get(getDataSourceType()).stream().collect(Collectors.toMap(val -> val, val -> val));
    }

    private void handleDataSourceTypeChange() {
        // Both picker references are cleared along with the disposed widgets, so at most one of
        // them is non-null afterwards.
        Utils.disposeChildren(composite);
        pathPicker = null;
        datasourcePicker = null;

        DataSourceType type = getDataSourceType();
        // With no type selected the area stays empty and the listener is not called.
        if (type == null) {
            return;
        }

        // create the prepopulated url, if any
        Url urlObj = StringUtils.isNotBlank(url) ? new Url(url) : null;

        if (type.isFile()) {
            // Input mode opens a path and output mode saves one; the predefined paths are offered
            // in the picker.
            pathPicker = new PathPicker(composite,
                    new PathPickerOptions().setType(pathType).setMode(dsMode.isInput() ? PathMode.open : PathMode.save).setPredefinedPaths(preDefinedPaths));

            // The path is cleared first and set only when the stored URL has a non-blank path.
            pathPicker.setPath(null);
            pathPicker.setReadOnly(false);
            pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            pathPicker.setPathSelectionListener(str -> {
                notifyUrlChange();
            });

            if (urlObj != null && StringUtils.isNotBlank(urlObj.getPath())) {
                pathPicker.setPath(urlObj.getPath());
            }
        } else {
            DataSourceType datasourceType = getDataSourceType();
            List<String> datasourceNames = dataSources.get(datasourceType);
            datasourcePicker = new KeyValueCombo(composite, getDataSourceNames(), null);
            datasourcePicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            datasourcePicker.addSelectionListener(new RfeSelectionAdapter() {
                @Override
                public void rfeWidgetSelected(SelectionEvent e) {
                    notifyUrlChange();
                }
            });

            if (urlObj != null && StringUtils.isNotBlank(urlObj.getName())) {
                // Prefills the name combo with the stored URL's name part, if it has one.
                datasourcePicker.setText(urlObj.getName());
            }
        }

        // The listener runs after every rebuild, even when the new picker is still empty.
        notifyUrlChange();
        composite.layout();
    }

    private void notifyUrlChange() {
        if (urlChangeListener != null) {
            urlChangeListener.run();
        }
    }

    public Url getUrl() {
        DataSourceType type = getDataSourceType();

        if (type == null) {
            return null;
        }

        // Compares with DataSourceType.file here, while the rebuild creates a PathPicker for any
        // type where isFile() is true.
        if (type == DataSourceType.file) {
            url = "file://" + Dtils.emptyIfNull(pathPicker.getPath());
        } else {
            url = type.toString() + ":" + Dtils.emptyIfNull(datasourcePicker == null ? null : datasourcePicker.getText());
        }

        return new Url(url);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public DataSourceType getDataSourceType() {
        // Blank combo text means no type; any other text must be an enum constant name or valueOf
        // throws.
        return StringUtils.isBlank(datasourceType.getText()) ? null : DataSourceType.valueOf(datasourceType.getText());
    }

    /**
     * Assumes the widget for the current type exists: the PathPicker for the file type, otherwise
     * the name combo.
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

    @Override
    public boolean setFocus() {
        // Focus goes to whichever picker the last rebuild created.
        if (!Utils.isDisposed(pathPicker)) {
            pathPicker.setFocus();
        }
        if (!Utils.isDisposed(datasourcePicker)) {
            datasourcePicker.setFocus();
        }
        return true;
    }

    /**
     * True only when a type is selected and its path or source name is non-blank.
     */
    public boolean isSourceSpecified() {
        if (StringUtils.isNotBlank(datasourceType.getText())) {
            if (isFileSource()) {
                if (StringUtils.isNotBlank(pathPicker.getPath())) {
                    return true;
                }
            } else {
                if (StringUtils.isNotBlank(datasourcePicker.getText())) {
                    return true;
                }
            }
        }

        return false;
    }
}
