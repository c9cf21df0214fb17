/*
 * Builds a PageLayoutDetailsModel that lists, for the requested objects, the custom buttons,
 * hidden standard buttons, fields, Visualforce pages and related lists placed on each of their
 * page layouts. getPageLayoutDetails lists Layout metadata and keeps the names that start with one
 * of the object prefixes. It then runs three SOQL lookups in parallel (WebLink, ApexPage, Layout),
 * each returning a case-insensitive map keyed by "object#name" or by page name. It retrieves the
 * layout files, walks each file's sections, related content, mini layout, multiline fields and
 * related lists, and turns every entry into a Record through createRecord, which stamps the
 * object, the decoded layout name and the layout's Id and namespace.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.Layout;
import com.sforce.soap.metadata.LayoutColumn;
import com.sforce.soap.metadata.LayoutItem;
import com.sforce.soap.metadata.LayoutSection;
import com.sforce.soap.metadata.RelatedContentItem;
import com.sforce.soap.metadata.RelatedListItem;
import com.sforce.soap.metadata.UiBehavior;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class PageLayoutDetailsService {

	/**
	 * Shared instance; the class keeps no fields of its own, so calls share nothing but the
	 * connection passed in.
	 */
	public static final PageLayoutDetailsService instance = new PageLayoutDetailsService();

	public PageLayoutDetailsModel getPageLayoutDetails(Connection conn, List<String> sobjNames, IProgressMonitor monitor) {
		PageLayoutDetailsModel model = new PageLayoutDetailsModel(conn);

		List<MetadataResource> comps = conn.getMetadataHandler()
				.listMetadata(Dtils.listOf(MetadataType.Layout));
		// Lowercased prefixes end in a hyphen, so "Account" gives "account-", which matches
		// "Account-Sales Layout" but not "AccountContactRole-Sales Layout".
		List<String> layoutPrefixes = Dtils.mapValues(sobjNames, o -> o.toLowerCase() + "-");
		List<MetadataResource> pageLayouts = comps.stream().filter(p -> isPageLayoutApplicable(layoutPrefixes, p))
				.sorted(TypeUtils.compare(e -> e.getUILabel())).collect(Collectors.toList());
		// With no matching layouts the queries and the retrieve are skipped and an empty model is
		// returned.
		if(pageLayouts.isEmpty()) return model;

		// The indexes read below assume the results come back in the order the three suppliers are
		// passed: buttons, pages, layouts.
		List<Map<String,Record>> results = ParallelExecutor.call("Fetch Details...",
				() -> getCustomButtonsMap(conn, sobjNames, monitor), 
				() -> getVfPagesMap(conn, monitor),
				() -> getPageLayoutsMap(conn, sobjNames, monitor));
		
		Map<String,Record> customButtonsMap = results.get(0);
		Map<String,Record> vfpagesMap = results.get(1);
		Map<String,Record> pageLayoutsMap = results.get(2);

		// The retrieved files land in a directory that the finally block removes, even when
		// reading a layout throws.
		RetrieveResult result = conn.getMetadataHandler().retrieve(pageLayouts, monitor);
		try {

		for (File file : Dtils.listFiles(result.getRetrieveDir(), "layout")) {
			Layout layout = MetadataUtils.readFile(file, Layout.class);
			// layout files are named "<object>-<layout name>"
			String sobjName = StringUtils.substringBefore(FilenameUtils.getBaseName(file.getName()), "-");
			// The object's details are used by addField to fill in field label, type and flags.
			SobjectDetails sobj = conn.getSobject(sobjName, false, monitor);
			// Everything after the first hyphen is the layout name, so a name that itself holds a
			// hyphen stays whole: "Account-Sales-West" gives "Account" and "Sales-West";
			// createRecord decodes it before display.
			String layoutName = StringUtils.substringAfter(FilenameUtils.getBaseName(file.getName()), "-");

			for (String button : layout.getCustomButtons()) {
				addCustomButton(model, sobjName, layoutName, pageLayoutsMap, customButtonsMap, button);
			}

			// Excluded buttons are the standard buttons hidden on this layout, and they feed the
			// standard buttons list.
			for (String button : layout.getExcludeButtons()) {
				addStandardButton(pageLayoutsMap, model, sobjName, layoutName, button);
			}

			for (LayoutSection section : layout.getLayoutSections()) {
				for (LayoutColumn col : section.getLayoutColumns()) {
					for (LayoutItem item : col.getLayoutItems()) {
						// A layout item may name a field, a page or neither, so both checks run
						// independently and a blank item adds nothing.
						if(Dtils.isNotBlank(item.getField())) {
							addField(pageLayoutsMap, model, conn, sobj, layoutName, section.getLabel(), item.getField(),
									item.getBehavior());
						}
						if(Dtils.isNotBlank(item.getPage())) {
							addVfPage(pageLayoutsMap, model, conn, sobj, layoutName, vfpagesMap, item.getPage());
						}
					}
				}
			}

			// Related content is optional in the file, and its fields and pages are grouped under
			// the fixed section "Related Content".
			if (layout.getRelatedContent() != null) {
				for (RelatedContentItem item : layout.getRelatedContent().getRelatedContentItems()) {
					if(Dtils.isNotBlank(item.getLayoutItem().getField())) {
						addField(pageLayoutsMap, model, conn, sobj, layoutName, "Related Content",
								item.getLayoutItem().getField(), item.getLayoutItem().getBehavior());
					}
					if(Dtils.isNotBlank(item.getLayoutItem().getPage())) {
						addVfPage(pageLayoutsMap, model, conn, sobj, layoutName, vfpagesMap,
								item.getLayoutItem().getPage());
					}
				}
			}

			if (layout.getMiniLayout() != null) {
				for (String field : layout.getMiniLayout().getFields()) {
					// Mini layout fields carry no behavior of their own and are always recorded as
					// read-only.
					addField(pageLayoutsMap, model, conn, sobj, layoutName, "Mini Layout", field,
							UiBehavior.Readonly);
				}
				for (RelatedListItem item : layout.getMiniLayout().getRelatedLists()) {
					addRelatedList(pageLayoutsMap, model, sobjName, layoutName, item);
				}
			}

			if (layout.getMultilineLayoutFields() != null) {
				for (String field : layout.getMultilineLayoutFields()) {
					// A null behavior makes addField record the mode "Read".
					addField(pageLayoutsMap, model, conn, sobj, layoutName, "Multiline Layout", field, null);
				}
			}

			for (RelatedListItem item : layout.getRelatedLists()) {
				addRelatedList(pageLayoutsMap, model, sobjName, layoutName, item);
			}

		}
		} finally {
			Dtils.deleteDirQuietly(result.getRetrieveDir());
		}

		return model;
	}

	/**
	 * Each related list becomes one record whose field and button arrays are joined into single
	 * display strings; sortOrder keeps the enum name, or null when unset.
	 */
	private void addRelatedList(Map<String,Record> pageLayoutsMap, PageLayoutDetailsModel model, String sobjName, String layoutName,
			RelatedListItem item) {
		Record rec = createRecord(sobjName, layoutName, pageLayoutsMap);
		rec.set("name", item.getRelatedList())
		.set("fields", toDisplayString(Arrays.asList(item.getFields())))
		.set("customButtons", toDisplayString(Arrays.asList(item.getCustomButtons())))
		.set("standardButtons", toDisplayString(Arrays.asList(item.getExcludeButtons())))
		.set("sortField", item.getSortField())
		.set("sortOrder", item.getSortOrder() == null ? null : item.getSortOrder().name());
		model.addRelatedList(rec);
	}

	/**
	 * An empty list yields null rather than an empty string, so the cell stays unset.
	 */
	private String toDisplayString(List<String> asList) {
		if(asList.isEmpty()) return null;
		return Dtils.toSpacedCsv(asList);
	}

	private void addStandardButton(Map<String, Record> pageLayoutsMap, PageLayoutDetailsModel model, String sobjName, String layoutName, String button) {
		Record rec = createRecord(sobjName, layoutName, pageLayoutsMap);
		rec.setName(button);
		model.addStandardButton(rec);
	}

	private void addCustomButton(PageLayoutDetailsModel model, String sobjName, String layoutName,
			Map<String, Record> pageLayoutsMap, Map<String, Record> customButtonsMap, String button) {
		Record rec = createRecord(sobjName, layoutName, pageLayoutsMap);
		// The key "object#button" matches how getCustomButtonsMap builds its keys, and that map
		// ignores case; a button with no WebLink row keeps only the layout columns and a null
		// DisplayType.
		Record btn = customButtonsMap.get(sobjName+"#"+button);
		if (btn != null) {
			rec.getValuesMap().putAll(btn.getValuesMap());
		}
		String displayType = rec.getString("DisplayType");

		String newDisplayType = displayType;
		// The one-letter WebLink codes become readable labels, e.g. "M" turns into "List Button";
		// any other value is kept as it is.
		if ("B".equals(displayType)) {
			newDisplayType = "Detail Page Button";
		} else if ("L".equals(displayType)) {
			newDisplayType = "Detail Page Link";
		} else if ("M".equals(displayType)) {
			newDisplayType = "List Button";
		}
		rec.set("DisplayType", newDisplayType);

		model.addCustomButton(rec);
	}

	/**
	 * Every row type starts here, so all grids share the object, pageLayoutName, pageLayoutId and
	 * pageLayoutNamespace columns.
	 */
	private Record createRecord(String sobjName, String layoutName, Map<String, Record> pageLayoutsMap) {
		Record rec = new Record();
		rec.set("object", sobjName);
		rec.set("pageLayoutName", Dtils.urlDecode(layoutName));
		// The map is keyed by Layout.Name, so the lookup tries the name as it appears in the file
		// name and then its URL-decoded form.
		Record pageLayout = pageLayoutsMap.get(sobjName+"#"+layoutName);
		if(pageLayout == null) {
			pageLayout = pageLayoutsMap.get(sobjName+"#"+Dtils.urlDecode(layoutName));
		}
		// When neither key matches, pageLayoutId and the namespace stay unset, and menu actions
		// that open the layout get no id.
		if (pageLayout != null) {
			rec.set("pageLayoutId", pageLayout.getId());
			rec.set("pageLayoutNamespace", pageLayout.getString("NamespacePrefix"));
		}

		return rec;
	}

	/**
	 * Layout rows are filtered by TableEnumOrId rather than by object name, so each requested name
	 * is swapped for its summary's enum-or-Id, falling back to the name itself when there is no
	 * summary. tableEnumOrIdsMap maps that value back to the requested name, so the result keys
	 * read "object#layout name" as createRecord expects.
	 */
	private Map<String,Record> getPageLayoutsMap(Connection conn, List<String> sobjNames, IProgressMonitor monitor){
		Map<String,String> tableEnumOrIdsMap = Dtils.newMapIgnoreCase();
		List<String> tableEnumOrIds = Dtils.mapValues(sobjNames, sobj -> {
			SobjectSummary sum = conn.getSobjectSummary(sobj);
			String enumOrId = sum == null ? sobj : sum.getEnumOrId();
			tableEnumOrIdsMap.put(enumOrId, sobj);
			return enumOrId;
		});
		SoqlQueryState state = conn.
				executeSoqlAllRows("select Id, TableEnumOrId, LayoutType, NamespacePrefix, Name from Layout where TableEnumOrId in "+Dtils.joinAsInClause(tableEnumOrIds), monitor);

		Map<String,Record> map = Dtils.newMapIgnoreCase();
		// A TableEnumOrId with no entry in the reverse map gives a key starting with "null#",
		// which no lookup will hit.
		state.getRecords().forEach(rec -> map.put(tableEnumOrIdsMap.get(rec.getString("TableEnumOrId"))+"#"+rec.getName(), rec.toRecord()));
		return map;
	}
	
	private void addVfPage(Map<String, Record> pageLayoutsMap, PageLayoutDetailsModel model, Connection conn,
			SobjectDetails sobj, String layoutName, Map<String,Record> vfpagesMap, String page) {
		Record rec = createRecord(sobj.getName(), layoutName, pageLayoutsMap);
		rec.set("name", page);
		Record vfPage = vfpagesMap.get(page);
		if(vfPage != null) {
			rec.set("label", vfPage.getString("MasterLabel"));
			rec.set("description", vfPage.getString("Description"));
			rec.set("namespace", vfPage.getString("NamespacePrefix"));
		}
		model.addVfPage(rec);
	}

	/**
	 * Buttons and links are keyed "PageOrSobjectType#Name" in a case-insensitive map, so object
	 * casing in the layout file need not match the query result.
	 */
	private Map<String, Record> getCustomButtonsMap(Connection conn, List<String> sobjNames, IProgressMonitor monitor) {
		SoqlQueryState state = conn.executeSoqlAllRows("select OpenType, LinkType, Id, ScontrolId, Description, DisplayType, Height, MasterLabel, EncodingKey, Name, NamespacePrefix, PageOrSobjectType, IsProtected, RequireRowSelection, IsResizable, ShowsLocation, HasMenubar, HasScrollbars, ShowsStatus, HasToolbar, Url, Width, Position from WebLink where PageOrSobjectType in "
				+ Dtils.joinAsInClause(sobjNames), monitor);
		Map<String, Record> map = Dtils.newMapIgnoreCase();
		state.getRecords().forEach(rec -> map.put(rec.getString("PageOrSobjectType")+"#"+rec.getName(), rec.toRecord()));
		return map;
	}
	
	private Map<String, Record> getVfPagesMap(Connection conn, IProgressMonitor monitor) {
		// All Visualforce pages in the org are loaded, not just those on the requested layouts,
		// and keyed by page name, which is how layout items refer to them.
		SoqlQueryState state = conn.executeSoqlAllRows("select Description, MasterLabel, Name, NamespacePrefix from ApexPage", monitor);
		Map<String, Record> vfPagesMap = Dtils.newMapIgnoreCase();
		state.getRecords().forEach(rec -> vfPagesMap.put(rec.getName(), rec.toRecord()));
		return vfPagesMap;
	}

	/**
	 * Behavior maps to a mode: Readonly gives "Read", Edit gives "Edit", Required gives "Edit
	 * Required", and null gives "Read"; any other non-null behavior leaves mode null. Field
	 * metadata is copied only when the object describes the field, otherwise the row has just
	 * mode, section and name.
	 */
	private void addField(Map<String, Record> pageLayoutsMap, PageLayoutDetailsModel model, Connection conn,
			SobjectDetails sobj, String layoutName, String section, String fieldName, UiBehavior type) {
		Record rec = createRecord(sobj.getName(), layoutName, pageLayoutsMap);
		String fieldMode = null;
		if (type != null) {
			if (type == UiBehavior.Readonly) {
				fieldMode = "Read";
			} else if (type == UiBehavior.Edit) {
				fieldMode = "Edit";
			} else if (type == UiBehavior.Required) {
				fieldMode = "Edit Required";
			}
		} else {
			fieldMode = "Read";
		}
		rec.set("mode", fieldMode);
		rec.set("section", section);
		rec.set("name", fieldName);
		SobjectField field = sobj.getField(fieldName);
		if (field != null) {
			rec.set("id", field.getId());
			rec.set("label", field.getLabel());
			rec.set("type", field.getTypeDerived());
			rec.set("typeExtended", field.getTypeExtended());
			rec.set("namespace", field.getNamespace());
			rec.set("required", field.isRequired());
			rec.set("custom", field.isCustom());
		}
		model.addField(rec);
	}

	private boolean isPageLayoutApplicable(List<String> prefixes, MetadataResource comp) {
		// Both the full name and the prefixes are lowercase here, so the match ignores the case of
		// the object name.
		if(comp.getType().equals(MetadataType.Layout) && prefixes.stream().anyMatch(prefix -> comp.getFullName().toLowerCase().startsWith(prefix))) return true;

		return false;
	}
}
