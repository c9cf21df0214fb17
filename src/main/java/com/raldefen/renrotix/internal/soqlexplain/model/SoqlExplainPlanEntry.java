/*
 * Common base for plan and note rows; isNote tells them apart.
 */
package com.raldefen.renrotix.internal.soqlexplain.model;

public abstract class SoqlExplainPlanEntry {
	public abstract boolean isNote();
}
