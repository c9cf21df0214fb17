/*
 * Builds the copy section of an explorer tree's context menu. It always adds a plain Copy entry.
 * On a paid license it also adds a "Copy Other" submenu whose entries depend on the anchor's type:
 * object and field name/label styles, metadata paths, or connection details. A caller-supplied
 * hook can then add more entries, and a fixed set of delimited-text copies of the selection labels
 * follows.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerField;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerObject;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TreeViewer;

public class CopyOtherProvider  {

	private static ActionsManager actions = ActionsManager.instance;

	public void addMenuItems(RfeMenuManager mgr, TreeViewer viewer, Object anchor, List selections) {
		addMenuItems(mgr, viewer, anchor, selections, null);
	}

	public void addMenuItems(RfeMenuManager mgr, TreeViewer viewer, Object anchor, List selections, Consumer<RfeMenuManager> copyOtherMgr) {
		// The menu is built even when selections is empty, as long as an anchor is given. In that
		// case single is false and the label list is empty.
		if(anchor == null && selections.isEmpty()) {
			return;
		}

		boolean single = selections.size() == 1;
		anchor = anchor == null ? selections.get(0) : anchor;
		// A final copy is needed because anchor is reassigned above, so the connection lambdas
		// cannot capture it.
		final Object anchorFinal = anchor;
		
		mgr.separator();

		mgr.add("Copy", () -> actions.copy(viewer));

		// Unpaid licenses get only the plain Copy entry and no submenu.
		if(! LicenseLimits.instance.isPaid()) {
			return;
		}

		RfeMenuManager copyAs = mgr.addMenu("Copy Other");
		// Labels are gathered once when the menu is built, so the delimited copies reflect the
		// selection at that moment.
		List<String> values = getValues(selections);
		
		if(anchor instanceof ExplorerObject || anchor instanceof ExplorerField) {
			copyAs.add("Copy as Api", () -> copyApiLabel(selections, ExplorerView.LabelStyleType.api));
			copyAs.add("Copy as Label",() -> copyApiLabel(selections, ExplorerView.LabelStyleType.label));
			copyAs.add("Copy as Api (Label)", () -> copyApiLabel(selections, ExplorerView.LabelStyleType.api_label));
			copyAs.add("Copy as Label (Api)", () -> copyApiLabel(selections, ExplorerView.LabelStyleType.label_api));
		} else if (anchor instanceof ExplorerMetadataBase) {
			copyAs.add("Copy Metadata Path", () -> actions.copyMetadataFilesNames(selections));
			copyAs.add("Copy Workspace Path", () -> actions.copyMetadataWorkspaceFilesNames(selections));
			copyAs.add("Copy Package.xml", () -> actions.copyMetadataAsPackageXml(selections));
		} else if (anchor instanceof ExplorerConnection && single) {			
			copyAs.add("Copy Login Url", () -> actions.copyLoginUrl(((ExplorerConnection)anchorFinal).getConnection()));
			copyAs.add("Copy Session Id", () -> actions.copySessionId(((ExplorerConnection)anchorFinal).getConnection()));
			copyAs.add("Copy Instance Url", () -> actions.copyInstanceUrl(((ExplorerConnection)anchorFinal).getConnection()));
		}

		// The hook runs after the type-specific entries and before the separator, so its items sit
		// between them and the delimited copies.
		if(copyOtherMgr != null) {
			copyOtherMgr.accept(copyAs);
		}

		copyAs.separator();
		copyAs.add("Copy as Csv", () -> actions.copy(values, "", ",", ""));
		copyAs.add("Copy as Quoted Csv", () -> actions.copy(values, "\"", "\", \"", "\""));
		copyAs.add("Copy as Tsv", () -> actions.copy(values, "", "\t", ""));
		copyAs.add("Copy as Quoted Tsv", () -> actions.copy(values, "\"", "\"\t\"", "\""));
		copyAs.add("Copy as Quoted", () -> actions.copy(values, "\"", "\" \"", "\""));
	}
	
	/**
	 * Only ExplorerObject and ExplorerField items count, and others are dropped. Lines are joined
	 * with newlines. With api "Name" and label "Account Name", label_api gives "Account Name
	 * (Name)". An empty result copies an empty string.
	 */
	private void copyApiLabel(List<Object> selections, ExplorerView.LabelStyleType type) {
		List<Pair<String, String>> values =  selections.stream().map(ele -> {
			if(ele instanceof ExplorerObject) {
				return new Pair<String, String>(((ExplorerObject)ele).getSobject().getName(), ((ExplorerObject)ele).getSobject().getLabel());
			} else if (ele instanceof ExplorerField) {
				return new Pair<String, String>(((ExplorerField)ele).getQualifiedName(), ((ExplorerField)ele).getField().getLabel());
			}
			return null;
		}).filter(ele -> ele != null).collect(Collectors.toList());

		String text = values.stream().map(summ -> {
			switch (type) {
			case api: return summ.getLeft();
			case api_label: return summ.getLeft() + " (" + summ.getRight() + ")";
			case label: return summ.getRight();
			case label_api: return summ.getRight() + " (" + summ.getLeft() + ")";
			default: return summ.getLeft();
			}
		}).collect(Collectors.joining("\n"));

		Utils.copyToClipboard(text);
	}

	/**
	 * Null items and null labels are dropped. ExplorerBase is checked before UILabelProvider, so
	 * an item that is both uses its ExplorerBase label, and anything else falls back to toString.
	 */
	private List<String> getValues(List<Object> selections) {
		return selections.stream().map(val -> {
			if(val == null) {
				return null;
			}
			if(val instanceof ExplorerBase) {
				return ((ExplorerBase) val).getLabel().toString();
			} else if(val instanceof UILabelProvider) {
				return ((UILabelProvider) val).getUILabel();
			}
			return val.toString();
		}).filter(ele -> ele != null).collect(Collectors.toList());
	}

}
