/*
 * Holds a fixed catalogue of 34 ready-made GET requests: one to "/services/apexrest" and 33 under
 * "/services/data/v${rf.version}", namely the version root plus one resource path each. Every
 * entry is built with the two-argument RestRequest constructor, so it carries the default JSON
 * Content-Type and Accept headers, no name and no body.
 */
package com.raldefen.renrotix.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;
import com.raldefen.renrotix.internal.restexp.model.RestRequest;

import java.util.List;

/**
 * Serves as a holder for one constant; its field is implicitly public, static and final.
 */
public interface StandardApis {
	/**
	 * The list is built once when the interface is initialized. Each element is a mutable
	 * RestRequest shared by every reader of LIST, so calling a setter on one alters it for all
	 * later readers, for example through an editor that changes a request in place. The
	 * "${rf.version}" token is kept literally in each URL; nothing in this list substitutes it.
	 */
	List<RestRequest> LIST = Dtils
			.listOf(new RestRequest(HttpMethod.GET, "/services/apexrest"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/tooling"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/eclair"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/prechatForms"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/chatter"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/tabs"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/appMenu"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/quickActions"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/queryAll"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/commerce"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/wave"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/analytics"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/search"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/composite"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/parameterizedSearch"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/fingerprint"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/theme"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/nouns"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/event"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/serviceTemplates"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/recent"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/connect"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/licensing"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/limits"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/process"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/async-queries"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/query"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/emailConnect"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/compactLayouts"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/knowledgeManagement"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/sobjects"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/actions"),
					new RestRequest(HttpMethod.GET, "/services/data/v${rf.version}/support"));

}
