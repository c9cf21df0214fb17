/*
 * Builds a side-by-side view of how one object's page layouts use fields, custom buttons, hidden
 * standard buttons, Visualforce pages and related lists. It lists Layout metadata and keeps the
 * layouts whose full name starts with the object name plus a hyphen. It creates one model per
 * category, all keyed by those layouts, and seeds the field and custom-button rows from SOQL
 * queries. It then retrieves the layouts and walks each layout file, adding an entry per layout
 * name for every reference it finds. Fields found only on layouts are appended to the queried
 * field list, and three models get init only after every file is read.
 */
package com.raldefen.renrotix.internal.comparepagelayouts;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelButtons;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelFields;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelPages;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModelRlists;
import com.raldefen.renrotix.internal.comparepagelayouts.model.ComparePageLayoutsModels;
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
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class ComparePageLayoutsUsageService2 {

	/**
	 * Shared instance; it keeps no fields, so each call builds its models from scratch.
	 */
	public static final ComparePageLayoutsUsageService2 instance = new ComparePageLayoutsUsageService2();

	public ComparePageLayoutsModels getPageLayoutsUsageInfo(Connection conn, String sobject, IProgressMonitor monitor) {
		ComparePageLayoutsModels info = new ComparePageLayoutsModels();

		// get list of page layouts
		List<MetadataResource> comps = conn.getMetadataHandler().listMetadata(Dtils.listOf(MetadataType.Layout));

		// Lowercased so the prefix test in isPageLayoutApplicable ignores case; "Account" gives
		// "account-", which matches "Account-Sales Layout" but not "AccountContactRelation-X"
		// because of the hyphen.
		String prefixLayout = sobject.toLowerCase() + "-";
		List<MetadataResource> layouts = comps.stream().filter(p -> isPageLayoutApplicable(prefixLayout, p))
				.sorted(TypeUtils.compare(e -> e.getUILabel())).collect(Collectors.toList());

		// With no matching layouts all five models stay null, which the widget detects through
		// fieldsModel.
		if (layouts.isEmpty()) {
			return info;
		}

		// The two button models differ only by the flag; the false one is filled from
		// getCustomButtons and the true one from getExcludeButtons below.
		info.customButtonsModel = new ComparePageLayoutsModelButtons(layouts, false);
		info.standardButtonsModel = new ComparePageLayoutsModelButtons(layouts, true);
		info.fieldsModel = new ComparePageLayoutsModelFields(layouts);
		info.pagesModel = new ComparePageLayoutsModelPages(layouts);
		info.rlistsModel = new ComparePageLayoutsModelRlists(layouts);

		// get list of fields
		List<SobjectField> fields = getFieldsList(conn, sobject, monitor);
		// This same list is passed to processField during the walk, which appends fields seen on
		// layouts but absent from the query.
		info.fieldsModel.setItems(fields);

		// get list of custom buttons
		List<CustomButton> customButtons = getCustomButtonsList(conn, sobject, monitor);
		info.customButtonsModel.setItems(customButtons);

		RetrieveResult result = conn.getMetadataHandler().retrieve(layouts, monitor);
		// Only files with the "layout" extension under the retrieve directory are parsed.
		for (File file : Dtils.listFiles(result.getRetrieveDir(), "layout")) {
			Layout layout = MetadataUtils.readFile(file, Layout.class);
			// file base name is "<Object>-<Layout Name>"
			String layoutName = StringUtils.substringAfter(FilenameUtils.getBaseName(file.getName()), "-");

			for (String button : layout.getCustomButtons()) {
				info.customButtonsModel.addItem(layoutName, button);
			}

			// Excluded buttons are standard buttons removed from this layout, so this model
			// records what each layout hides rather than shows.
			for (String button : layout.getExcludeButtons()) {
				info.standardButtonsModel.addItem(layoutName, button);
			}

			for (LayoutSection section : layout.getLayoutSections()) {
				for (LayoutColumn col : section.getLayoutColumns()) {
					for (LayoutItem item : col.getLayoutItems()) {
						// Avoid Blank, Custom Links and Separators
						if (Dtils.isNotBlank(item.getField())) {
							// The item's behavior is stored with the field so the model can show,
							// per layout, how the field is placed.
							processField(fields, info.fieldsModel, layoutName, item.getField(), item.getBehavior());
						}

						// Visualforce Pages
						if (Dtils.isNotBlank(item.getPage())) {
							info.pagesModel.addItem(layoutName, item.getPage());
						}
					}
				}
			}

			// relatedContent and miniLayout are null-checked because a layout may omit them, while
			// the other lists are iterated directly.
			if (layout.getRelatedContent() != null) {
				for (RelatedContentItem item : layout.getRelatedContent().getRelatedContentItems()) {
					if (Dtils.isNotBlank(item.getLayoutItem().getField())) {
						processField(fields, info.fieldsModel, layoutName, item.getLayoutItem().getField(),
								item.getLayoutItem().getBehavior());
					}

					if (Dtils.isNotBlank(item.getLayoutItem().getPage())) {
						info.pagesModel.addItem(layoutName, item.getLayoutItem().getPage());
					}
				}
			}

			if (layout.getMiniLayout() != null) {
				for (String field : layout.getMiniLayout().getFields()) {
					// Mini-layout entries supply only field names, so they are recorded as
					// Readonly.
					processField(fields, info.fieldsModel, layoutName, field, UiBehavior.Readonly);
				}

				for (RelatedListItem item : layout.getMiniLayout().getRelatedLists()) {
					info.rlistsModel.addItem(layoutName, item.getRelatedList());
				}
			}

			for (RelatedListItem item : layout.getRelatedLists()) {
				info.rlistsModel.addItem(layoutName, item.getRelatedList());
			}
		}

		// These init calls run after every layout file has added its items; the fields and
		// custom-button models received setItems before the walk instead.
		info.pagesModel.init();
		info.rlistsModel.init();
		info.standardButtonsModel.init();

		return info;
	}

	/**
	 * Records the field for the layout, then builds a stub using the API name as both name and
	 * label. The stub is added to fields unless contains, through SobjectField.equals, finds a
	 * match, so a layout-only field appears once however many layouts use it.
	 */
	private void processField(List<SobjectField> fields, ComparePageLayoutsModelFields model, String layoutName,
			String field, UiBehavior behavior) {
		model.addItem(layoutName, field, behavior);

		SobjectField fld = new SobjectField();
		fld.setName(field);
		fld.setLabel(field);

		if (!fields.contains(fld)) {
			fields.add(fld);
		}
	}

	private List<CustomButton> getCustomButtonsList(Connection conn, String sobject, IProgressMonitor monitor) {
		// Reads WebLink rows for the object, and the object name is escaped before it is placed
		// inside the quoted literal. The result is sorted by CustomButton's natural ordering.
		SoqlQueryState state = conn
				.executeSoqlAllRows("select MasterLabel, Name, NamespacePrefix from weblink where PageOrSobjectType = '"
						+ escapeSoql(sobject) + "'", monitor);

		return state.getRecords().stream().map(r -> {
			CustomButton cb = new CustomButton();
			cb.setLabel(r.getString("MasterLabel"));
			cb.setName(r.getString("Name"));
			cb.setNamespace(r.getString("NamespacePrefix"));
			return cb;
		}).sorted().collect(Collectors.toList());
	}

	private List<SobjectField> getFieldsList(Connection conn, String sobject, IProgressMonitor monitor) {
		// Matches EntityDefinition.QualifiedApiName against the object API name. Results are sorted
		// by UI label, the same as the layouts.
		SoqlQueryState state = conn.executeSoqlAllRows(
				"select MasterLabel, QualifiedApiName, NamespacePrefix from FieldDefinition where EntityDefinition.QualifiedApiName = '"
						+ escapeSoql(sobject) + "'",
				monitor);

		return state.getRecords().stream().map(r -> {
			SobjectField cb = new SobjectField();
			cb.setLabel(r.getString("MasterLabel"));
			cb.setName(r.getString("QualifiedApiName"));
			cb.setNamespace(r.getString("NamespacePrefix"));
			return cb;
		}).sorted(TypeUtils.compare(s -> s.getUILabel())).collect(Collectors.toList());
	}

	// escapes a value for use inside a quoted SOQL string literal
	private static String escapeSoql(String value) {
		// Backslashes are doubled before quotes are prefixed; reversing the order would double the
		// backslash added for each quote. "O'Brien" becomes "O\'Brien". A null value is returned
		// as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private boolean isPageLayoutApplicable(String prefix, MetadataResource comp) {
		// Exclude the ones that are not for the object
		if (comp.getType().equals(MetadataType.Layout) && comp.getFullName().toLowerCase().startsWith(prefix)) {
			return true;
		}

		return false;
	}

}
