/*
 * Supplies the column layout for schema tables and turns an object or a field into a map from
 * column to display value. The column lists are read once from classpath CSV files and cached as
 * unmodifiable lists. Property descriptors are taken from the first object or field seen and then
 * reused. Each value is read reflectively by column name, with a few columns answered directly;
 * UILabelProvider values then become labels and ZonedDateTime values become display strings.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.SobjectStats;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SchemaMetadataService {
	/**
	 * Created when the class loads; the constructor is private, so callers go through this field.
	 */
	public static SchemaMetadataService instance = new SchemaMetadataService();

	private List<Field> objectColumns;
	private List<Field> fieldColumns;

	private Map<String, PropertyDescriptor> objectPdMap;
	private Map<String, PropertyDescriptor> fieldPdMap;

	private SchemaMetadataService() {
	}

	public List<Field> getObjectColumns() {
		// Loaded on the first call and cached; later calls return the same unmodifiable list.
		if (this.objectColumns == null) {
			this.objectColumns = Collections.unmodifiableList(initObjectColumns());
		}
		return objectColumns;
	}

	public List<Field> getFieldColumns() {
		if (this.fieldColumns == null) {
			this.fieldColumns = Collections.unmodifiableList(initFieldColumns());
		}
		return fieldColumns;
	}

	private List<Field> initFieldColumns() {
		return CsvUtils.readStream(getInputStream("field-columns.csv")).getRecords().stream().map(this::createSchemaMetadataItem)
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	private List<Field> initObjectColumns() {
		return CsvUtils.readStream(getInputStream("object-columns.csv")).getRecords().stream().map(this::createSchemaMetadataItem)
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Each CSV record becomes one Field in file order. Its label, name and width come from the
	 * label, name and length columns, and every column is typed as string.
	 */
	private Field createSchemaMetadataItem(com.raldefen.common.core.model.Record item) {
		Field obj = new Field();
		obj.setLabel(item.getString("label"));
		obj.setName(item.getString("name"));
		obj.setWidth(item.getInt("length"));
		obj.setType(FieldType.string);
		return obj;
	}

	private InputStream getInputStream(String fileName) {
		// Looks the file up through the current thread's context class loader; getResourceAsStream
		// returns null when the resource is absent.
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
	}

	public Map<Field, Object> getFieldProps(SobjectField fld) {
		fld.getTypeExtended();

		// Built from the first field passed and reused for all later calls, so it assumes every
		// later field has the same properties.
		if (fieldPdMap == null) {
			fieldPdMap = Utils.getPdMap(fld);
		}

		Map<Field, Object> values = new HashMap<>();
		getFieldColumns().forEach(col -> {
			Object value = Utils.getObjectValue(fld, fieldPdMap, col.getName());
			// Applied after the reflective read, so these columns override it; the UILabelProvider
			// and ZonedDateTime steps below still run on the replaced value.
			if (col.getName().equalsIgnoreCase("id")) {
				value = fld.getId();
			}
			if (col.getName().equalsIgnoreCase("picklistValues")) {
				value = fld.getPicklistValueCount();
			}
			if (value instanceof UILabelProvider) {
				value = ((UILabelProvider) value).getUILabel();
			}
			if (value instanceof ZonedDateTime) {
				value = Utils.formatDateTimeForDisplay((ZonedDateTime) value);
			}
			// Keys are the Field columns in a HashMap, so the map keeps no column order; use
			// getFieldColumns for order.
			values.put(col, value);
		});

		return values;
	}

	public Map<Field, Object> getObjectProps(SobjectSummary summary, SobjectDetails sobj) {
		if (objectPdMap == null) {
			objectPdMap = Utils.getPdMap(sobj);
		}

		Map<Field, Object> values = new HashMap<>();
		SobjectStats stats = sobj.getStats();
		getObjectColumns().forEach(fld -> {
			Object value = null;
			// These names are matched case-sensitively, unlike in getFieldProps. Stats columns
			// read sobj.getStats(), so stats must be non-null whenever the CSV lists one of them.
			if (fld.getName().equals("parentFields")) {
				value = stats.getParentRels();
			} else if (fld.getName().equals("childFields")) {
				value = stats.getChildRels();
			} else if (fld.getName().equals("totalFields")) {
				value = stats.getTotalFields();
			} else if (fld.getName().equals("standardFields")) {
				value = stats.getStandardFields();
			} else if (fld.getName().equals("customFields")) {
				value = stats.getCustomFields();
			} else if (fld.getName().equals("recordTypes")) {
				value = stats.getRecordTypes();
			} else if (fld.getName().equals("recordCount")) {
				// -1 is shown as no record count
				value = (summary.getRecordCount() == -1) ? null : summary.getRecordCount();
			} else {
				value = Utils.getObjectValue(sobj, objectPdMap, fld.getName());
			}
			if (value instanceof UILabelProvider) {
				value = ((UILabelProvider) value).getUILabel();
			}
			if (value instanceof ZonedDateTime) {
				value = Utils.formatDateTimeForDisplay((ZonedDateTime) value);
			}
			values.put(fld, value);
		});

		return values;
	}
}
