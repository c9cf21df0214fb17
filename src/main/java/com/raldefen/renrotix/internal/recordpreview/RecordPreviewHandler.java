/*
 * Loads short previews of records by id for one connection and keeps them in a local cache limited
 * to 50 MB. getRecordPreviews groups the ids by object and builds one SOQL query per object from
 * the configured or default preview fields. Each returned record's values are stored under its id,
 * and results come back in the order of the requested ids.
 */
package com.raldefen.renrotix.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreview;
import com.raldefen.renrotix.internal.utils.LocalCache;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class RecordPreviewHandler {

	private Connection conn;
	private LocalCache cache = new LocalCache(Utils.mbToBytes(50));

	public RecordPreviewHandler(Connection conn) {
		this.conn = conn;
	}

	public List<RecordPreview> getRecordPreviews(List<String> ids, boolean force, IProgressMonitor monitor) {
		// Duplicates are dropped first, so each id is returned at most once; an id is fetched when
		// force is set or when it is not cached.
		ids = Dtils.dedupe(ids);
		
		// Identify records to be fetched
		List<String> toBeFetched = Dtils.filter(ids, id -> force || !cache.contains(id));
		
		if (!toBeFetched.isEmpty()) {
			MultiMap<String, String> idsByObj = conn.groupRecordIdsByObject(ids, false);
			
			for (String sobj : idsByObj.keySet()) {
				String soql = "select " + Dtils.join(getFields(sobj, monitor), ", ") 
						+ " from " + sobj
						+ " where id in " + Dtils.joinAsInClause(idsByObj.get(sobj));
			
				conn.executeSoql(soql, monitor).getRecords().forEach(rec -> this.cache.put(rec.getId(), createRecordPreview(sobj, rec)));
			}
		}
		
		// Ids the queries did not return have no cache entry and are left out of the result.
		return ids.stream()
				.map(id -> cache.get(id, RecordPreview.class))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	private RecordPreview createRecordPreview(String sobj, SfdcRecord rec) {
		// A case-insensitive map lets previews look up field values whatever the case of the field
		// name.
		Map<String, Object> values = Dtils.newMapIgnoreCase();
		for (String field : rec.getValues().keySet()) {
			values.put(field, rec.getValue(field)); 
		}
		
		return new RecordPreview().setSobject(sobj).setValues(values);
	}

	private List<String> getFields(String sobj, IProgressMonitor monitor) {
		SobjectDetails sobject = conn.getSobject(sobj, monitor);

		List<String> fields = Dtils.listOf(RecordPreviewService.instance.getFields(sobj));

		// Objects with no configured fields fall back to Id plus whichever of Name, MasterLabel
		// and DeveloperName the object has.
		if (fields.isEmpty()) {
			fields.addAll(getDefaultFields(sobj, monitor));
		}

		// Expand fields
		List<String> expandedFields = new ArrayList<>();

		// Each configured entry is matched as a wildcard pattern against the object's field names,
		// so only real fields reach the query.
		for (String fieldPattern : fields) {
			WildCardCompare matcher = new WildCardCompare(fieldPattern, false);

			for (SobjectField fld : sobject.getFields()) {
				if (matcher.matches(fld.getName())) expandedFields.add(fld.getName());
			}
		}

		// Id always leads the list; dedupeIgnoreCase then drops later copies, e.g. patterns Id and
		// Name give Id, Name rather than Id twice.
		expandedFields.add(0, "Id");

		return Dtils.dedupeIgnoreCase(expandedFields);
	}

	private List<String> getDefaultFields(String sobj, IProgressMonitor monitor) {
		SobjectDetails sobject = conn.getSobject(sobj, monitor);

		List<String> fields = Dtils.listOf("Id");

		if (sobject.hasNameField()) {
			fields.add("Name");
		}

		if (sobject.isValidField("MasterLabel")) {
			fields.add("MasterLabel");
		}

		if (sobject.isValidField("DeveloperName")) {
			fields.add("DeveloperName");
		}

		return fields;
	}

	public void clearCache() {
		cache.clear();
	}

}
