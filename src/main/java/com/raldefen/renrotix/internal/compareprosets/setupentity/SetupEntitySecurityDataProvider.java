/*
 * Presents a SetupEntitySecurityModel as a grid whose rows are the model's entities and whose
 * columns are its prosets, with each cell holding an AssignType. Reads, edits and tooltips all
 * pass straight through to the model by (column, row). As a NatTable label accumulator it also
 * tags each cell with config labels that other grid configuration maps to styles.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class SetupEntitySecurityDataProvider implements DatagridDataProvider, IConfigLabelAccumulator
{
    private SetupEntitySecurityModel model;
    /**
     * Read only in accumulateConfigLabels, where it gates the row-differs highlight label.
     */
    private boolean highlightDifferences = true;

    public SetupEntitySecurityDataProvider(SetupEntitySecurityModel model) {
        this.model = model;
    }

    @Override
    public int getRowCount()
    {
        return model.getEntities().size();
    }

    @Override
    public int getColumnCount()
    {
        return model.getProsets().size();
    }
    
    @Override
    public Object getDataValue(int colIndex, int rowIndex)
    {
        return getRawValue(colIndex, rowIndex);
    }
    
    @Override
    public Object getExportValue(int colIndex, int rowIndex)
    {
        // Exports "A" only for assigned; any other AssignType, or null, exports an empty string.
        return getRawValue(colIndex, rowIndex) == AssignType.assigned ? "A" : "";
    }

    @Override
    public void setDataValue(int colIndex, int rowIndex, Object newValue)
    {
        // A blank value clears the cell to unassigned; otherwise the value's string must match an
        // AssignType constant name exactly, since valueOf is case-sensitive, and a failed parse
        // ends as null.
        AssignType type = Dtils.isBlank(newValue) ? AssignType.unassigned : Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);

        // Rejected input beeps and leaves the model unchanged.
        if(type == null) {
            Utils.beep();
            return;
        }
        
        model.setAssignment(colIndex, rowIndex, type);
        
    }

    private AssignType getRawValue(int colIndex, int rowIndex)
    {
        return model.getAssign(colIndex, rowIndex);
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) 
    {
        // Inapplicable cells get a single label and return early, so they receive no alignment or
        // assigned/unassigned label; the entity check wins over the proset check.
        if(!model.isEntityApplicable(colIndex, rowIndex)) {
            configLabels.addLabel("RENROTIX_NULL3");
            return;
        }
        else if(!model.isProsetApplicable(colIndex, rowIndex)) {
            configLabels.addLabel("RENROTIX_NULL2");
            return;
        }
        
        // Only one highlight label is added, by priority: errors, then pending updates, then row
        // differences when highlighting is on.
        if(model.hasErrors(colIndex, rowIndex)) {
            configLabels.addLabel("RENROTIX_ERROR_ROW");
        }        
        else if(model.isUpdated(colIndex, rowIndex)) {
            configLabels.addLabel("RENROTIX_HIGHLIGHT2");
        }
        else if(highlightDifferences && model.isRowDiffers(rowIndex)) {
            configLabels.addLabel("RENROTIX_HIGHLIGHT3");            
        }
        
        configLabels.addLabel("RENROTIX_HALIGN_CENTER");
        
        AssignType type  = getRawValue(colIndex, rowIndex);
        
        // Any value other than unassigned, including null, is labelled as assigned.
        if(type == AssignType.unassigned) {
            configLabels.addLabel("RENROTIX_UNASSIGNED");
        }
        else {
            configLabels.addLabel("RENROTIX_ASSIGNED");
        }
    }

    @Override
    public String getTooltip(int colIndex, int rowIndex)
    {
        return model.getTooltip(colIndex, rowIndex);
    }

    public void setHighlightDifferences(Boolean highlightDifferences)
    {
        this.highlightDifferences = highlightDifferences;
        
    }

}
