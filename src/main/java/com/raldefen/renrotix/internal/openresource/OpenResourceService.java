/*
 * Searches one connection, or every connected one, for sObjects and metadata whose names match a
 * typed query, and returns them as ranked ResourceItem rows. search lowercases and trims the
 * query, splits it on spaces into terms, then runs the object search and the metadata search side
 * by side, each over the connections in parallel, with all results appended to one synchronized
 * list. Each per-connection search loads explorer details on first use, scores every child through
 * getMatchLevel and keeps at most 100 rows by sortOrder. The merged list is sorted again by
 * sortOrder, lowest first, so the leading match-level digit dominates the ranking.
 */
package com.raldefen.renrotix.internal.openresource;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.openresource.model.OpenResourceSettings;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerService;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenResourceService {

	private static final Logger logger = LoggerFactory.getLogger(OpenResourceService.class.getName() + 2);

	/**
	 * Shared single instance; the constructor is private, so all callers go through this field.
	 */
	public static OpenResourceService instance = new OpenResourceService();

	private OpenResourceService() {
	}

	/**
	 * A null conn means all connected connections. termString must not be null because it is
	 * trimmed at once; "  Account Con " becomes "account con" and terms ["account", "con"], and
	 * consecutive spaces produce empty terms.
	 */
	public List<ResourceItem> search(Connection conn, String termString, OpenResourceSettings settings,
			IProgressMonitor monitor) {
		String termStringFinal = termString.trim().toLowerCase();
		List<String> terms = Arrays.asList(termStringFinal.split(" ")).stream().map(term -> term.trim())
				.collect(Collectors.toList());

		List<Connection> conns = conn == null ? ConnectionService.INSTANCE.getConnectedConnections() : Dtils.listOf(conn);

		// Synchronized because parallel streams in both suppliers call addAll on it at the same
		// time.
		List<ResourceItem> matches = Collections.synchronizedList(new ArrayList<>());

		// The booleans collected from addAll are thrown away; collecting only forces the stream to
		// run, and the supplier yields null when object search is turned off.
		Supplier objectSearch = () -> {
			return !settings.isSearchObjects() ? null
					: conns.parallelStream()
							.map(it -> matches.addAll(searchConnObjects(it, termStringFinal, terms, settings, monitor)))
							.collect(Collectors.toList());
		};

		Supplier metaSearch = () -> {
			// Metadata is searched only when the setting is on and the license check passes;
			// otherwise this supplier does nothing.
			return !settings.isSearchMetadata() || !LicenseLimits.instance.isProPlus() ? null
					: conns.parallelStream()
							.map(it -> matches.addAll(searchConnMetadata(it, termStringFinal, terms, settings, monitor)))
							.collect(Collectors.toList());
		};

		List<Supplier> searches = Dtils.listOf(objectSearch, metaSearch);
		// The collect blocks until both suppliers have finished, so matches is complete before it
		// is read below.
		searches.parallelStream().map(supplier -> supplier.get()).collect(Collectors.toList());

		// No limit here, so up to 100 rows per connection per kind can be returned.
		return matches.stream().filter(Objects::nonNull).sorted(TypeUtils.compare(it -> it.sortOrder))
				.collect(Collectors.toList());
	}

	private List<ResourceItem> searchConnObjects(Connection conn, String searchString, List<String> terms,
			OpenResourceSettings settings, IProgressMonitor monitor) {
		try {
			ExplorerConnection econn = ExplorerService.instance.getExplorerConnection(conn);
			// Details are fetched only when the objects node is still null: connection details
			// first, which must create the node, then the node's own children.
			if (econn.getObjects() == null) {
				econn.fetchDetails(monitor);
				econn.getObjects().fetchDetails(monitor);
			}

			// Each child source is cast to SobjectSummary; any exception in loading, casting or
			// matching lands in the catch and gives an empty list for this connection.
			List<ResourceItem> matches = econn.getObjects().getChildren().parallelStream()
					.map(it -> getObjectMatch(conn, (SobjectSummary) it.getSource(), searchString, terms))
					.filter(Objects::nonNull).sorted(TypeUtils.compare(it -> it.sortOrder)).limit(100)
					.collect(Collectors.toList());

			return matches;
		} catch (Exception e) {
			logger.warn("Error searching for objects " + e.getMessage());
		}
		return Dtils.emptyList();
	}

	private List<ResourceItem> searchConnMetadata(Connection conn, String searchString, List<String> terms,
			OpenResourceSettings settings, IProgressMonitor monitor) {
		try {
			ExplorerConnection econn = ExplorerService.instance.getExplorerConnection(conn);
			if (econn.getMetadata() == null) {
				econn.fetchDetails(monitor);
				econn.getMetadata().fetchDetails(monitor);
			}

			List<ResourceItem> matches = new ArrayList<>();
			// With no metadata children the method falls through to the empty list.
			if (econn.getMetadata().getChildren() != null) {
				for (ExplorerBase type : econn.getMetadata().getChildren()) {
					// getMetadataMatch returns null for non-matching entries; those nulls are
					// dropped in the stream below.
					matches.addAll(type.getChildren().parallelStream()
							.map(it -> getMetadataMatch(conn, it.getSource(), searchString, terms)).collect(Collectors.toList()));
				}
				return matches.stream().filter(Objects::nonNull).sorted(TypeUtils.compare(it -> it.sortOrder)).limit(100).collect(Collectors.toList());
			}
		} catch (Exception e) {
			logger.warn("Error searching for metadata " + e.getMessage());
		}
		return Dtils.emptyList();
	}

	/**
	 * The source's toString is both the name and the label, so the row's UI label is that string
	 * and it is the only text matched.
	 */
	private ResourceItem getMetadataMatch(Connection conn, Object source, String searchString, List<String> terms) {
		try {
			if (source == null)
				return null;
			String search = source.toString().toLowerCase();
			int priority = getMatchLevel(searchString, terms, Dtils.listOf(search));
			if (priority < 0)
				return null;
			ResourceItem item = new ResourceItem(conn, ResourceType.metadata, source.toString(), source.toString());
			// sort order is (priority, length of label after '/', 0, connection sort order)
			item.sortOrder = Dtils.parseInt(priority + "" + String.format("%02d", StringUtils.substringAfter(item.getUILabel(), "/").length())
					+ "0" + item.conn.getConnConfig().getSortOrder(), 100);
			return item;
		} catch (Exception e) {
			logger.error("Error searching for metadata " + e.getMessage());
		}
		return null;
	}

	private ResourceItem getObjectMatch(Connection conn, SobjectSummary sum, String searchString, List<String> terms) {
		try {
			// Both the label and the API name are tried, so a query matching either one counts.
			int priority = getMatchLevel(searchString, terms, Dtils.listOf(sum.getLabel().toLowerCase(), sum.getName().toLowerCase()));
			if (priority < 0)
				return null;
			ResourceItem item = new ResourceItem(conn, ResourceType.sobject, sum.getName(), sum.getLabel());
			// sort order is (priority, name length, 0, connection sort order)
			item.sortOrder = Dtils.parseInt(priority + "" + String.format("%02d", item.name.length()) + "0"
					+ item.conn.getConnConfig().getSortOrder(), 100);
			return item;
		} catch (Exception e) {
			logger.error("Error searching for objects " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns 0 for an exact match and 1 for a substring match. Positive results from
	 * Utils.isTermsMatch are raised by one so they rank after substring matches. Anything else is
	 * returned unchanged.
	 */
	private int getMatchLevel(String searchString, List<String> terms, List<String> sourceStrings) {
		int sortOrder = -1;
		if (isEqualMatch(searchString, sourceStrings)) {
			sortOrder = 0;
		} else if (isContainsMatch(searchString, sourceStrings)) {
			sortOrder = 1;
		} else {
			sortOrder = Utils.isTermsMatch(terms, sourceStrings);
			if (sortOrder > 0) {
				sortOrder = sortOrder + 1;
			}
		}
		return sortOrder;
	}

	private boolean isEqualMatch(String searchString, List<String> sourceStrings) {
		// searchString has already been lowercased and trimmed by search; the comparison ignores
		// case on both sides anyway.
		return sourceStrings.stream().filter(source -> source.equalsIgnoreCase(searchString)).findAny().isPresent();
	}

	private boolean isContainsMatch(String searchString, List<String> sourceStrings) {
		// Both sides are lowercased before the substring test.
		return sourceStrings.stream().filter(source -> source.toLowerCase().contains(searchString.toLowerCase()))
				.findAny().isPresent();
	}
}
