/*
 * A callout call-stack entry that names itself from the HTTP method and endpoint in the second
 * pipe-separated part of its details.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

// Parses callout details of the form "...|System.HttpRequest[Endpoint=<url>, Method=<method>]"

public class CalloutRequestEntry extends DebugLogCallStackEntry {
	
	private String method;
	private String url;

	@Override
	public void setDetails(List<DebugLogEntry> prevEntries, String details) {
		super.setDetails(prevEntries, details);
		setCodeUnitType(CodeUnitType.Callout);
		Dtils.runQuietly(() -> {
			// For "7|System.HttpRequest[Endpoint=ep, Method=GET]", splits[1] yields url "ep" and
			// method "GET", so the name becomes "GET ep". If either value is blank, the name
			// becomes "SOAP Call".
			String[] splits = StringUtils.split(details, "|");
			String urlInfo = StringUtils.trim(splits[1]);
			this.url = StringUtils.substringBetween(urlInfo, "[Endpoint=", ", Method=");
			this.method = StringUtils.substringBetween(urlInfo, ", Method=", "]");
			if (!Dtils.isBlank(url) && !Dtils.isBlank(method)) setCodeUnitName(method + " " + url);
			else setCodeUnitName("SOAP Call");
		});
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}
	

}
