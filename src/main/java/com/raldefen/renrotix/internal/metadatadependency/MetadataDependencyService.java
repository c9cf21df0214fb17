/*
 * Finds the metadata components of one type that match the search text and loads each one's
 * dependencies in both directions from the MetadataComponentDependency object. getDependency first
 * lists the matching components, either by a SOQL query for report, email template, dashboard and
 * document types or by filtering the metadata list. It then splits them into batches of 500 and
 * processes the batches in parallel. Each batch queries what its components reference and what
 * references them, merges both into one map keyed by component id, and replaces names with full
 * names from the metadata list and the report table. The service is a single shared instance with
 * no mutable state of its own.
 */
package com.raldefen.renrotix.internal.metadatadependency;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.metadatadependency.model.MetadataDependency;
import com.raldefen.renrotix.internal.metadatadependency.model.MetadataDependencyComponent;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataDependencyService {
	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.renrotix.internal.metadatadependency.MetadataDepenencyService");
	/**
	 * The constructor is private, so callers reach the service only through this field.
	 */
	public static MetadataDependencyService instance = new MetadataDependencyService();

	private MetadataDependencyService() {
	}

	/**
	 * Returns one entry per component that has at least one dependency row; components without any
	 * rows are dropped.
	 */
	public List<MetadataDependencyComponent> getDependency(Connection conn, MetadataType type, String search,
			IProgressMonitor monitor) {
		// Synchronized because each batch task appends to it from its own thread.
		List<MetadataDependencyComponent> components = Collections
				.synchronizedList(new ArrayList<MetadataDependencyComponent>());
		// Splits on any run of spaces, commas and newlines, so the text "Account, Contact all"
		// gives Account, Contact and all.
		List<String> searchStrings = Arrays.asList(StringUtils.split(search, " ,\n")).stream().map(v -> v.trim())
				.filter(v -> Dtils.isNotBlank(v)).collect(Collectors.toList());
		logger.info("Searching for components for dependency analysis using strings2 " + searchStrings);
		// The word all is dropped and the rest are lowercased and deduplicated, so the example
		// gives account and contact, while a search of only all leaves no values and selects every
		// component.
		List<String> searchValues = searchStrings.stream()
				.filter(v -> (Dtils.isNotBlank(v) && !v.equalsIgnoreCase("all"))).map(v -> v.toLowerCase()).distinct()
				.collect(Collectors.toList());

		monitor.subTask("Getting Metadata List...");
		List<MetadataResource> comps = getMetadataComponents(conn, type, searchValues, monitor);
		if (comps.isEmpty()) {
			return components;
		}
		// Each batch's ids go into one IN clause, so a query carries at most 500 ids; 1200
		// components give batches of 500, 500 and 200.
		List<List<MetadataResource>> compsBatches = Utils.splitList(comps, 500);
		monitor.subTask("Getting Metadata Dependencies...");

		ParallelExecutor executor = new ParallelExecutor("Get Dependencies", conn.getThreads());
		compsBatches.forEach(compsBatch -> {
			executor.submit(() -> {
				components.addAll(getMetadataDependencies(conn, type, compsBatch, monitor));
			});
		});
		// Blocks until every batch task has finished, so the returned list is complete; its order
		// follows the order in which tasks finish, not batch order.
		executor.await();
		return components;
	}

	/**
	 * Builds the components only from the keys of depsMap, taking the id, full name and namespace
	 * from the listed resource with the same id, so a component with no dependency rows yields
	 * nothing.
	 */
	private List<MetadataDependencyComponent> getMetadataDependencies(Connection conn, MetadataType type,
			List<MetadataResource> comps, IProgressMonitor monitor) {

		Map<String, MetadataResource> compsMap = Dtils.toMap(comps, comp -> comp.getId());
		MultiMap<String, MetadataDependency> depsMap = this.getDependnecyForId(conn, type, comps, monitor);

		List<MetadataDependencyComponent> result = new ArrayList<>();
		for (String compId : depsMap.keySet()) {
			MetadataResource comp = compsMap.get(compId);
			MetadataDependencyComponent depComp = new MetadataDependencyComponent();
			depComp.setId(comp.getId());
			depComp.setName(comp.getFullName());
			depComp.setType(type);
			depComp.setNamespace(comp.getNamespace());
			depComp.setDependencies(depsMap.get(compId));

			result.add(depComp);
		}
		return result;
	}

	/**
	 * Foldered types are read by SOQL with one DeveloperName LIKE condition per search value,
	 * joined by and, so every value must occur in the name; other types are listed in full and
	 * filtered in memory by isMatches.
	 */
	private List<MetadataResource> getMetadataComponents(Connection conn, MetadataType type, List<String> searchValues,
			IProgressMonitor monitor) {

		if (type.isFolderedType()) {
			String soql = null;

			if (type.isReport() || type.isEmailTemplate() || type.isDashboard() || type.isDocument()) {
				// Documents give their folder through the folder relationship, while the other
				// three types use a FolderName field.
				soql = "select id, developername, " + (type.isDocument() ? "folder.name" : "foldername")
						+ ", namespaceprefix from " + type.name();
			} else {
				throw new BusinessException(
						"Metadata dependency analysis of type " + type + " is not supported yet!");
			}
			// A search value sales/pipeline becomes DeveloperName like '%pipeline%', because only
			// the part after the last slash is compared with DeveloperName.
			if (!searchValues.isEmpty()) {
				// search text is escaped so it stays inside the quoted SOQL literal
				soql += " where "
						+ Dtils.join(Dtils.mapValues(searchValues,
								v -> "DeveloperName like '%"
										+ removeFolderName(v).replace("\\", "\\\\").replace("'", "\\'") + "%'"),
								" and ");
			}
			SoqlQueryState state = conn.executeSoql(soql, monitor);
			return state.getRecords().stream().map(rec -> {
				// firstNotBlank takes the first non-blank of the two folder columns, and the full
				// name is that folder, a slash and DeveloperName.
				MetadataResource res = new MetadataResource(type, Dtils.firstNotBlank(
						new String[] { rec.getString("FolderName"), rec.getString("Folder.Name") }) + "/" + rec.getString("DeveloperName"))
						.setNamespace(rec.getString("namespaceprefix"));
				// The record id is kept because dependency rows are matched to components by id.
				res.setId(rec.getId());
				return res;
			}).collect(Collectors.toList());
		} else {
			MetadataListResult result = conn.getMetadataList(Dtils.listOf(new MetadataListReq(type)), false);
			// With search values present, resources without an id never match; with none, every
			// listed resource passes.
			return result.getComponents().stream()
					.filter(comp -> isMatches(comp, searchValues)).collect(Collectors.toList());
		}
	}
	
	private String removeFolderName(String value) {
		return value.contains("/") ? StringUtils.substringAfterLast(value, "/") : value;
	}

	/**
	 * Runs the references query and the referenced-by query on two threads, merges their rows into
	 * one map keyed by component id, and then rewrites dependency names one component at a time.
	 */
	private MultiMap<String, MetadataDependency> getDependnecyForId(Connection conn, MetadataType type,
			List<MetadataResource> comps, IProgressMonitor monitor) {
		Map<String, MetadataResource> compsMap = Dtils.toMap(comps, comp -> comp.getId());

		List<MultiMap<String, MetadataDependency>> depsList = Collections
				.synchronizedList(new ArrayList<MultiMap<String, MetadataDependency>>());

		ParallelExecutor executor = new ParallelExecutor("Execute Dependency Soql", 2);
		Dtils.listOf(true, false).forEach(value -> {
			executor.submit(() -> {
				depsList.add(executeSoql(conn, comps, value, monitor));
			});
		});
		executor.await();

		// The first list entry is whichever query finished first; the other query's rows are added
		// into it, so both directions end up under the same component ids.
		MultiMap<String, MetadataDependency> depsMap = depsList.get(0);
		depsList.get(1).getMap().forEach((key, val) -> {
			val.forEach(item -> depsMap.put(key, item));
		});

		for (String compId : depsMap.keySet()) {
			MetadataResource comp = compsMap.get(compId);
			List<MetadataDependency> deps = depsMap.get(compId);
			// Only layout and child types are requested, plus the component's own type; the
			// isValid check means valueOf only sees type names it recognizes.
			List<MetadataListReq> reqs = deps.stream().filter(dep -> {
				if (!MetadataType.isValid(dep.getRefType())) {
					return false;
				}
				MetadataType refType = MetadataType.valueOf(dep.getRefType());
				if (refType.isLayout() || refType.isChild()) {
					return true;
				}
				return false;
			}).map(dep -> {
				return new MetadataListReq(MetadataType.valueOf(dep.getRefType()));
			}).collect(Collectors.toList());

			reqs.add(new MetadataListReq(type));

			if (!reqs.isEmpty()) {
				MetadataListResult result = conn.getMetadataList(reqs, false);
				Map<String, MetadataResource> idMap = new HashMap<>();
				// Resources without an id are skipped because the lookup map is keyed by id.
				result.getComponents().stream().filter(res -> Dtils.isNotBlank(res.getId()))
						.forEach(res -> idMap.put(res.getId(), res));

				// Names are replaced on both sides wherever an id matches a listed resource; ids
				// with no match keep the names taken from the dependency rows.
				deps.forEach(dep -> {
					MetadataResource res = idMap.get(dep.getRefId());
					if (res != null) {
						dep.setRefName(res.getFullName());
					}
					res = idMap.get(dep.getId());
					if (res != null) {
						dep.setName(res.getFullName());
					}
				});
			}

			// Report ids come from the component and from both sides of its dependencies, and the
			// names of those reports are rebuilt from the report table as
			// FolderName/DeveloperName.
			List<String> ids = getIds(type, comp, deps, MetadataType.Report);
			if (!ids.isEmpty()) {
				Map<String, String> folderedRecs = new ConcurrentHashMap<>();
				SoqlQueryState state = conn
						.executeSoqlAllRows("select id, foldername, developername from report where id in " + Dtils.joinAsInClause(ids), monitor);
				state.getRecords().forEach(
						rec -> folderedRecs.put(rec.getId(), rec.getString("FolderName") + "/" + rec.getString("DeveloperName")));

				deps.forEach(dep -> {
					String fullName = folderedRecs.get(dep.getRefId());
					if (fullName != null) {
						dep.setRefName(fullName);
					}
					fullName = folderedRecs.get(dep.getId());
					if (fullName != null) {
						dep.setName(fullName);
					}
				});
			}
		}
		return depsMap;
	}

	/**
	 * Collects comp's id when compType equals type, plus every non-null id on either side of a
	 * dependency whose type name equals type; duplicates are kept.
	 */
	private List<String> getIds(MetadataType compType, MetadataResource comp, List<MetadataDependency> deps,
			MetadataType type) {
		List<String> ids = new ArrayList<>();
		if (compType == type) {
			ids.add(comp.getId());
		}

		deps.forEach(dep -> {
			if (dep.getRefType().equals(type.name()) && dep.getRefId() != null) {
				ids.add(dep.getRefId());
			}
			if (dep.getType().equals(type.name()) && dep.getId() != null) {
				ids.add(dep.getId());
			}
		});
		return ids;
	}

	/**
	 * With references true the query returns rows where the given components are referenced
	 * (Referenced By); otherwise it returns rows where they refer to something (References). In
	 * both cases the dependency's own id, name and type describe the given component, the ref
	 * fields describe the other component, and rows are grouped by the given component's id.
	 */
	private MultiMap<String, MetadataDependency> executeSoql(Connection conn, List<MetadataResource> comps,
			boolean references, IProgressMonitor monitor) {
		MultiMap<String, MetadataDependency> results = new MultiMap();
		String filterField = references ? "RefMetadataComponentId" : "MetadataComponentId";

		String soql = "select RefMetadataComponentNamespace, RefMetadataComponentName, RefMetadataComponentType, MetadataComponentNamespace, "
				+ "MetadataComponentName, MetadataComponentType, MetadataComponentId, RefMetadataComponentId "
				+ "from MetadataComponentDependency where " + filterField + " in "
				+ Dtils.joinAsInClause(Dtils.mapValues(comps, comp -> comp.getId()));

		try {
			SoqlQueryState result = conn.executeSoqlAllRows(soql, monitor);
			result.getRecords().stream().forEach(rec -> {
				MetadataDependency dep = new MetadataDependency();
				dep.setDependnecyType(references ? "Referenced By" : "References");
				if (references) {
					dep.setName(rec.getString("RefMetadataComponentName"));
					dep.setType(rec.getString("RefMetadataComponentType"));
					dep.setRefNamespace(rec.getString("MetadataComponentNamespace"));
					dep.setRefName(rec.getString("MetadataComponentName"));
					dep.setRefType(rec.getString("MetadataComponentType"));
					dep.setRefId(rec.getString("MetadataComponentId"));
					dep.setId(rec.getString("RefMetadataComponentId"));
				} else {
					dep.setName(rec.getString("MetadataComponentName"));
					dep.setType(rec.getString("MetadataComponentType"));
					dep.setRefNamespace(rec.getString("RefMetadataComponentNamespace"));
					dep.setRefName(rec.getString("RefMetadataComponentName"));
					dep.setRefType(rec.getString("RefMetadataComponentType"));
					dep.setRefId(rec.getString("RefMetadataComponentId"));
					dep.setId(rec.getString("MetadataComponentId"));
				}

				// A row whose type is StandardEntity or User is stored as CustomObject, and the
				// same mapping is applied on the ref side.
				if (dep.getType().equalsIgnoreCase("StandardEntity") || dep.getType().equalsIgnoreCase("User")) {
					dep.setType("CustomObject");
				}
				if (dep.getRefType().equalsIgnoreCase("StandardEntity") || dep.getRefType().equalsIgnoreCase("User")) {
					dep.setRefType("CustomObject");
				}

				results.put(rec.getString(filterField), dep);

			});
		} catch (Exception e) {
			// A disabled Dependency API fails the whole analysis. Any other error is logged and
			// also fails the analysis.
			if (e.getMessage() != null && e.getMessage().contains("Dependency API is not enabled")) {
				throw new BusinessException("Salesforce Metadata Depenendency API is not enabled for org [" + conn.getName()
						+ "]. That API is required to analyze the Metadata and show dependencies. "
						+ "Please contact your org system administrator.");
			} else {
				logger.error("Error executing soql while getting dependency " + e.getMessage());
				throw new BusinessException("Error getting metadata dependencies for org [" + conn.getName() + "]: "
						+ e.getMessage());
			}
		}

		return results;
	}
	
	/**
	 * Returns true for an empty search. Otherwise a value in double quotes must equal the full
	 * name ignoring case, while any other value only has to occur in the lowercased full name, so
	 * acc matches Account; the loop stops at the first value that matches.
	 */
	private boolean isMatches(MetadataResource comp, List<String> searchValues) {
		if (searchValues.isEmpty()) {
			return true;
		}
		boolean matches = false;
		for (String search : searchValues) {
			if (Dtils.isEnclosedInDquotes(search)) {
				String withoutQuotes = Dtils.stripEnclosingDquotes(search);
				matches = comp.getId() != null && comp.getFullName().equalsIgnoreCase(withoutQuotes);
			} else {
				matches = comp.getId() != null && comp.getFullName().toLowerCase().contains(search);
			}
			if (matches) {
				break;
			}
		}
		return matches;
	}
}
