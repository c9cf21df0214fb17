/*
 * Builds a ComparePageLayoutsModel for one sObject by listing Layout metadata, keeping the layouts
 * whose full name starts with the object name plus "-" (ignoring case), sorting them by UI label
 * and retrieving their files. Each retrieved layout file is parsed, and its excluded buttons,
 * fields, pages and related lists are recorded in the model under the layout name. The field list
 * starts from a FieldDefinition query and is extended with any field found on a layout. Related
 * lists, pages and standard buttons are gathered across all layouts, then deduplicated and sorted
 * before being set on the model. When no layout matches, an empty model is returned.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModel;
import com.raldefen.renrotix.internal.comparepagelayouts.model.CustomButton;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.sforce.soap.metadata.Layout;
import com.sforce.soap.metadata.LayoutColumn;
import com.sforce.soap.metadata.LayoutItem;
import com.sforce.soap.metadata.LayoutSection;
import com.sforce.soap.metadata.RelatedContentItem;
import com.sforce.soap.metadata.RelatedListItem;
import com.sforce.soap.metadata.UiBehavior;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

@Deprecated
public class ComparePageLayoutsUsageService {
	/**
	 * Shared instance; the class has no fields, so calls through it share no state.
	 */
	public static final ComparePageLayoutsUsageService instance = new ComparePageLayoutsUsageService();

	public ComparePageLayoutsModel getPageLayoutsUsageInfo(Connection conn, String sobject, IProgressMonitor monitor) {
		var model = new ComparePageLayoutsModel();

		List<MetadataResource> comps = conn.getMetadataHandler()
				.listMetadata(Dtils.listOf(MetadataType.Layout));

		// For example, "Account" gives "account-"; full names are lowercased too, so
		// "Account-Account Layout" matches.
		String prefixLayout = sobject.toLowerCase() + "-";
		List<MetadataResource> pageLayouts = comps.stream().filter(p -> isPageLayoutApplicable(prefixLayout, p))
				.sorted(TypeUtils.compare(e -> e.getUILabel())).collect(Collectors.toList());
		// Returns before any SOQL query or retrieve is run.
		if (pageLayouts.isEmpty())
			return model;

		getCustomButtonsList(conn, sobject, monitor);
		var fields = getFieldsList(conn, sobject, monitor);
		model.setPageLayouts(pageLayouts);

		var standardButtons = new ArrayList<String>();
		var pages = new ArrayList<String>();
		var relatedLists = new ArrayList<String>();

		RetrieveResult result = conn.getMetadataHandler().retrieve(pageLayouts, monitor);
		// Walks the retrieved files with the "layout" extension.
		for (File file : Dtils.listFiles(result.getRetrieveDir(), "layout")) {
			Layout layout = MetadataUtils.readFile(file, Layout.class);
			// The base name drops the extension, and everything after the first hyphen is kept:
			// "Account-Sales-Layout.layout" gives "Sales-Layout".
			String layoutName = StringUtils.substringAfter(FilenameUtils.getBaseName(file.getName()), "-");

			for (String customButton : layout.getCustomButtons()) {

			}
			// Excluded buttons are recorded per layout and also gathered for the button row list.
			for (String button : layout.getExcludeButtons()) {
				model.addStandardButton(layoutName, button);
				standardButtons.add(button);
			}

			for (LayoutSection section : layout.getLayoutSections()) {
				for (LayoutColumn col : section.getLayoutColumns()) {
					for (LayoutItem item : col.getLayoutItems()) {
						// An item may carry a field, a page or both, so each one is checked on its
						// own.
						if (Dtils.isNotBlank(item.getField())) {
							processField(fields, model, layoutName, item.getField(), item.getBehavior());
						}
						if (Dtils.isNotBlank(item.getPage())) {
							model.addPage(layoutName, item.getPage());
							pages.add(item.getPage());
						}
					}
				}
			}
			// Related content is optional in the layout.
			if (layout.getRelatedContent() != null)
				for (RelatedContentItem item : layout.getRelatedContent().getRelatedContentItems()) {
					if (Dtils.isNotBlank(item.getLayoutItem().getField()))
						processField(fields, model, layoutName, item.getLayoutItem().getField(),
								item.getLayoutItem().getBehavior());

					if (Dtils.isNotBlank(item.getLayoutItem().getPage())) {
						model.addPage(layoutName, item.getLayoutItem().getPage());
						pages.add(item.getLayoutItem().getPage());
					}
				}
			if (layout.getMiniLayout() != null) {
				for (String field : layout.getMiniLayout().getFields()) {
					// Mini-layout fields have no behaviour of their own, so they are recorded as
					// Readonly.
					processField(fields, model, layoutName, field, UiBehavior.Readonly);
				}
				for (RelatedListItem item : layout.getMiniLayout().getRelatedLists()) {
					relatedLists.add(item.getRelatedList());
					model.addRelatedList(layoutName, item.getRelatedList());
				}

			}
			// Related lists from the main layout are added even when the mini layout already
			// listed them; the distinct step below removes repeats from the row list.
			for (RelatedListItem item : layout.getRelatedLists()) {
				relatedLists.add(item.getRelatedList());
				model.addRelatedList(layoutName, item.getRelatedList());
			}
		}
		model.setFields(fields);
		// Natural string order, one entry per name.
		model.setRelatedLists(relatedLists.stream().distinct().sorted().collect(Collectors.toList()));
		model.setPages(pages.stream().distinct().sorted().collect(Collectors.toList()));
		model.setStandardButtons(standardButtons.stream().distinct().sorted()
				.map(b -> new CustomButton().setLabel(b).setName(b)).collect(Collectors.toList()));
		return model;
	}

	/**
	 * Records usage in the model, then appends a field named and labelled after the raw name when
	 * contains finds no equal entry, so layout fields missing from the query still get a row.
	 */
	private void processField(List<SobjectField> fields, ComparePageLayoutsModel model, String layoutName, String field,
			UiBehavior behavior) {
		model.addField(layoutName, field, behavior);
		SobjectField fld = new SobjectField();
		fld.setName(field);
		fld.setLabel(field);
		if (!fields.contains(fld)) {
			fields.add(fld);
		}
	}

	/**
	 * Reads weblink rows for the object and maps each one to a CustomButton sorted in its natural
	 * order.
	 */
	private List<CustomButton> getCustomButtonsList(Connection conn, String sobject, IProgressMonitor monitor) {
		SoqlQueryState state = conn.executeSoqlAllRows(
				"select MasterLabel, Name, NamespacePrefix from weblink " + "where PageOrSobjectType = '"
						+ escapeSoql(sobject) + "'",
				monitor);
		return state.getRecords().stream().map(r -> {
			var cb = new CustomButton();
			cb.setLabel(r.getString("MasterLabel"));
			cb.setName(r.getString("Name"));
			cb.setNamespace(r.getString("NamespacePrefix"));
			return cb;
		}).sorted().collect(Collectors.toList());
	}

	/**
	 * Field rows come back sorted by UI label, and processField later appends to the end of this
	 * list.
	 */
	private List<SobjectField> getFieldsList(Connection conn, String sobject, IProgressMonitor monitor) {
		SoqlQueryState state = conn.executeSoqlAllRows(
				"select MasterLabel, QualifiedApiName, NamespacePrefix from FieldDefinition "
						+ "where EntityDefinition.QualifiedApiName = '" + escapeSoql(sobject) + "'",
				monitor);
		return state.getRecords().stream().map(r -> {
			var cb = new SobjectField();
			cb.setLabel(r.getString("MasterLabel"));
			cb.setName(r.getString("QualifiedApiName"));
			cb.setNamespace(r.getString("NamespacePrefix"));
			return cb;
		}).sorted(TypeUtils.compare(s -> s.getUILabel())).collect(Collectors.toList());
	}

	// Escapes a value for use inside a single-quoted SOQL string literal
	private static String escapeSoql(String value) {
		// A null value stays null, and string concatenation would then insert the text "null".
		if (value == null)
			return null;
		// Backslashes are doubled first so that the ones added for quotes are not doubled again;
		// for example, O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private boolean isPageLayoutApplicable(String prefix, MetadataResource comp) {
		// Both the Layout type and the lowercase prefix must match.
		if (comp.getType().equals(MetadataType.Layout) && comp.getFullName().toLowerCase().startsWith(prefix)) {
			return true;
		}
		return false;
	}

}
