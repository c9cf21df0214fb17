/*
 * Orders the configured copy objects so that parents come before the children that reference them.
 * buildGraph indexes the objects by source name and adds one vertex per object, plus an edge from
 * each object to each of its listed parents. It must run before initObjectsList, hasCycles or
 * print, since they read the graph. initObjectsList rejects cycles, walks the graph in topological
 * order, reverses that order into sourceObjectsList and maps it to distinct target names.
 */
package com.raldefen.dataloader.common.model.datacopy;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.alg.cycle.CycleDetector;
import org.jgrapht.graph.builder.GraphTypeBuilder;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCopyGraph {

	private static final Logger logger = LoggerFactory.getLogger(DataCopyGraph.class);

	private Graph<DataCopyGraphNode, DataCopyGraphEdge> graph;

	private List<DataCopyObject> objects = new ArrayList<>();
	/**
	 * Keyed by source object name ignoring case; a later object with the same source name replaces
	 * an earlier one.
	 */
	private Map<String, DataCopyObject> objectsMap = Dtils.newMapIgnoreCase();

	private List<String> sourceObjectsList = new ArrayList<>();
	private List<String> targetObjectList = new ArrayList<>();

	public DataCopyGraph(List<DataCopyObject> objects) {
		this.objects = objects;
	}

	public DataCopyGraph buildGraph() {
		logger.info("Building the Objects hierarchy graph");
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

	private void buildObjectsMap() {
		objectsMap.clear();
		objects.forEach(o -> objectsMap.put(o.getSource_sobject(), o));
	}

	public void print() {
		if (hasCycles()) {
			logger.info("Graph as cycles " + getCycles());
		} else {
			logger.info("Objects to be inserted: " + sourceObjectsList);
		}
	}

	public void initObjectsList() {
		// Checked first because a topological walk needs an acyclic graph.
		ensureNoCycles();
		TopologicalOrderIterator<DataCopyGraphNode, DataCopyGraphEdge> iterator = new TopologicalOrderIterator<>(graph);
		iterator.setReuseEvents(true);
		sourceObjectsList.clear();
		while (iterator.hasNext()) {
			sourceObjectsList.add(iterator.next().getSobject());
		}

		// Edges point from child to parent, so the walk yields children first and reversing puts
		// parents first. Example: Contact with parent Account gives the edge Contact->Account, the
		// walk Contact, Account and the list Account, Contact.
		Collections.reverse(sourceObjectsList);
		// distinct keeps the first position of a target shared by several sources; getObject
		// throws for any walked name that has no configured object.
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
			throw new BusinessException("Initialized objects hierarchy has cycles " + getCycles()+ ". Please re-configure the DataCopy step to avoid the cycles and try again.");
		}
	}

	public boolean hasCycles() {
		return !getCycles().isEmpty();
	}

	public Set<DataCopyGraphNode> getCycles() {
		return new CycleDetector<>(graph).findCycles();
	}

	// Builds the graph from the objects and the edges to their configured parent objects
	private void addObjectsToGraph() {
		logger.info("Building the graph of Objects based on their dependency hierarchy");

		buildObjectsMap();

		// Self loops are allowed, so an object listing itself as its parent forms a cycle that
		// ensureNoCycles reports, while a second edge between the same pair is not added.
		graph = GraphTypeBuilder.<DataCopyGraphNode, DataCopyGraphEdge>directed().allowingMultipleEdges(false)
				.allowingSelfLoops(true).edgeClass(DataCopyGraphEdge.class).weighted(false).buildGraph();

		Map<String, DataCopyGraphNode> nodes = Dtils.newMapIgnoreCase();


		// Create all the objects
		for(DataCopyObject object : objects) {
			DataCopyGraphNode node = new DataCopyGraphNode(object.getSource_sobject());
			nodes.put(node.getSobject(), node);
			graph.addVertex(node);
		}

		for(DataCopyObject object : objects) {
			for(String parentObj : object.getParent_objects()) {
				DataCopyGraphEdge edge = new DataCopyGraphEdge(object.getSource_sobject(), parentObj);
				// Parent names are looked up ignoring case among configured objects only.
				DataCopyGraphNode from = nodes.get(edge.getParentSobject());
				DataCopyGraphNode to = nodes.get(edge.getChildSobject());

				graph.addEdge(to, from, edge);
			}
		}
	}
}
