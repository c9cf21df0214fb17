/*
 * Provides cell values and styling for the object security grid, where each cell is the
 * ObjectPermission for a proset column and an object row in the shared model. Writes from the grid
 * are ignored; edits reach the model through the widget. Each cell's config labels pick a
 * background and tell the access painter which six access flags are set.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class ObjectSecurityDataProvider implements DatagridDataProvider, IConfigLabelAccumulator{

	private ObjectSecurityModel model;
	/**
	 * False until the widget calls setHighlightDifferences, which it does right after
	 * construction.
	 */
	private boolean highlightDifferences;

	public ObjectSecurityDataProvider(ObjectSecurityModel model) {
		this.model = model;
	}

	
	public int getRowCount() {
		return model.getObjects().size();
	}

	
	public int getColumnCount() {
		return model.getProsets().size();
	}

	public Object getDataValue(int colIndex, int rowIndex) {
		return getRawValue(colIndex, rowIndex);
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
	}
	
	private ObjectPermission getRawValue(int colIndex, int rowIndex) {
		return model.getCurrentValue(colIndex, rowIndex);
	}

	
	/**
	 * Exports "NA" when the model has no permission for the cell, and the permission's access code
	 * otherwise.
	 */
	public Object getExportValue(int colIndex, int rowIndex) {
		ObjectPermission perm = getRawValue(colIndex, rowIndex);
		return perm == null ? "NA" : perm.getAccessCode();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex,
			int rowIndex) {
		
		// A non-applicable cell gets only the null style label, with no alignment, background or
		// image labels, and its permission is never read.
		if(!model.isObjectApplicable(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_NULL3");
			return;
		}
		ObjectPermission perm = getRawValue(colIndex, rowIndex);
		Proset proset = model.getProsets().get(colIndex);
		boolean custom = proset.isCustom();
		configLabels.addLabel("RENROTIX_HALIGN_CENTER");
		// At most one background label is added: errors win over unsaved updates, which win over
		// the row difference highlight.
		if(model.hasErrors(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		}else if(model.isUpdated(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");
		}else if(highlightDifferences && model.isRowDiffers(rowIndex)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT3");
		}
		
		// The painter label plus one label for each of the six flags, so every applicable cell
		// carries exactly one of each granted/denied pair.
		configLabels.addLabel(ObjectSecurityCellLabels.OBJECT_SECURITY_IMAGE);
		configLabels.addLabel(perm.isCreate() ? ObjectSecurityCellLabels.CREATE : ObjectSecurityCellLabels.NO_CREATE);
		configLabels.addLabel(perm.isRead() ? ObjectSecurityCellLabels.READ : ObjectSecurityCellLabels.NO_READ);
		configLabels.addLabel(perm.isEdit() ? ObjectSecurityCellLabels.UPDATE : ObjectSecurityCellLabels.NO_UPDATE);
		configLabels.addLabel(perm.isDelete() ? ObjectSecurityCellLabels.DELETE : ObjectSecurityCellLabels.NO_DELETE);
		configLabels.addLabel(perm.isViewAll() ? ObjectSecurityCellLabels.VIEWALL : ObjectSecurityCellLabels.NO_VIEWALL);
		configLabels.addLabel(perm.isModifyAll() ? ObjectSecurityCellLabels.MODIFYALL : ObjectSecurityCellLabels.NO_MODIFYALL);
	}
	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		String accessCode = model.getTooltip(colIndex, rowIndex);
		// A blank tooltip from the model is shown as "No Access".
		return Dtils.isBlank(accessCode) ? "No Access": accessCode;
	}
	public void setHighlightDifferences(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences; 
	}

	
}
