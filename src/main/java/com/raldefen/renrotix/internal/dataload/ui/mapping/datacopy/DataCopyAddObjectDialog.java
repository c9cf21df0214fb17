/*
 * Lets the user pick one source object and check which of its related objects to copy, returning
 * their names through getSelectedObjects after OK. The left list shows source objects that are
 * createable, updateable and of a lookupable category. Picking one builds that object's hierarchy
 * through DataCopyHandler under a progress monitor and shows it as a checkbox tree on the right.
 * Check changes keep the tree consistent: the root stays checked, checking a node checks its
 * ancestors, and unchecking a node unchecks its descendants. On OK the checked names are
 * collected, sorted and de-duplicated; with nothing checked, the selected list entry alone is
 * returned.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.renrotix.internal.utils.Utils.isDisposed;
import static com.raldefen.renrotix.internal.utils.Utils.syncExec;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model.DataCopyTreeObject;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.model.DataCopyUIContext;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataCopyAddObjectDialog extends RfeTitleAreaDialog {
    /**
     * Root of the hierarchy for the object picked last; it is replaced on each build and walked by
     * buildSelectionTree on OK.
     */
    private DataCopyTreeObject treeObject;
    private RfeToolBar tb;
    private CheckboxTreeViewer viewer;
    private Composite container;
    private DataCopyUIContext context;
    private Datatable<SobjectSummary> listTable;
    private SobjectSummary object;
    /**
     * Result list read by the caller after OK; only okPressed fills it, so it is empty before
     * then.
     */
    private List<String> selectedObjects = new ArrayList<>();
    /**
     * Set while a hierarchy build runs so that a second build cannot start at the same time.
     */
    private AtomicBoolean processing = new AtomicBoolean();
    private Datatable<DataCopyTreeObject> datatableList;

    
    public DataCopyAddObjectDialog(Shell parentShell, DataCopyUIContext context) {
        super(parentShell, "DataCopyObjectDialog", true);
        this.context = context;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        container = new RfeMarginComposite(area);
        RfeSash sash = new RfeSash(container, SWT.HORIZONTAL);
        createSobjectsListGrid(sash);
        createTree(sash);
        sash.setWeights(new int[] { 1, 1 });
        listTable.setInput(getSourceAvailableObjects());
        setTitle(context.getStep().getType().getLabel()+" Add Objects");
        setMessage("Select an object from the list, and then select its hierarchy from the right");
        return area;
    }
    
    /**
     * Keeps only objects the source connection reports as createable, updateable and in a
     * lookupable category; an object failing any of the three is not offered.
     */
    public List<SobjectSummary> getSourceAvailableObjects() {
        return context.getSourceConn().getSobjects(false).getSobjects().stream()
                .filter(o -> o.isCreateable() && o.isUpdateable() && o.getObjectCategory().isLookupable())
                .collect(Collectors.toList());
    }
    
    private void createSobjectsListGrid(Composite parent) {
        DatatableOptions<SobjectSummary> options = new DatatableOptions<>();
        options.setShowFilter(true);
        options.setSingleSelection(true);
        options.setVirtual(false);
        options.setShowHeader(false);
        // Each selection change in the list starts a hierarchy build for the selected object.
        options.setSelectionHandler(sels -> handleObjectSelection());
        options.addColumn("Object", DatatableColType.text, 500, v -> v.getUILabel(), v -> UIResources.getImage("object_standard.png"));
        listTable = new Datatable<>(parent, options);
    }
    
    private void handleObjectSelection() {
        // A cleared selection leaves the current tree and the last picked object untouched.
        if (listTable.getSelection() == null) 
            return;
        object = listTable.getSelection();
        buildObjectHierarchy();
    }
    
    private void createTree(Composite parent) {
        DatatableOptions<DataCopyTreeObject> options = new DatatableOptions<>();
        options.setShowFilter(true);
        options.setCheckboxTree(true);
        options.setShowHeader(false);
        options.setSingleSelection(true);
        options.setTree(true);
        options.setChildrenPreKnown(true);
        options.setVirtual(false);
        options.setSorter(null);

        options.addColumn("Source Object", DatatableColType.text, 500, v -> context.getSrcDisplayLabel(v.getSobject()), v -> UIResources.getImage("object_standard.png"));
        datatableList = new Datatable<>(parent, options);
        // The cast holds because setCheckboxTree(true) above makes the datatable use a checkbox
        // tree viewer.
        viewer = (CheckboxTreeViewer) datatableList.getTreeViewer();
        viewer.addCheckStateListener(this::handleCheckStateChange);
    }
    
    /**
     * Only check the parent if the child is checked and only uncheck children if parent is unchecked.
     */
    private void handleCheckStateChange(CheckStateChangedEvent event) {
                
        // The model flag is updated first so that it matches the checkbox before the propagation
        // below changes related nodes.
        DataCopyTreeObject obj = (DataCopyTreeObject) event.getElement();
        obj.setChecked(event.getChecked());
        
        // Root level object must always be checked
        if (obj.getParent() == null && !event.getChecked()) {
            // Puts the checkbox and the model flag back to checked and skips propagation, so the
            // root is in every result.
            viewer.setChecked(obj, true);
            obj.setChecked(true);
            return;
        }
        
        // If node is checked, check the parent
        if (event.getChecked()) 
            checkParent(obj);
        
        // If node is unchecked, uncheck the children
        if (!event.getChecked()) 
            uncheckChildren(obj);
    }

    /**
     * Clears the checkbox and model flag of every descendant, depth first, so no child stays
     * selected under an unchecked parent.
     */
    private void uncheckChildren(DataCopyTreeObject obj) {
        for (DataCopyTreeObject child : obj.getChildren()) {
            viewer.setChecked(child, false);
            child.setChecked(false);
            uncheckChildren(child);
        }
    }
    
    /**
     * Walks up through every ancestor to the root, checking each one, so a checked node is never
     * left under an unchecked parent.
     */
    private void checkParent(DataCopyTreeObject obj) {
        if (obj.getParent() == null)
            return;
        obj.getParent().setChecked(true);
        viewer.setChecked(obj.getParent(), true);
        checkParent(obj.getParent());
    }
    
    private void buildObjectHierarchy() {
        // A selection made while a build is running is dropped rather than queued; the tree keeps
        // showing the earlier object until the user selects again.
        if (!processing.compareAndSet(false, true))
            return;
        Utils.runInExecutingWidget(container, "Building Object Hierarchy...", monitor -> {
            try {                
                treeObject = new DataCopyHandler().getObjectsHierarchy(context.getSourceConn(), object, false, monitor);
                // Marks the root as checked in the model so it matches the single checked element
                // set in setInput.
                treeObject.setChecked(true);                
                // Viewer updates go through syncExec rather than touching the widgets from the
                // monitor callback directly.
                syncExec(() -> setInput());
            } finally {
                // Clearing the flag in finally lets later selections build again even when the
                // hierarchy fetch throws.
                this.processing.set(false);       
            }
        });
    }
    
    private void setInput() {
        // The dialog can be closed while the build is still running; a disposed viewer is left
        // alone.
        if (isDisposed(viewer))
            return;
        
        viewer.setInput(listOf(treeObject));
        // Expands the root and two levels below it so that the nearest related objects are visible
        // at once.
        viewer.expandToLevel(3);
        // setCheckedElements unchecks every element not listed, so only the root starts checked in
        // the viewer.
        viewer.setCheckedElements(listOf(treeObject).toArray());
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
        return new Point(800, 600);
    }
    
    
    @Override
    protected void okPressed() {
        // validate fails only when nothing is checked and no list entry is selected; the dialog
        // then stays open with an error.
        if (!validate())
            return;
        
        // With no checked tree node the result is just the selected list entry, e.g. [Account]
        // when Account is selected and its tree has nothing checked.
        if (viewer.getCheckedElements().length == 0) 
            selectedObjects = listOf(listTable.getSelection().getName());
        else {
            buildSelectionTree(treeObject);
            // Sorting before distinct lists each name once in order; e.g. [Contact, Account,
            // Contact] becomes [Account, Contact].
            selectedObjects = selectedObjects.stream().sorted().distinct().collect(Collectors.toList());
        }        
        
        super.okPressed();
    }
    
    /**
     * Depth-first walk that adds the source object name of each checked node; children of an
     * unchecked node are still visited.
     */
    private void buildSelectionTree(DataCopyTreeObject treeObject) {
        if (treeObject.isChecked()) {
            selectedObjects.add(treeObject.getSobject());
        }
        
        for (DataCopyTreeObject child : treeObject.getChildren()) {
            buildSelectionTree(child);
        }
    }
    
    public List<String> getSelectedObjects() {
        return selectedObjects;
    }

    private boolean validate() {
        Object[] checkedElements = viewer.getCheckedElements();
        
        if ( checkedElements.length == 0 && listTable.getSelection() == null) {
            setErrorMessage("Please select top object and optionally its related objects");
            return false;            
        }
        return true;
    }
}
