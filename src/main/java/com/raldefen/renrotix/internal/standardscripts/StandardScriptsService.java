/*
 * Downloads a JSON catalog of standard scripts over HTTP when the singleton is first built and
 * keeps it in a field that getContent returns; refresh downloads it again and replaces the field.
 * Any failure while fetching or parsing is logged, and an empty content object is stored in its
 * place; that object's category list is null.
 */
package com.raldefen.renrotix.internal.standardscripts;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.standardscripts.model.SfdcScriptsContent;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardScriptsService {
	
	private static final String CONTENT_URL = "https://content.example/sfdc-scripts/master/sfdc-scripts.json";
	
	private static final Logger logger = LoggerFactory.getLogger(StandardScriptsService.class);
	
	/**
	 * Built during class initialization, so the first use of this class blocks on the HTTP
	 * download.
	 */
	public static final StandardScriptsService instance = new StandardScriptsService();
	
	private SfdcScriptsContent content;
	
	private StandardScriptsService() {
		this.content = getContentFromServer();
	}
	
	public SfdcScriptsContent getContent() {
		return content;
	}
	
	/**
	 * The monitor argument is not used; the call blocks until the download finishes or fails.
	 */
	public SfdcScriptsContent refresh(IProgressMonitor monitor) {
		this.content = getContentFromServer();
		return content;
	}
	
	private SfdcScriptsContent getContentFromServer() {
		try {
			return JsonMapper.INSTANCE.toObject(RestClient.INSTANCE.httpGet(CONTENT_URL), SfdcScriptsContent.class);
		} catch (Exception e) {
			logger.warn("Exception while loading the standard scripts from github url " + CONTENT_URL, e);
			return new SfdcScriptsContent();
		}
	}

}
