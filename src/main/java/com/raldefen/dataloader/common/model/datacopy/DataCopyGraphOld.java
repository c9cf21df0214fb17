/*
 * Builds the same parent-first copy order as DataCopyGraph, but finds parents from the source
 * org's lookup fields through SfdcApi. buildGraph first runs identifyObjects, which recursively
 * collects the configured objects and the applicable parents of their lookups. It then runs
 * addObjectsToGraph, which fetches each collected object again and adds one vertex per object and
 * one edge per applicable lookup. Parents that are not configured still become vertices, but their
 * own lookups are not followed.
 */
package com.raldefen.dataloader.common.model.datacopy;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcApi;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.common.sfdc.model.SobjectSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.builder.GraphTypeBuilder;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCopyGraphOld {

	private static final Logger logger = LoggerFactory.getLogger(DataCopyGraph.class);

	/**
	 * A parent type in this list, compared ignoring case, never makes a lookup applicable on its
	 * own.
	 */
	public static final List<String> IGNORED_PARENT_OBJECTS = Dtils.listOf("User", "Group");

	private SfdcApi api;
	private Graph<DataCopyGraphNode, DataCopyGraphEdge> graph;

	private List<DataCopyObject> objects = new ArrayList<>();
	private Map<String, DataCopyObject> objectsMap = Dtils.newMapIgnoreCase();

	// Names of the objects identified so far
	private Set<String> identifiedObjects = new TreeSet<>();

	private List<String> sourceObjectsList = new ArrayList<>();
	private List<String> targetObjectList = new ArrayList<>();

	public DataCopyGraphOld(SfdcApi srcApi, List<DataCopyObject> objects) {
		this.api = srcApi;
		this.objects = objects;
	}

	public DataCopyGraphOld buildGraph() {
		logger.info("Building the Objects hierarchy graph");
		identifyObjects();
		addObjectsToGraph();
		return this;
	}

	public List<String> getTargetObjectList() {
		return targetObjectList;
	}

	public List<String> getSourceObjectsList() {
		return sourceObjectsList;
	}

	public List<DataCopyObject> getObjects() {
		return this.objects;
	}

	public DataCopyObject getObject(String sobjName) {
		if(!objectsMap.containsKey(sobjName)) {
			throw new BusinessException("DataCopyObject not found for " + sobjName);
		}
		return objectsMap.get(sobjName);
	}

	public DataCopyGraphOld addObject(DataCopyObject object) {
		return addObjects(Dtils.listOf(object));
	}

	/**
	 * Appends to the list passed to the constructor and rebuilds the name index; buildGraph must
	 * run again for the graph to reflect the change.
	 */
	public DataCopyGraphOld addObjects(List<DataCopyObject> objects) {
		this.objects.addAll(objects);
		buildObjectsMap();
		return this;
	}

	private void buildObjectsMap() {
		objectsMap.clear();
		objects.forEach(o -> objectsMap.put(o.getSource_sobject(), o));
	}

	/**
	 * identifiedObjects, the graph and the order lists keep their contents until the next
	 * buildGraph or initObjectsList.
	 */
	public void clearObjects() {
		objects.clear();
		objectsMap.clear();
	}

	public void print() {
		if (hasCycles()) {
			logger.info("Graph as cycles " + getCycles());
		} else {
			logger.info("Objects to be inserted: " + sourceObjectsList);
		}
	}

	public void initObjectsList() {
		ensureNoCycles();
		TopologicalOrderIterator<DataCopyGraphNode, DataCopyGraphEdge> iterator = new TopologicalOrderIterator<>(graph);
		iterator.setReuseEvents(true);
		sourceObjectsList.clear();
		while (iterator.hasNext()) {
			sourceObjectsList.add(iterator.next().getSobject());
		}

		Collections.reverse(sourceObjectsList);
		// Every name reached in the walk, including lookup parents, must be a configured object,
		// or getObject throws BusinessException.
		targetObjectList = sourceObjectsList.stream()
				.map(o -> getObject(o).getTarget_sobject()).distinct()
				.collect(Collectors.toList());
		logger.info("Initialized source objects list as:\n" + Dtils.join(sourceObjectsList, "\n"));
		logger.info("Initialized target objects list as:\n" + Dtils.join(targetObjectList, "\n"));

		if(sourceObjectsList.isEmpty()) {
			throw new BusinessException("Source objects list is empty!");
		}
		if(targetObjectList.isEmpty()) {
			throw new BusinessException("Target objects list is empty!");
		}
	}

	public void ensureNoCycles() {
		if (hasCycles()) {
			throw new BusinessException("Initialized objects hierarchy has cycles "
					+ getCycles()
					+ ". Please re-configure the DataCopy process to avoid the cycles and try again.");
		}
	}

	public boolean hasCycles() {
		return !getCycles().isEmpty();
	}

	public Set<DataCopyGraphNode> getCycles() {
		return new CycleDetector<>(graph).findCycles();
	}

	// Add the identified objects to the graph, including referenced parent objects
	private void addObjectsToGraph() {
		logger.info("Building the graph of Objects based on their dependency hierarchy");

		Map<String, DataCopyGraphNode> nodes = Dtils.newMapIgnoreCase();

		graph = GraphTypeBuilder.<DataCopyGraphNode, DataCopyGraphEdge>directed().allowingMultipleEdges(false)
				.allowingSelfLoops(true).edgeClass(DataCopyGraphEdge.class).weighted(false).buildGraph();

		identifiedObjects.forEach(o -> {
			Sobject sobject = api.getSobject(o);

			graph.addVertex(getOrCreateNode(nodes, sobject.getName())); // Even copy over non parent objects
			DataCopyObject object = objectsMap.get(sobject.getName());
			// Each identified name costs another api.getSobject call. Unconfigured objects,
			// starting objects and objects without listed parents keep their vertex but get no
			// edges, which matches where identifyParents stopped.
			if (object == null || object.isStarting_object() || object.getParent_objects().isEmpty()) {
				// Don't go beyond starting objects, ignore parent hierarchy
				return;
			}
			List<String> applicableParents = object.getParent_objects();

			// A lookup applies if any of its possible parent types passes
			// isParentObjectApplicable, but the edge goes to the field's getParentSobject value.
			sobject.getParentFields().stream()
				.filter(pf -> isParentObjectApplicable(api, pf, applicableParents))
				.forEach(pf -> {
					logger.info("Adding parent reference {} to graph", sobject + "." + pf.getParentFieldName());
					DataCopyGraphEdge edge = new DataCopyGraphEdge(sobject.getName(), pf.getParentSobject());
					DataCopyGraphNode from = getOrCreateNode(nodes, edge.getParentSobject());
					DataCopyGraphNode to = getOrCreateNode(nodes, edge.getChildSobject());

					graph.addVertex(from); // if parent object does not exist then add it too
					graph.addVertex(to); // if child object does not exist then add it too
					// Self-referencing lookups are dropped here, so unlike in DataCopyGraph they
					// never show up as cycles; this name check is case-sensitive.
					if(!to.getSobject().equals(from.getSobject())) { // Avoid self loops
						graph.addEdge(to, from, edge);
					}
			});

		});
	}

	private static DataCopyGraphNode getOrCreateNode(Map<String, DataCopyGraphNode> nodes, String sobject) {
		if(!nodes.containsKey(sobject)) {
			nodes.put(sobject, new DataCopyGraphNode(sobject));
		}

		return nodes.get(sobject);
	}

	/*
	 * Identifies the objects to be copied, starting from the configured objects
	 * and walking their applicable parent references
	 */
	private void identifyObjects() {
		// Cleared so that a repeated buildGraph after addObjects holds no stale names; the index
		// is rebuilt because identifyParents reads it.
		identifiedObjects.clear();
		buildObjectsMap();

		objects.forEach(o -> identifyParents(o.getSource_sobject()));
		logger.info("Identified following objects as candidates to be copied over.");
		logger.info(identifiedObjects.stream().sorted().collect(Collectors.joining("\n")));
	}

	private void identifyParents(String sobject) {
		// The name is recorded before its parents are walked, so lookup chains that loop back stop
		// here. The TreeSet is case-sensitive, so names that differ only in case are walked
		// separately.
		if (identifiedObjects.contains(sobject)) {
			return;
		}
		logger.info("Adding object " + sobject + " to hierarchy list");
		identifiedObjects.add(sobject);

		DataCopyObject object = objectsMap.get(sobject);
		if(object == null) {
			logger.info("Object " + sobject + " is not listed as one of the objects to be copied over so skipping it.");
			return;
		}

		if (object.isStarting_object() || object.getParent_objects().isEmpty()) {
			// Don't go beyond starting objects, ignore parent hierarchy
			logger.info("Object " + sobject + " is a starting object or paretns is empty so not traversing its parents");
			return;
		}

		Sobject sobj = api.getSobject(sobject);

		sobj.getParentFields().stream()
			.filter(pf -> isParentObjectApplicable(api, pf, object.getParent_objects()))
			.forEach(pf -> {
				if (!identifiedObjects.contains(pf.getParentSobject())) {
					logger.info("Traversing the parent reference " + sobject + "." + pf.getParentFieldName() + " of type " + pf.getParentSobject());
					identifyParents(pf.getParentSobject());
				}
		});
	}

	/**
	 * A lookup applies when any possible parent type is not User or Group, is in the required list
	 * when that list is non-null, and has a summary that is createable, updateable and enabled for
	 * data copy. Example: parents User and Account with Account required rejects User at once and
	 * then checks Account's summary, with one getSobjectSummary call per candidate that passes the
	 * name checks.
	 */
	private static boolean isParentObjectApplicable(SfdcApi api, SobjectField pfs,
			List<String> requiredParentObjects) {
		return pfs.getParentSobjects().stream()
				.filter((parent) -> {
					// Lookups to ignored parent objects such as User and Group are skipped
					if (Dtils.containsIgnoreCase(IGNORED_PARENT_OBJECTS, parent)) {
						return false;
					} else if (requiredParentObjects != null &&
							!Dtils.containsIgnoreCase(requiredParentObjects, parent)) {
						return false;
					}
					SobjectSummary parentSobj = api.getSobjectSummary(parent);
					if (parentSobj != null && parentSobj.isCreateable() && parentSobj.isUpdateable() &&
							parentSobj.getObjectType().isDataCopyEnabled()) {
						return true;
					}
					return false;
				}).findAny().isPresent();
	}
}
