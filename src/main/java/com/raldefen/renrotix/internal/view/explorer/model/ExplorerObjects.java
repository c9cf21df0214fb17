/*
 * Builds the "Objects" node of the explorer tree for one connection. It takes the connection's
 * object summaries, keeps the ones the saved object filters accept, wraps each in a child node,
 * and sorts them by sort string. After building that list it hands detail fetching for each child
 * to a connection job, while the list itself is returned straight away. Its label shows how many
 * objects are shown out of the total, plus a standard/custom split.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerObjects extends ExplorerBase implements ConnectionProvider {

	public ExplorerObjects(ExplorerConnection conn) {
		// The source is null because this grouping node has no model object of its own.
		super(conn, null);
	}

	@Override
	protected String getImageId() {
		return "icons2/components.png";
	}

	public void clearCache() {
		stopLoading();
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		// A null filter set keeps every object (see isMatches).
		ExplorerObjectFilters filters = Preferences.getExplorerObjectSettings();
		List<ExplorerBase> children = conn.getSobjects(false).getSobjects().stream()
			.filter(sobj -> isMatches(filters, sobj))
			.map(sobj -> new ExplorerObject(this, sobj, true, true))
			.sorted(TypeUtils.compare(o->o.getSortString()))
			.collect(Collectors.toList());
		
		// The job walks childrenCopy, while the caller receives children.
		List<ExplorerBase> childrenCopy = Dtils.listOf(children);
		
		// Only objects whose details the connection reports as available are fetched. A cancel
		// takes effect before the next object, so objects already fetched keep their details.
		conn.runInJob("Loading Objects Details...", jobMonitor->{
			// The total is one unit per child, and skipped objects still count as worked, so
			// progress only stops short when the job is cancelled.
			jobMonitor.beginTask("Loading details of", children.size());
			for (ExplorerBase child : childrenCopy) {
				if (jobMonitor.isCanceled()) break;
				ExplorerObject obj = (ExplorerObject) child;
				jobMonitor.subTask(obj.getSobject().getUILabel() + "...");
				if (conn.isSobjectDetailsAvailable(obj.getSobject().getName()))
					obj.fetchDetails(jobMonitor);
				jobMonitor.worked(1);
			}
		});
		
		return children;
	}
	
	public void clearLabelDeep() {
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString("Objects");
		List<ExplorerBase> children = getChildrenWithoutCheck();
		// Until the children are loaded, the label is just "Objects" with no counts.
		if (children == null) return styledLabel;
		ExplorerView.StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		
		if (!statsStyle.isNone()) {
			List<SobjectSummary> sobjects = conn.getSobjects(false).getSobjects();
		
			// The total and the split count every summary, not only the shown ones. For example,
			// 120 summaries with 30 custom and 45 passing the filter give "Objects [45 of 120]
			// [standard: 90, custom: 30]", or "[std: 90, ctm: 30]" in the short style.
			int total = sobjects.size();
			int shown = children.size();
			int custom = 0;
			int standard = 0;

			for (SobjectSummary obj : sobjects) {
				if (obj.isCustom()) 
					custom++;
				else 
					standard++;
			}
			
			styledLabel.append(" [" + shown + " of " + total + "]", StyledString.QUALIFIER_STYLER);
			
			String stats=null;
			
			if (statsStyle.isLong())
				stats = " [standard: " + standard + ", custom: " + custom + "]";
			else
				stats = " [std: " + standard + ", ctm: " + custom + "]";
					
			styledLabel.append(stats, StyledString.QUALIFIER_STYLER);
			
			return styledLabel;
		} 
		return styledLabel;
	}

	private boolean isMatches(ExplorerObjectFilters filters, SobjectSummary sobj) {
		if (filters == null) return true;
		return filters.isMatches(sobj);
	}
	
	@Override
	public String toString() {
		return "ExplorerObjects [" + conn.getName() + "]";
	}

}
