/*
 * Base node of a lazily loaded explorer tree: a null children list means "not loaded yet", and
 * fetchDetails fills it by calling the subclass hook loadDetails under a per-node lock, then sorts
 * it and publishes an entity-update event. A node takes its connection from its parent and
 * registers its source with the root ExplorerConnection when it is built. Labels, their lower-case
 * search key and images are computed on first use and cached until clearLabel resets them. Flags
 * for loading, reload-required and forced refresh are atomics shared between callers of the fetch,
 * refresh and query methods. ExplorerLoading is the placeholder node handed out by getLoader.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExplorerBase implements ConnectionProvider, Comparable {
	
	private static final Logger logger = LoggerFactory.getLogger(ExplorerBase.class);

	
	/**
	 * Only one fetchDetails body runs at a time per node; isLoaded is checked before taking this
	 * lock and, by default, checked again inside it.
	 */
	private Object loaderLock = new Object();
	/**
	 * Created lazily by initLoader; loaderArray is a one-element array holding the same
	 * placeholder.
	 */
	private Object loader;
	private Object[] loaderArray;

	private String internalId;

	protected Connection conn;
	protected String connId;

	private StyledString styledLabel;

	private List<ExplorerBase> children;

	protected ExplorerBase parent;
	protected Object source;

	protected Image image;
	protected boolean imageLoaded;

	/**
	 * While set, isLoaded is false even if children is non-null, so the next fetchDetails reloads.
	 */
	private AtomicBoolean loadingRequired = new AtomicBoolean();
	private AtomicBoolean loading = new AtomicBoolean();
	private AtomicBoolean forceRefresh = new AtomicBoolean();

	private String styledLabelLowerCase;

	/**
	 * A non-null parent must have a connection, or a BusinessException is thrown; a parentless
	 * node gets a null connection and id. internalId is the connection name plus a random UUID, so
	 * two nodes with the same source are still unequal. Registration comes last, after all fields
	 * are set, and happens only when the topmost ancestor is an ExplorerConnection.
	 */
	public ExplorerBase(ExplorerBase parent, Object source) {
		if(parent != null && parent.getConnection() == null) {
			throw new BusinessException("Connection cannot be null in " + ExplorerBase.class.getSimpleName());
		}
		
		this.parent = parent;
		this.conn = parent != null ? parent.getConnection() : null;
		this.connId = conn != null ? conn.getId() : null;
		this.internalId = conn != null ? conn.getName() + "/" + Utils.randomUuid() : Utils.randomUuid();
		this.source = source;
		ExplorerConnection root = getRoot();
		if (root != null) {
			root.register(source, this);
		}
	}

	/**
	 * For example, with style label_api, label "Account Name", api "Name" and suffix "text", the
	 * result is "Account Name (Name - text)", where the bracketed part uses the qualifier style; a
	 * blank suffix gives "(Name)". Any style not listed shows the label alone.
	 */
	public StyledString getLabelStyledString(String label, String api, String suffix) {
		label = Dtils.emptyIfNull(label);
		api = Dtils.emptyIfNull(api);
		StyledString ss = new StyledString();
		ExplorerView.LabelStyleType style = Preferences.getExplorerLabelStyle();
		switch (style) {
		case api:
			ss.append(api);
			break;
		case label_api:
			ss.append(label);
			ss.append((" (" + api + (Dtils.isBlank(suffix) ? ")" : " - " + suffix + ")")), StyledString.QUALIFIER_STYLER);
			break;
		case api_label:
			ss.append(api);
			ss.append((" (" + label + (Dtils.isBlank(suffix) ? ")" : " - " + suffix + ")")), StyledString.QUALIFIER_STYLER);
			break;
		default:
			ss.append(label);
			break;
		}
		return ss;
	}
	
	/**
	 * The label and its lower-case text are cached together, so getSearchKey stays in step with
	 * getLabel until clearLabel resets both.
	 */
	public StyledString getLabel() {
		if (styledLabel == null) {
			styledLabel = getLabelInternal();
			styledLabelLowerCase = styledLabel.toString().toLowerCase();
		}
		return styledLabel;
	}
	
	/**
	 * Any exception from building the label yields an empty string.
	 */
	public String getLabelString() {
		try {
			return getLabel().toString();
		}
		catch (Exception e) {
			return "";
		}
	}
	
	public String getSearchKey() {
		//make sure its loaded
		getLabel();
		return styledLabelLowerCase;
	}

	protected abstract StyledString getLabelInternal();

	/**
	 * imageLoaded separates "no image" (a null id) from "not looked up yet", so a null image is
	 * not resolved again on each call.
	 */
	public Image getImage() {
		if (!imageLoaded) {
			String imageId = getImageId();
			image = imageId == null ? null : UIResources.getImage(imageId);
			imageLoaded = true;
		}
		return image;
	}

	public String getUniqueId() {
		return internalId;
	}

	/**
	 * A node whose children are unloaded (null, so hasChildren is true) is not searchable; loaded
	 * or childless nodes are.
	 */
	public boolean canSearchInside() {
		return hasChildren() ? children != null : true;
	}

	public Connection getConnection() {
		return conn;
	}

	public ExplorerBase getParent() {
		return parent;
	}

	public void setChildren(List<ExplorerBase> children) {
		this.children = children;
	}

	public List<ExplorerBase> getChildren() {
		return children;
	}

	/**
	 * Counts every descendant in loaded subtrees but not this node itself; for example, two
	 * children with three loaded children each give 2 + 3 + 3 = 8.
	 */
	public int getChildrenSizeDeep() {
		if (children == null) return 0;

		int size = children.size();
		for (ExplorerBase child : children) {
			size += child.getChildrenSizeDeep();
		}

		return size;
	}

	public final List<ExplorerBase> getChildrenWithoutCheck() {
		return children;
	}

	/**
	 * Hashes only the unique id, matching equals.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUniqueId() == null) ? 0 : getUniqueId().hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		ExplorerBase other = (ExplorerBase) obj;
		if (getUniqueId() == null) {
			if (other.getUniqueId() != null) return false;
		}
		else if (!(getUniqueId()).equals(other.getUniqueId())) return false;

		return true;
	}

	/**
	 * Builds fresh labels on every comparison rather than using the cached ones.
	 */
	public int compareTo(Object o) {
		ExplorerBase base = (ExplorerBase) o;
		return TypeUtils.compare(getLabelInternal().toString(), base.getLabelInternal().toString());
	}

	public Object getSource() {
		return source;
	}

	public ExplorerBase setSource(Object source) {
		this.source = source;
		return this;
	}

	protected String getImageId() {
		return null;
	}

	/**
	 * A null list means not loaded yet, and such a node is reported as having children.
	 */
	public boolean hasChildren() {
		return children == null ? true : !children.isEmpty();
	}

	public Object getLoader() {
		initLoader();
		return loader;
	}

	public String getSortKey() {
		return getLabelInternal().toString();
	}

	/**
	 * Setting the list back to null makes isLoaded false, so the next fetch loads again.
	 */
	public void clearDetails(IProgressMonitor monitor) {
		children = null;
	}

	/**
	 * Marking a reload as required bypasses the isLoaded shortcut in fetchDetails even when
	 * children exist.
	 */
	public void refreshDetails(IProgressMonitor monitor) {
		setLoadingRequired(true);
		fetchDetails(monitor);
	}

	public void forceRefreshDetails(IProgressMonitor monitor) {
		setLoadingRequired(true);
		forceRefresh.set(true);
		fetchDetails(monitor);
	}

	/**
	 * Only loaded subtrees are walked, because visitDeep skips null child lists.
	 */
	public void sort(List<Class> typesToSort, IProgressMonitor monitor) {
		if (typesToSort == null) return;

		visitDeep(this, typesToSort, item -> {
			item.performSort();
			fireEntityUpdate();
		});
	}

	/**
	 * Sorts a copy and then swaps the reference, so code iterating the old list never sees it
	 * half-sorted.
	 */
	protected void performSort() {
		if (children != null) {
			Dtils.runQuietly(() -> {
				List<ExplorerBase> newList = Dtils.listOf(children);
				Collections.sort(newList);
				children = newList;
			});
		}
	}

	public void clearLabels(List<Class> typesToClear, IProgressMonitor monitor) {
		visitDeep(this, typesToClear, item -> {
			item.clearLabel();
			fireEntityUpdate();
		});
	}

	/**
	 * isAssignableFrom lets a listed class also match its subclasses.
	 */
	private boolean isTypeMatches(ExplorerBase item, List<Class> classes) {
		for (Class cls : classes) {
			if (cls.isAssignableFrom(item.getClass())) return true;
		}
		return false;
	}

	/**
	 * Pre-order: the item is checked before its children.
	 */
	private void visitDeep(ExplorerBase item, List<Class> classes, Consumer<ExplorerBase> consumer) {
		if (isTypeMatches(item, classes)) {
			consumer.accept(item);
		}
		if (item.children != null) {
			for (ExplorerBase child : item.children) {
				visitDeep(child, classes, consumer);
			}
		}
	}

	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null, null, monitor);
	}
	
	public void setLoadingRequired(boolean loadingRequired) {
		this.loadingRequired.set(loadingRequired);
	}

	public boolean isLoaded() {
		return children != null && loadingRequired.get() == false;
	}
	
	protected boolean isOptimizeLoadingInsideSyncLockEnabled() {
		return true;
	}

	/**
	 * Control flow: a lock-free return when already loaded; inside the lock an optional second
	 * check lets a thread that waited for another thread's load skip loading again. A failure goes
	 * to onError, or to Utils.handleException when onError is null, and then to fireLoadingError.
	 * The finally block clears both flags, so after a failure isLoaded stays false only if
	 * children is still null.
	 */
	public void fetchDetails(Runnable onSuccess, Consumer<Throwable> onError, IProgressMonitor monitor) {
		if (isLoaded()) {
			handleLoadingSuccess(onSuccess);
			return;
		}
		
		synchronized (loaderLock) {
			if(isOptimizeLoadingInsideSyncLockEnabled()) {
				if(isLoaded()) {
					handleLoadingSuccess(onSuccess);
					return;
				}
			}
			
			
			loading.set(true);

			try {
				callLoadDetails(monitor);
				handleLoadingSuccess(onSuccess);
			}
			catch (Throwable e) {
				if(onError != null) {
					onError.accept(e);
				} else {
					Utils.handleException(e);
				}
				
				fireLoadingError();
			}
			finally {
				loading.set(false);
				loadingRequired.set(false);
			}

		}
	}

	/**
	 * The update event is fired while the loading flag is already true. A BusinessException passes
	 * through unchanged; any other throwable is wrapped in a SystemException naming this node. A
	 * null result becomes an empty list, so a loaded node always has a non-null children list.
	 */
	private void callLoadDetails(IProgressMonitor monitor) {
		fireEntityUpdate();

		try {
			this.children = loadDetails(monitor);
		}
		catch(BusinessException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new SystemException("Exception while loading the details of " + toString() + ". " + e.getMessage(), e);
		}

		if (children == null) {
			logger.warn("loadDetails returned null children for " + this + ". It should always return initialized list");
			children = new ArrayList<>();
		}
	}

	private void fireEntityUpdate() {
		if (isEntityRefreshRequired()) {
			EventService.instance.publishAsync(Events.Explorer_EntityUpdate, this);
		}
	}
	
	protected boolean isSortChildrenAfterLoading() {
		return true;
	}
	
	/**
	 * The label is cleared first so that it is rebuilt from the new children. The flags are reset
	 * before sorting and the event, and onSuccess runs last.
	 */
	private void handleLoadingSuccess(Runnable onSuccess) {
		clearLabel();
		forceRefresh.set(false);
		loading.set(false);
		loadingRequired.set(false);

		if(isSortChildrenAfterLoading() && getChildrenWithoutCheck() != null) {
			performSort();
		}

		fireEntityUpdate();

		Utils.call(onSuccess);
	}
	
	protected void fireLoadingError() {
		
	}

	public String getLoadingStatus() {
		return "Loading Details [" + toString() + "]";
	}

	/**
	 * The default is a leaf: an empty, loaded list.
	 */
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		return new ArrayList<>();
	}

	public boolean isLoading() {
		return loading.get();
	}
	
	public void startLoading() {
		loading.set(true);
	}
	
	public void stopLoading() {
		loading.set(false);
	}

	public Object[] getLoaderArray() {
		initLoader();
		return loaderArray;
	}

	private void initLoader() {
		if (this.loader == null) {
			loader = new ExplorerLoading();
			loaderArray = new Object[] { loader };
		}
	}

	public String toString() {
		return this.getClass().getSimpleName() + " [" + getUniqueId() + "]";
	}

	public void clearLabel() {
		this.image = null;
		imageLoaded = false;
		this.styledLabel = null;
		styledLabelLowerCase = null;
	}

	/**
	 * Returns the topmost ancestor only if it is an ExplorerConnection; a parentless
	 * ExplorerConnection returns itself.
	 */
	public ExplorerConnection getRoot() {
		ExplorerBase explorerBase = getParent(this);
		return (explorerBase instanceof ExplorerConnection) ? (ExplorerConnection) explorerBase : null;
	}

	private ExplorerBase getParent(ExplorerBase entity) {
		return entity.parent == null ? entity : getParent(entity.parent);
	}

	/**
	 * Same effect as setLoadingRequired(true).
	 */
	public void setReloadRequired() {
		this.loadingRequired.set(true);
	}

	protected boolean isEntityRefreshRequired() {
		return true;
	}

	/**
	 * Pre-order list with this node first.
	 */
	public List<ExplorerBase> getChildrenDeep() {
		List<ExplorerBase> childrenDeep = new ArrayList<>();
		gatherChildren(childrenDeep, this);
		return childrenDeep;
	}

	private void gatherChildren(List<ExplorerBase> childrenDeep, ExplorerBase base) {
		// Every node reached is included, this node too; only loaded children are descended into,
		// so leaves (which never load children) count as well.
		childrenDeep.add(base);
		if (base.getChildrenWithoutCheck() == null) return;

		for (ExplorerBase childBase : base.getChildrenWithoutCheck()) {
			gatherChildren(childrenDeep, childBase);
		}
	}

	public boolean isForceRefresh() {
		return forceRefresh.get();
	}

	public ExplorerBase setForceRefresh(boolean forceRefresh) {
		this.forceRefresh.set(forceRefresh);
		return this;
	}

	public String getTooltip() {
		return getLabel().toString();
	}

	/**
	 * Placeholder with no parent or connection. Its empty children list makes it count as loaded,
	 * so it never loads anything.
	 */
	public static class ExplorerLoading extends ExplorerBase {
		public ExplorerLoading() {
			super(null, null);
			setChildren(new ArrayList<>());
		}

		@Override
		public StyledString getLabelInternal() {
			return new StyledString("Loading...");
		}

		@Override
		protected String getImageId() {
			return "icons2/buildLoadChanges.png";
		}

		/**
		 * Returning itself avoids creating a nested placeholder.
		 */
		public Object getLoader() {
			return this;
		}

		@Override
		public boolean hasChildren() {
			return false;
		}

		@Override
		protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
			return new ArrayList<>();
		}
	}
}
