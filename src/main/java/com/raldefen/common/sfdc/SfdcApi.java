/*
 * Describes the sobjects of one org through SfdcPartnerApi and caches the results for the life of
 * this object. Full descriptions are built per name on first request, while the describeGlobal
 * summaries for all sobjects are fetched once, on the first summary lookup. Both caches match
 * names ignoring case, and both methods are synchronized so concurrent callers share a single
 * fetch.
 */
package com.raldefen.common.sfdc;

import com.raldefen.common.sfdc.internal.SfdcObjectsBuilder;
import com.raldefen.common.sfdc.internal.SfdcPartnerApi;
import com.raldefen.common.sfdc.model.ObjectType;
import com.raldefen.common.sfdc.model.SfdcApiOptions;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectSummary;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;

import java.util.Map;
import java.util.TreeMap;

/**
 * Cached sobject descriptions of one org, read through the partner API.
 */
public class SfdcApi {
	private final SfdcPartnerApi partnerApi;
	private final SfdcObjectsBuilder objectsBuilder = new SfdcObjectsBuilder();
	private final Map<String, Sobject> sobjects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, SobjectSummary> summaries;

	public SfdcApi(SfdcSessionManager sessionManager, SfdcApiOptions options) {
		this.partnerApi = new SfdcPartnerApi(sessionManager, options);
	}

	public synchronized Sobject getSobject(String name) {
		// Names differing only in case share one entry; if the describe throws, nothing is cached
		// and the next call tries again.
		return sobjects.computeIfAbsent(name, n -> objectsBuilder.createSobjectAndChildren(partnerApi.describeSObject(n)));
	}

	/**
	 * The describeGlobal entry of the sobject, or null when the org has no such sobject.
	 */
	public synchronized SobjectSummary getSobjectSummary(String name) {
		// Null marks that describeGlobal has not run yet; a failure inside the loop leaves a
		// partly filled map in place.
		if (summaries == null) {
			summaries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (DescribeGlobalSObjectResult res : partnerApi.describeGlobal().getSobjects()) {
				summaries.put(res.getName(), new SobjectSummary().setName(res.getName()).setCreateable(res.isCreateable())
						.setUpdateable(res.isUpdateable()).setObjectType(getObjectType(res)));
			}
		}
		return summaries.get(name);
	}

	private static ObjectType getObjectType(DescribeGlobalSObjectResult res) {
		String name = res.getName().toLowerCase();
		if (res.isCustomSetting())
			return ObjectType.custom_settings;
		for (ObjectType type : ObjectType.values()) {
			// The suffix constant's name is compared with the end of the lowercased sobject name;
			// the first matching constant in declaration order wins, and custom settings are
			// decided before any suffix.
			if (type.getSuffix() != null && name.endsWith(type.getSuffix().name()))
				return type;
		}
		// Without a matching suffix, the describe's custom flag chooses between custom and
		// standard data.
		return res.isCustom() ? ObjectType.custom_data : ObjectType.standard_data;
	}
}
