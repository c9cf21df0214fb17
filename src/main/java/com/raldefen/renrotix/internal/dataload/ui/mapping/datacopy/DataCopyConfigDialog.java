/*
 * Edits a data copy step's configuration: the source objects to copy, each with its target object,
 * parent objects, filters and field mapping, shown as a grid beside a properties widget for the
 * selected object. Objects live in objectsMap, keyed by source object name; adding, deleting and
 * parent edits change the map and then rebuild the grid from it. The configuration being edited is
 * a deep clone of the step's, and okPressed writes the map's objects into that clone and stores it
 * on the step only after validation passes. Record counts and object details come from caches on
 * the source and target connections, refreshed from the toolbar menu.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import static com.raldefen.common.core.type.TypeUtils.compare;
import static com.raldefen.common.core.utils.Dtils.containsIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.mapValues;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.toSpacedCsv;
import static com.raldefen.renrotix.internal.utils.Utils.setStatusError;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConsts;
import com.raldefen.dataloader.common.model.datacopy.DataCopyGraph;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataCopyConfigDialog extends RfeTitleAreaDialog {
    private DataloadStep step;
    private Datatable<DataCopyObject> grid;
    private DataCopyConfig config;
    private DataCopyObjectPropsWidget propsWidget;
    private DataCopyUIContext context;
    /**
     * The grid's rows are always rebuilt from this map, and okPressed saves its values, so any
     * change to the object set must go through it.
     */
    private Map<String, DataCopyObject> objectsMap = newMapIgnoreCase();
    private RfeToolBar tb;
    
    public DataCopyConfigDialog(Shell parentShell, DataloadStep step) {
        super(parentShell, "DataCopyDialog", true);
        this.step = step;
        
        // The target connection exists only for data copy steps; for other step types it is null,
        // and target counts, details and checks below are guarded by that null or by the step
        // type.
        context = new DataCopyUIContext(step,
                                ConnectionService.INSTANCE.getConnectionByNameCheck(step.getInput().getUrlObj().getName()),
                                step.getType().isDataCopy() ? ConnectionService.INSTANCE.getConnectionByNameCheck(step.getOutput().getUrlObj().getName()) : null
                );
        
        // Always create a clone
        this.config = step.getDatacopy_config() == null ? new DataCopyConfig() 
                : JsonMapper.INSTANCE.deepClone(step.getDatacopy_config());        
        
        // objectsMap is filled from the cloned config objects. The clone also supplies the options
        // and is what okPressed stores on the step.
        initObjects();
    }
    
    private void initObjects() {
        // Only a null configuration on the step is replaced with an empty one; the working copy
        // edited here stays the clone held in config.
        step.setDatacopy_config(firstNotNull(step.getDatacopy_config(), new DataCopyConfig()));
        // A later object with the same source name replaces an earlier one in the map.
        config.getObjects().forEach(o -> objectsMap.put(o.getSource_sobject(), o));
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new RfeMarginComposite(area);
        createToolBar(container);
        RfeSash sash = new RfeSash(container, SWT.HORIZONTAL);
        sash.setSashWidth(5);
        createGrid(sash);
        createProps(sash);
        sash.setWeights(new int[] { 3, 2 });
        setTitle(step.getType().getUILabel()+" Config - "+firstNotBlank(step.getName(), "<no step name>"));
        setGridInput();
        return area;
    }
    
    private void createProps(Composite parent) {
        // The callback runs when the widget changes an object's parent list, so new parents appear
        // in the grid at once; the last argument passes whether the step is a data copy.
        propsWidget = new DataCopyObjectPropsWidget(parent, context, this, obj -> handleParentsChanged(obj), step.getType().isDataCopy());        
    }
    
    private void handleParentsChanged(DataCopyObject obj) {
        // Create a new parent object if one does not exist.
        for (String pobj : obj.getParent_objects()) {
            // Each named parent not yet in the map gets a new object from the context, so validate
            // does not see a dangling parent added through the widget.
            if (!objectsMap.containsKey(pobj)) {
                DataCopyObject newObj = context.createDataCopyObject(pobj);                
                objectsMap.put(pobj, newObj);
            }
        }
        setGridInput();
    }

    private void createGrid(Composite area) {
        DatatableOptions<DataCopyObject> options = new DatatableOptions<>();
        options.setTableId(getClass().getCanonicalName());
        options.setShowFilter(false);
        options.setChildrenPreKnown(true);
        options.setTree(true);
        options.setVirtual(false);
        options.setSelectionHandler(this::handleSelectionChange);
        options.setStatusConsumer(s -> tb.setStatus(s));
        options.addColumn("Source Object", DatatableColType.text, 200, v -> v.getSource_sobject(),
                v -> v.isTopObject() ? UIResources.getImage("object_custom.png") : UIResources.getImage("object_standard.png"));
        options.addColumn("Target Object", DatatableColType.text, 200, v -> v.getTarget_sobject());
        options.addColumn("Starting Object", DatatableColType.boolean_, 85, v -> v.isTopObject());
        options.addColumn("Parent Objects", DatatableColType.text, 100, v -> toSpacedCsv(v.getParent_objects()));        
        // A cached count of -1 is shown as an empty cell instead of -1.
        options.addColumn("Source Records Count", DatatableColType.text, 150, 
                v -> context.getSourceConn().getCachedRecordCount(v.getSource_sobject()) == -1 ? null : context.getSourceConn().getCachedRecordCount(v.getSource_sobject()));
        options.addColumn("Target Records Count", DatatableColType.text, 150, v -> getTargetRecordCount(v) );
        options.addColumn("Where", DatatableColType.text, 300,v -> v.getWhere_clause());
        options.addColumn("Limit", DatatableColType.int_, 75, v -> v.getLimit_clause());
        grid = new Datatable<>(area, options);
    }
    
    /**
     * Returns null, shown as empty, when the object has no target name, the step has no target
     * connection, or the cached count is -1.
     */
    private Long getTargetRecordCount(DataCopyObject v) {
        if (isBlank(v.getTarget_sobject()) || context.getTargetConn() == null)
            return null;
        return context.getTargetConn().getCachedRecordCount(v.getTarget_sobject()) == -1 ? null : context.getTargetConn().getCachedRecordCount(v.getTarget_sobject());                
    }

    private void handleSelectionChange(List<DataCopyObject> sels) {
        // To set mapping and other props
        propsWidget.setInput(sels.isEmpty() ? null : objectsMap.get(sels.get(0).getSource_sobject()) );        
    }
    
    private void createToolBar(Composite parent) {
        tb = new RfeToolBar(parent);
        // Target entries appear only for data copy steps, the only ones with a target connection.
        tb.addMenuRefresh(mgr -> {
            mgr.add("Source Object Details", () -> refreshObjectDetails(true));
            if (step.getType().isDataCopy())
                mgr.add("Target Object Details", () -> refreshObjectDetails(false));
            mgr.separator();            
            mgr.add("Source Record Count (Estimate)", () -> refreshRecordCount(true, false));
            mgr.add("Source Record Count (Accurate)", () -> refreshRecordCount(true, true));
            if (step.getType().isDataCopy()) {
                mgr.add("Target Record Count (Estimate)", () -> refreshRecordCount(false, false));
                mgr.add("Target Record Count (Accurate)", () -> refreshRecordCount(false, true));
            }
        });
        tb.separator();
        tb.addSearchRows(val -> grid.setSearchRows(val));
        tb.separator();
        tb.button("object_standard.png", "Add Objects", "Lets you add new root object and its hierarchy", () -> openAddObjectsDialog());
        tb.buttonDelete(() -> deleteObjects());
        if (step.getType().isDataCopy()) {
            tb.separator();
            tb.button("icons2/gearPlain.png", "Options", "Edit Options - Let's you edit the Data Copy Options", () -> editOptions());            
        }
        tb.separator();
        tb.addStatus();
    }
    
    /**
     * Deleted objects stay named in other objects' parent lists; validate reports any such missing
     * parent when OK is pressed.
     */
    private void deleteObjects() {
        if (!grid.isSelected()) {
            setStatusError("Please select items and try again!");
            return;
        }
        grid.getSelections().forEach(o -> objectsMap.remove(o.getSource_sobject()));
        setGridInput();
    }

    private void refreshRecordCount(boolean source, boolean accurate) {
        // Uses the selected rows only and drops blank names, e.g. a row with no target object is
        // left out of a target refresh; the counts land in the connection cache and grid.refresh
        // redraws the count columns from it.
        List<String> objectsToRefreshRecordsCount = grid.getSelections().stream().map(v -> source ? v.getSource_sobject() : v.getTarget_sobject())
                .filter(sobj -> isNotBlank(sobj)) 
                .collect(Collectors.toList());

        (source ? context.getSourceConn() : context.getTargetConn()).refreshRecordCountsInProgress(objectsToRefreshRecordsCount, accurate);
        grid.refresh();
    }
    
    private void refreshObjectDetails(boolean source) {
        // Source details are requested for every selected row, while target details skip rows with
        // no target name and are skipped entirely without a target connection.
        if (source) 
            context.getSourceConn().getSobjectsInProgress(Dtils.mapValues(grid.getSelections(), v -> v.getSource_sobject()), true);
        else if (context.getTargetConn() != null)
            context.getTargetConn().getSobjectsInProgress(grid.getSelections().stream().map(v -> v.getTarget_sobject()).filter(Objects::nonNull).collect(Collectors.toList()), true);
        
        grid.refresh();        
    }
    
    private void editOptions() {
        // The options belong to the cloned configuration, which reaches the step only through
        // okPressed.
        new DataCopyOptionsDialog(Utils.getMainShell(), this.config.getOptions()).open();
    }
    
    @SuppressWarnings("rawtypes")
    private void openAddObjectsDialog() {
        DataCopyAddObjectDialog dialog = new DataCopyAddObjectDialog(Utils.getMainShell(), context);
        // Cancel or close adds nothing.
        if (!Utils.isOk(dialog.open())) 
            return;
        
        List<DataCopyObject> newObjects = new ArrayList<>();
        dialog.getSelectedObjects().forEach(sobjName -> {
            // Names already in the map are skipped, so existing objects keep their settings and
            // only brand-new objects get parents assigned below.
            if (!objectsMap.containsKey(sobjName)) {
                DataCopyObject value = context.createDataCopyObject(sobjName);
                newObjects.add(value);
                objectsMap.put(sobjName, value);
            }
        }); 
        
        // Let's assign parent objects now
        for (DataCopyObject obj : newObjects) {
            // Sorted set that ignores case, so a parent referenced by several fields is listed
            // once, in alphabetical order.
            Set<String> parentObjects = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // Parents are derived from the reference fields of the source object as described by
            // the source connection.
            SobjectDetails sobject = context.getSourceConn().getSobjectInProgress(obj.getSource_sobject());
            
            // Let's find the parent objects
            for (SobjectField fld : sobject.getFields()) {
                if (!fld.isTypeReference())
                    continue;
                // Only the first referenced object of each reference field counts as a parent.
                String parentSobjName = fld.getReferenceTo().get(0);
                // Self-references and names in DataCopyConsts.IGNORED_PARENT_OBJECTS never become
                // parents, so an object is not listed as its own parent.
                if (containsIgnoreCase(DataCopyConsts.IGNORED_PARENT_OBJECTS, parentSobjName) || sobject.getName().equalsIgnoreCase(parentSobjName) )
                    continue;
                
                // If there are related objects not specified, include them if the related field is required.
                if (!objectsMap.containsKey(parentSobjName)) {
                    // Don't add any entries for any non-required relationship, otherwise, people have to remove those entries. 
                    if (fld.isRequired()) 
                        objectsMap.put(parentSobjName, context.createDataCopyObject(parentSobjName));                                        
                }

                // A parent is kept only if it is in the map, either already present or just added
                // for a required field; an optional reference to an absent object is dropped.
                // Objects added here for required fields are not given parents themselves.
                if (objectsMap.containsKey(parentSobjName)) 
                    parentObjects.add(parentSobjName);                
            }

            // Replaces whatever parent list the new object was created with.
            obj.setParent_objects(listOf(parentObjects));
            
        }
        setGridInput();
    }
    
    private void setGridInput() {
        // Every change rebuilds the whole grid from the map and expands all tree nodes again.
        grid.setInput(getObjects());
        grid.expandAll();
    }
    
    private List<DataCopyObject> getObjects() {
        // Rows are ordered by source object name, and okPressed saves them in this order too.
        return objectsMap.values().stream()
                .sorted(compare(o -> o.getSource_sobject()))
                .collect(Collectors.toList());
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }
    
    @Override
    protected org.eclipse.swt.graphics.Point getRfeInitialSize() {
        return new Point(1200, 600);
    }
    
    @Override
    protected void okPressed() {
        // Pulls pending edits from the properties widget into the model first, so validation and
        // saving see them.
        propsWidget.syncUIToModel();
        if (!validate()) 
            return;
        // The config's object list is replaced by the map's contents, so deleted objects drop out
        // and added ones are saved.
        config.setObjects(getObjects());
        step.setDatacopy_config(config);
        super.okPressed();
    }
    
    private boolean validate() {
        // Checks run object by object in name order and stop at the first failure, showing one
        // error at a time; the cycle check runs only after every object passes.
        for (DataCopyObject obj : getObjects()) {
            if (isBlank(obj.getTarget_sobject())) {
                setErrorMessage("Target object is not specified for source object "+obj.getSource_sobject());
                return false;
            }
            
            // Make sure the right Source Org is used.
            if (!context.getSourceConn().isValidSobject(obj.getSource_sobject())) {
                setErrorMessage("Source object ["+obj.getSource_sobject()+"] is not valid for connection ["+context.getSourceConn().getName()+"]");
                return false;
            }
            
            // Make sure the right Target Org is used.
            if (context.getTargetConn() != null && !context.getTargetConn().isValidSobject(obj.getTarget_sobject())) {
                setErrorMessage("Target object ["+obj.getTarget_sobject()+"] is not valid for connection ["+context.getTargetConn().getName()+"]");
                return false;                
            }
            
            // Check for missing parent objects. 
            for (String parentObj : obj.getParent_objects()) {
                // Parent names are matched against map keys, so a parent removed by deleteObjects
                // fails here.
                if (!objectsMap.containsKey(parentObj)) {
                    setErrorMessage("Source object ["+obj.getSource_sobject()+"] requires parent object ["+parentObj+"] but it is not included in the list. "
                                    + "Please add ["+parentObj+"] to the list or remove that object from Parent Objects list of ["+obj.getSource_sobject()+"]");
                    return false;
                }
            }
            
            if (!validateMapping(obj))
                return false;
        }
        if (!validateNoCycles())
            return false;
        return true;
    }
    
    private boolean validateNoCycles() {
        // The graph is built from the full sorted object list; when it finds cycles, the objects
        // in them are named in the error and OK is blocked.
        DataCopyGraph graph = new DataCopyGraph(getObjects());
        graph.buildGraph();
        if (graph.hasCycles()) {
            setErrorMessage("There is one or more cycles between objects "+mapValues(listOf(graph.getCycles()), v-> v.getSobject())+". Please edit one of those objects to remove the parent reference.");
            return false;
        }
        return true;
    }

    private boolean validateMapping(DataCopyObject obj) {
        // If nothing is specified, then don't validate. No mappings is valid.
        if (!obj.isMappingSpecified()) 
            return true;
        
        // Only objects with a specified mapping reach this loop; blank input or output fields are
        // not checked, so an entry that maps only one side passes on the other.
        for (DataloadMappingEntry entry : obj.getMapping().getEntries()) {
            // Make sure the mapped fields are valid.
            if (isNotBlank(entry.getInput_field()) && !context.getSourceConn().getSobjectInProgress(obj.getSource_sobject()).isValidField(entry.getInput_field())) { 
                setErrorMessage("The input field ["+entry.getInput_field()+"] specified in the Field Mapping for source object ["+obj.getSource_sobject()+"] is not valid");
                return false;
            }
            // Without a target connection, output fields are never checked against a target
            // object.
            if (isNotBlank(entry.getOutput_field()) && context.getTargetConn() != null && !context.getTargetConn().getSobjectInProgress(obj.getTarget_sobject()).isValidField(entry.getOutput_field())) { 
                setErrorMessage("The output field ["+entry.getOutput_field()+"] specified in the Field Mapping for target object ["+obj.getTarget_sobject()+"] is not valid");
                return false;
            }
        }
        return true;
    }
    
}
