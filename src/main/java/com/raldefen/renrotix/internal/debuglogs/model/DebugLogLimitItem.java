/*
 * Describes one usage limit at one step of a code unit: its name, maximum, used and remaining
 * counts. Child items let limits be shown as a tree under a root node. Values are set through
 * chained setters that return this.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DebugLogLimitItem implements ChildrenProvider<DebugLogLimitItem> {
	private int stepNum;
	private String codeUnit;
	private String limitName;
	private int max;
	private int used;
	/**
	 * Stored as given; nothing here derives it from max and used, so callers must keep the three
	 * consistent.
	 */
	private int remaining;
	private boolean rootNode;
	/**
	 * Starts empty and is returned directly by getChildren, so callers may add to it in place.
	 */
	private List<DebugLogLimitItem> children = new ArrayList<>();

	public String getCodeUnit() {
		return codeUnit;
	}

	public DebugLogLimitItem setCodeUnit(String codeUnit) {
		this.codeUnit = codeUnit;
		return this;
	}
	
	public String getLimitName() {
		return limitName;
	}

	public DebugLogLimitItem setLimitName(String limitName) {
		this.limitName = limitName;
		return this;
	}

	public int getMax() {
		return max;
	}

	public DebugLogLimitItem setMax(int max) {
		this.max = max;
		return this;
	}

	public int getUsed() {
		return used;
	}

	public DebugLogLimitItem setUsed(int used) {
		this.used = used;
		return this;
	}

	public int getRemaining() {
		return remaining;
	}

	public DebugLogLimitItem setRemaining(int remaining) {
		this.remaining = remaining;
		return this;
	}

	/**
	 * Recomputed on each call from used and max through Utils.calculatePercentage, so it follows
	 * any later setUsed or setMax.
	 */
	public double getUsedPercentage() {
		return Utils.calculatePercentage(getUsed(), getMax());
	}

	public int getStepNum() {
		return stepNum;
	}

	public DebugLogLimitItem setStepNum(int stepNum) {
		this.stepNum = stepNum;
		return this;
	}


	public List<DebugLogLimitItem> getChildren() {
		return children;
	}

	public DebugLogLimitItem setChildren(List<DebugLogLimitItem> children) {
		this.children = children;
		return this;
	}
	
	public boolean isRootNode() {
		return rootNode;
	}

	public DebugLogLimitItem setRootNode(boolean rootNode) {
		this.rootNode = rootNode;
		return this;
	}

}
