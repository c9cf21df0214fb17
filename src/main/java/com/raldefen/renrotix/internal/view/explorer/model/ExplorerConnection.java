/*
 * Represents one connection as the root node of the explorer tree. Its label shows the org type,
 * the read-only flag, a non-latest API version and, once connected, today's API usage. Expanding
 * the node logs in first if needed. It then creates the Favorites, Objects and Metadata child
 * nodes according to the license level and hands each one's fetchDetails to conn.runInJob.
 * register and getExplorerEntity keep a map from source objects to their tree nodes, which the
 * favorites node uses to reuse object nodes. clearDetails drops the children and starts a fresh
 * map.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.connection.ApiUsageService;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionLoginJob;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;

public class ExplorerConnection extends ExplorerBase {
	
	private ExplorerObjects objects;
	private ExplorerFavorites favorites;
	private ExplorerMetadata metadata;
	
	// entity map is used to store entities and get entities so that code that already has entity objects can get corresponding ExplorerEntity objects.
	private Map<Object, ExplorerBase> entityMap = new ConcurrentHashMap<>();

	/**
	 * Styler for the production marker: highlight background with black text.
	 */
	private static StyledString.Styler prd = new StyledString.Styler() {
		
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.background = UIResources.getColorHighlightBg();
			textStyle.foreground = UIResources.getColorBlack();
		}
	};
	
	/**
	 * Styler for the readonly marker: dark deleted-colour background with black text.
	 */
	private static StyledString.Styler readonly = new StyledString.Styler() {
		
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.background = UIResources.getColorDeletedDark1();
			textStyle.foreground = UIResources.getColorBlack();
		}
	};

	public ExplorerConnection(Connection conn) {
		// A null parent makes this the root of its subtree; conn and connId are also assigned here
		// from the given connection.
		super(null, conn);
		this.conn = conn;
		this.connId = conn.getId();
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString styledLabel = new StyledString();
		styledLabel.append(conn.getName());
		OrgType orgType = getOrgType();
		styledLabel.append(" [", StyledString.QUALIFIER_STYLER);
		if(orgType.isProduction()) {
			styledLabel.append("production ", prd);
		} else {
			styledLabel.append(orgType.name(), StyledString.DECORATIONS_STYLER);
		}
		if(conn.isReadOnly()) {
			// The plain space separates the parts, and the padded text keeps the coloured
			// background from touching the neighbouring words.
			styledLabel.append(" ");
			styledLabel.append(" readonly ", readonly);
		}
		
		if(!conn.isLatest()) {
			styledLabel.append(" ");
			styledLabel.append(" v"+Utils.getEffectiveVersion(conn.getConnConfig().getVersion()));
		}
		
		if(conn.isConnected()) {
			styledLabel.append(" api-usage: " + ApiUsageService.instance.getApiUsageToday(conn), StyledString.QUALIFIER_STYLER);
		}
		styledLabel.append("]", StyledString.QUALIFIER_STYLER);
		return styledLabel;
	}

	/**
	 * An org type string containing "Developer" overrides the configured type with devorg. Any
	 * error while reading that string is swallowed, and the configured org type is used instead.
	 */
	private OrgType getOrgType() {
		try {
			String orgTypeString = conn.getConnConfig().getOrgTypeString();
			if (Dtils.isNotBlank(orgTypeString)) {
				if (orgTypeString.contains("Developer")) {
					return OrgType.devorg;
				}
			}
		} catch (Throwable e) {}

		return conn.getConnConfig().getOrgType();
	}
	
	public boolean canSearchInside() {
		return conn.isConnected();
	}

	public Image getImage() {
		if (image == null) {
			image = ImageProvider.getImage(conn);
		}
		return image;
	}

	public boolean isLoaded() {
		// Counts as loaded once connected and a children list exists, even if that list is empty.
		if(conn.isConnected() && getChildrenWithoutCheck() != null) {
			return true;
		}
		return false;
	}
	
	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {

		if (conn.isConnected() && getChildrenWithoutCheck() != null && !getChildrenWithoutCheck().isEmpty()) {
			return getChildrenWithoutCheck();

		} else if (conn.isBeingConnected()) {
			// Returning empty here avoids starting a second login while one is already running.
			return new ArrayList<>();

		} else {
			// If not already connected, connect the connection before getting its children.
			// Means: connect first (for the first time), then load children.
			
			if(!conn.isConnected()) {
				new ConnectionLoginJob(conn).runInternal(monitor, false);
			}
			
			if (!conn.isConnected()) {
				// Reached when the login failed or was cancelled, so no child nodes are created
				// for an unconnected org.
				throw new UserCanceledException();
			}

			// Children are added in the order favorites, objects, metadata, and
			// isSortChildrenAfterLoading keeps that order.
			List<ExplorerBase> children = new ArrayList<>();
			
			if(LicenseLimits.instance.isPaid()) {
				favorites = new ExplorerFavorites(this);
				children.add(favorites);
			}
			
			objects = new ExplorerObjects(this);
			children.add(objects);
			conn.runInJob("Loading Objects List...", objects::fetchDetails);
			
			if(LicenseLimits.instance.isProPlus()) {
				metadata = new ExplorerMetadata(this);
				children.add(metadata);
				conn.runInJob("Loading Metadata List...", metadata::fetchDetails);
			}
			
			// favorites job is submitted after the objects job
			if(LicenseLimits.instance.isPaid()) {
				conn.runInJob("Loading Favorites List...", favorites::fetchDetails);
			}

			return children;
		}
	}

	@Override
	public void clearDetails(IProgressMonitor monitor) {
		super.clearDetails(monitor);
		// The next loadDetails recreates these child nodes.
		objects = null;
		metadata = null;
		favorites = null;

		// recreate map rather than leaving it null
		entityMap = new ConcurrentHashMap<>();
	}

	@Override
	public String toString() {
		return "ExplorerConnection [name=" + getConnection().getName() + "]";
	}

	/**
	 * Objects are reloaded before favorites because favorites resolve their nodes through the
	 * object nodes.
	 */
	public void reinitObjects(IProgressMonitor monitor) {
		if (objects != null) {
			objects.clearDetails(monitor);
			objects.fetchDetails(monitor);
		}

		// restore favorites
		if (favorites != null) {
			favorites.clearDetails(monitor);
			favorites.fetchDetails(monitor);
		}
	}
	
	/**
	 * Null and Connection sources are ignored, and ConcurrentHashMap would reject a null key
	 * anyway. String keys are lower-cased, so "Account" and "account" share one entry, and a later
	 * registration replaces an earlier one.
	 */
	public void register(Object source, ExplorerBase entity) {
		if (source == null || source instanceof Connection) {
			return;
		}
		entityMap.put(source instanceof String ? source.toString().toLowerCase() : source, entity);
	}

	public ExplorerBase getExplorerEntity(Object source) {
		if(source == null) {
			return null;
		}
		// Applies the same lower-casing as register, so looking up "ACCOUNT" finds a node
		// registered under "Account".
		return entityMap.get(source instanceof String ? source.toString().toLowerCase() : source);
	}
	
	/**
	 * Clears the cached labels of the objects and metadata nodes and their children so that they
	 * are rebuilt. objects is used without a null check, so call this only after loadDetails has
	 * created it.
	 */
	public void updateLabels(IProgressMonitor monitor) {
		objects.clearLabel();
		objects.getChildren().forEach(e -> e.clearLabel());
		if (metadata != null) {
			metadata.clearLabel();
			if (metadata.getChildrenWithoutCheck() != null) {
				metadata.getChildrenWithoutCheck().forEach(e -> e.clearLabel());
			}
		}
	}
	
	public ExplorerObjects getObjects() {
		return objects;
	}

	public ExplorerFavorites getFavorites() {
		return favorites;
	}

	public ExplorerMetadata getMetadata() {
		return metadata;
	}

	@Override
	protected boolean isSortChildrenAfterLoading() {
		return false;
	}

}
