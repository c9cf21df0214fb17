/*
 * Turns each element of the explorer and object trees into the string shown for it, through one
 * shared instance. Grouping nodes get fixed labels, and named models return their name, label or
 * id. A DataloadRun shows its start time formatted for display, and anything unmatched falls back
 * to its toString.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.model.ChildRelationship;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ObjectChildren;
import com.raldefen.renrotix.ui.model.ObjectFieldGroups;
import com.raldefen.renrotix.ui.model.ObjectFields;
import com.raldefen.renrotix.ui.model.ObjectParents;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

/**
 * Display text for tree elements. Branches are tested top-down and the first matching type wins,
 * so a subtype must stay above any type it extends.
 */
public class TextProvider {

	/**
	 * Holds no state, so this single shared instance can serve every caller.
	 */
	public final static TextProvider instance = new TextProvider();
	
	/**
	 * The element must not be null, because a null matches no branch and reaches
	 * element.toString() at the end. Each branch passes through whatever its getter returns, null
	 * included.
	 */
	public String getText(Object element) {
		// ExplorerFavorites and ExplorerMetadata are tested before ExplorerMetadataBase, so those
		// two get fixed labels instead of a name.
		if(element instanceof Connection) {
			return ((Connection)element).getName();
		} else if(element instanceof ExplorerFavorites)
			return "Favorites";
		else if(element instanceof ExplorerMetadata)
			return "Metadata";
		else if(element instanceof ExplorerMetadataBase)
			return ((ExplorerMetadataBase)element).getName();
		else if(element instanceof FieldGroup)
			return ((FieldGroup)element).getName();
		else if(element instanceof Dataload)
			return ((Dataload)element).getName();
		else if(element instanceof DataloadRun)
			return Utils.formatDateTimeForDisplay(((DataloadRun)element).getStarted_at());
		else if(element instanceof DebugLog)
			return ((DebugLog)element).getId();

		else if(element instanceof Component) {
				String text = ((Component)element).getLabel();
			// Falls back to the full name when the label is null or empty.
			if(StringUtils.isEmpty(text))
				text = ((Component)element).getFullName();
			
			return text;
		} 
		
		else if(element instanceof ObjectFieldGroups) {
			// Fixed labels for the four grouping nodes under an object: field groups, fields,
			// parents and children.
			return "Field Groups";
		}
		
		else if(element instanceof ObjectFields) {
			return "Fields";
		}
		
		else if(element instanceof ObjectParents) {
			return "Parents";
		}
		
		else if(element instanceof ObjectChildren) {
			return "Children";
		}
		else if(element instanceof SobjectField) {
			return ((SobjectField)element).getLabel();
		}
		
		else if(element instanceof ChildRelationship) {
			// Relationship and parent-field nodes build their own display text through getUIText.
			return ((ChildRelationship)element).getUIText();
		}
		
		else if(element instanceof ParentField) {
			return ((ParentField)element).getUIText();
		} else if(element instanceof PendingUpdateAdapter){
			// The Eclipse placeholder element shown while deferred children are still loading.
			return "Loading...";
		} else return element.toString();
 	}
}
