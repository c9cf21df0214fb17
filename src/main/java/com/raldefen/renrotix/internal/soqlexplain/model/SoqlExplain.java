package com.raldefen.renrotix.internal.soqlexplain.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the REST query explain call: the candidate plans, cheapest first.
 */
public class SoqlExplain {
	private List<Plan> plans = new ArrayList<>();

	public List<Plan> getPlans() {
		return plans;
	}
}
