/*
 * Counts the fields, parent and child relationships, and record types of one sobject description
 * into a new SobjectStats. Each relationship is split into custom and standard by its relationship
 * name.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.ui.model.SobjectStats;

public class SobjectStatsDeriver {
	
	public SobjectStats deriveStats(SobjectDetails sobj) {
		SobjectStats stats = new SobjectStats();
		
		deriveFieldsCount(sobj, stats);
		
		return stats;
	}

	private void deriveFieldsCount(SobjectDetails sobj, SobjectStats stats) {
		int totalFields = 0;
		int customFields = 0;
		int parentFields = 0;
		int parentFieldsStandard = 0;
		int parentFieldsCustom = 0;
		int childFields = 0;
		int childFieldsStandard = 0;
		int childFieldsCustom = 0;
		
		
		totalFields = sobj.getFields().size();
		
		for(SobjectField field : sobj.getFields() ) {
			if(field.isCustom()) {
				customFields++;
			}
			if(field.isReference()) {
				parentFields++;
				
				// A relationship name ending in "__r" counts as custom, and any other name,
				// including null, as standard. So for every reference field exactly one of the two
				// counters grows, and they always sum to parentFields.
				if(field.getRelationshipName() != null && 
						field.getRelationshipName().endsWith("__r")) {
					parentFieldsCustom++;
				} else {
					parentFieldsStandard++;
				}
			}
		}
		
		// Child relationships follow the same "__r" rule, and each one counts once whatever its
		// name.
		for(ChildField field : sobj.getChildRelationships() ) {
			childFields++;
			if(field.getRelationshipName() != null && 
					field.getRelationshipName().endsWith("__r")) {
				childFieldsCustom++;
			} else {
				childFieldsStandard++;
			}
		}
		
		
		stats.setTotalFields(totalFields);
		// Standard fields are derived rather than counted: for example, 50 fields with 12 custom
		// give 38 standard.
		stats.setStandardFields(totalFields - customFields);
		stats.setCustomFields(customFields);
		
		stats.setParentRels(parentFields);
		stats.setParentRelsCustom(parentFieldsCustom);
		stats.setParentRelsStandard(parentFieldsStandard);
		
		stats.setChildRels(childFields);
		stats.setChildRelsCustom(childFieldsCustom);
		stats.setChildRelsStandard(childFieldsStandard);
		
		stats.setRecordTypes(sobj.getRecordTypeInfos().size());
		
	}
}
