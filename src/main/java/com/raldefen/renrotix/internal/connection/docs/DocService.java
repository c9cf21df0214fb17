/*
 * Looks up documentation text for sobjects and their fields in two bundled JSON resources, parsed
 * on first lookup into one nested map, and copies that text into the sobject model objects. An
 * object lookup goes from the "objects" entry to the object node's "doc". A field lookup goes
 * through the node's "fields" map to the field node's "doc". Common system field names are
 * answered from an in-code map first. Any missing level yields null rather than an error.
 */
package com.raldefen.renrotix.internal.connection.docs;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class DocService {
	public static final DocService instance = new DocService();
	
	/**
	 * Null until the first lookup. After that it holds the merged map, or an empty map if loading
	 * failed, so a failed load is never retried.
	 */
	private Map<String, Object> docs = null;
	
	// Docs of common system fields, looked up before the per-object docs.
	private Map<String, String> systemFieldsDoc = Dtils.mapOf(
			"id", "Globally unique string that identifies a record. For information on IDs, see ID Field Type. Because this field exists in every object, it is not listed in the field table for each object. Id fields have Defaulted on create and Filter access.",
			"isdeleted", "Indicates whether the record has been moved to the Recycle Bin (true) or not (false). Because this field does not appear in all objects, it is listed in the field table for each object.",	
			"createdbyid", "ID of the User who created this record. CreatedById fields have Defaulted on create and Filter access.",
			"createddate", "Date and time when this record was created. CreatedDate fields have Defaulted on create and Filter access.",
			"lastmodifiedbyid", "ID of the User who last updated this record. LastModifiedById fields have Defaulted on create and Filter access.",
			"lastmodifieddate", "Date and time when a user last modified this record. LastModifiedDate fields have Defaulted on create and Filter access.",
			
			"systemmodstamp", "Date and time when a user or automated process (such as a trigger) last modified this record. SystemModstamp fields have Defaulted on create and Filter access.");
	
	private DocService() {
	}
	
	public String getObjectDoc(String obj) {
		Map<String, Object> objMap = getObjectNode(obj);
		if(objMap == null)
			return null;
		return (String)objMap.get("doc");
	}
	
	public String getFieldDoc(String obj, String field) {
		String fieldl = field.toLowerCase();
		
		// System field names win regardless of obj, so getFieldDoc(null, "CreatedDate") still
		// returns text. field itself must not be null.
		if(systemFieldsDoc.containsKey(fieldl)) {
			return systemFieldsDoc.get(fieldl);
		}
		Map<String, Object> objMap = getObjectNode(obj);
		if(objMap == null)
			return null;
		
		@SuppressWarnings("unchecked")
		Map<String, Object> fieldsDoc = (Map<String, Object>)objMap.get("fields");
		if(fieldsDoc == null)
			return null;
		
		@SuppressWarnings("unchecked")
		Map<String, Object> fieldNode = (Map<String, Object>)fieldsDoc.get(fieldl);
		if(fieldNode == null)
			return null;
		
		return (String)fieldNode.get("doc");
	}
	
	private Map<String, Object> getObjectNode(String obj) {
		if(Dtils.isBlank(obj))
			return null;
		Map<String, Object> localDocs = getDocs();
		if(localDocs == null)
			return null;

		@SuppressWarnings("unchecked")
		Map<String, Object> objectDocs = (Map<String, Object>)localDocs.get("objects");
		if(objectDocs == null)
			return null;
		
		// The lookup uses the lowercased name, so callers' casing does not matter, but an object
		// is found only if the JSON keys it in lowercase.
		Object object = objectDocs.get(obj.toLowerCase());
		if(object == null)
			return null;
		
		@SuppressWarnings("unchecked")
		Map<String, Object> objNode = (Map<String, Object>)object;
		return objNode;
	}

	private Map<String, Object> getDocs() {
		if(docs == null) {
			try{
				String json;
				// The resource is read through the current thread's context class loader.
				try(InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/raldefen/renrotix/internal/connection/docs/partner-objects-docs.json")) {
					json = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
				docs = JsonMapper.INSTANCE.toObject(json);
				try(InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/raldefen/renrotix/internal/connection/docs/tooling-objects-docs.json")) {
					json = IOUtils.toString(in, StandardCharsets.UTF_8);
				}
				Map<String, Object> toolingDocs = JsonMapper.INSTANCE.toObject(json);
				// Each top-level key of the tooling file replaces the partner file's entry for the
				// same key wholesale; nested maps are not merged.
				for(String key:toolingDocs.keySet()) {
					docs.put(key, toolingDocs.get(key));
				}
			} catch(Exception e) {
				// Any failure, such as a missing resource or a parse error, is logged and leaves
				// an empty map, so later lookups return null instead of throwing.
				Utils.logException(e);
				docs = new HashMap<String, Object>();
			}
		}
		
		return docs;
	}

	public void fillDocs(SobjectsList sobjects) {
		for(SobjectSummary obj : sobjects.getSobjects() ) {
			// Null entries in the list are skipped, and each object's lookup goes through
			// Dtils.runQuietly.
			if(obj == null) {
				continue;
			}
			Dtils.runQuietly(() -> obj.setDocumentation(getObjectDoc(obj.getName())));
		}
		
	}

	/**
	 * Unlike the list variant, this overload and the next call the lookup directly, without
	 * Dtils.runQuietly.
	 */
	public void fillDocs(SobjectDetails obj, SobjectField field) {
		field.setDocumentation(getFieldDoc(obj.getName(), field.getName()));
	}

	public void fillDocs(SobjectDetails obj) {
		obj.setDocumentation(getObjectDoc(obj.getName()));
		
	}

	
	
}
