/*
 * Produces a local HTML page of Salesforce object reference docs for an object name and returns
 * two addresses: the public docs page to open externally and a file URL of the generated page.
 * getDocsUrl first discovers the docs version, then fills the name and version into each content
 * URL of urlFormats in turn, keeps the body of the first non-blank JSON response, wraps it in the
 * light or dark template, writes it to the common temp directory and caches the pair. The shared
 * instance keeps version and cache for the program's lifetime.
 */
package com.raldefen.renrotix.ui.editor.objecteditor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectDocService {
	private static final Logger logger = LoggerFactory.getLogger(ObjectDocService.class);

	/**
	 * Shared singleton; the private constructor means every caller uses the same version and docs
	 * cache.
	 */
	public static ObjectDocService instance = new ObjectDocService();
	private String version;
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

	// pairs of external page url and document content url
	private List<Pair<String, String>> urlFormats = Dtils.listOf(
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/sforce_api_objects_${objectLowerCase}.htm",
					"https://developer.salesforce.com/docs/get_document_content/api/sforce_api_objects_${objectLowerCase}.htm/en-us/${version}"),
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.api.meta/api/${objectLowerCase}.htm",
					"https://developer.salesforce.com/docs/get_document_content/api/${objectLowerCase}.htm/en-us/${version}"),
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.api_meta.meta/api_meta/meta_${objectLowerCase}.htm",
					"https://developer.salesforce.com/docs/get_document_content/api_meta/meta_${objectLowerCase}.htm/en-us/${version}"),
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.api_tooling.meta/api_tooling/tooling_api_objects_${objectLowerCase}.htm",
					"https://developer.salesforce.com/docs/get_document_content/api_tooling/tooling_api_objects_${objectLowerCase}.htm/en-us/${version}"),

			new Pair<>("",
					// don't open link
					"https://developer.salesforce.com/docs/get_document_content/apexcode/apex_class_Metadata_${object}.htm/en-us/${version}"),

			// Platform event object
			new Pair<>("https://developer.salesforce.com/docs/atlas.en-us.platform_events.meta/platform_events/sforce_api_objects_${objectLowerCase}.htm",
					"https://developer.salesforce.com/docs/get_document_content/platform_events/sforce_api_objects_${objectLowerCase}.htm/en-us/${version}")

	);

	/**
	 * Light-theme page shell; the base element makes relative links and images in the fetched body
	 * resolve against the Salesforce developer site, and the body placeholder receives the fetched
	 * content.
	 */
	private String docsTemplate = "<!DOCTYPE html> "//
			+ "<html lang=\"en\"> "//
			+ "<head> "//
			+ "<base href=\"https://developer.salesforce.com/\" /> "//
			+ "<meta charset=\"UTF-8\" /> " //
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" /> " //
			+ "<title>Salesforce Object Docs</title> " + "<style> "//
			+ ".box.message.info, .box.message.confirm, .box.message.warn, .box.message.guidedTour, .box.message.alert, .btb.callout.box.guidedTour { padding: 8px 35px 8px 14px; margin-bottom: 23px; text-shadow: 0 1px 0 rgba(255, 255, 255, 0.5); background-color: #fcf8e3; border: 1px solid #fbeed5; -webkit-border-radius: 4px; -moz-border-radius: 4px; border-radius: 4px; color: #c09853; padding-top: 14px; padding-bottom: 14px; overflow: hidden; *overflow: visible; zoom: 1; margin-top: 15px; } "
			+ "li.li { padding: 3px 0;} "//
			+ "* { line-height: 23px; font-family: \"Trebuchet MS\", \"Lucida Sans Unicode\", \"Lucida Grande\", \"Lucida Sans\", Arial, sans-serif; color: #444; } "//
			+ "table { border-spacing: 1; border-collapse: collapse; background: white; border-radius: 2px; overflow: hidden; width: 100%; margin: 0 auto; position: relative; } "//
			+ "table * { position: relative; } " + "table th { background-color: #eee; } "//
			+ "table tr, table th, table td { border: #ccc solid 1px; } "//
			+ "table td, table th { padding: 8px; } "//
			+ "table tbody tr { height: 50px; } "//
			+ "table tbody tr:last-child { border: 0; } "//
			+ "table td, table th { text-align: left; } "//
			+ "table td.l, table th.l { text-align: right; } "//
			+ "table td.c, table th.c { text-align: center; } "//
			+ "table td.r, table th.r { text-align: center; } "//
			+ ".table100-head th { line-height: 1.2; font-weight: unset; } "//
			+ "tbody tr { line-height: 1.2; font-weight: unset; } "//
			+ "tbody tr:hover {background-color: #f9f9f9; cursor: pointer; } "//
			+ "dd.dd { padding-top: 3px; padding-bottom: 15px; margin-left: 25px; } "//
			+ "h4 { margin-top: 10px; margin-bottom: 10px; } "//
			+ "</style> " + "</head> " + "<body> " + "${body} " + "</body> " + "</html>";

	/**
	 * Dark-theme counterpart chosen when Utils.isDarkMode is true at generation time, with the
	 * same body placeholder but dark backgrounds and light text.
	 */
	private String docsTemplateDark = "<!DOCTYPE html> "//
			+ "<html lang=\"en\"> "//
			+ "<head> "//
			+ "<base href=\"https://developer.salesforce.com/\" /> "//
			+ "<meta charset=\"UTF-8\" /> " //
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" /> " //
			+ "<title>Salesforce Object Docs</title> " //
			+ "    <style> "//
			+ "html, body {background-color: #2f2f2f; } "//
			+ "pre, pre * {font-family: monospace;} "//
			+ "li, li span, pre, h4, dt, dd, td, th, code, samp, p, span, div, a, h1, h2, h3 {color: #eeeeee; } "//
			+ ".box.message.info, .box.message.confirm, .box.message.warn, .box.message.guidedTour, .box.message.alert, .btb.callout.box.guidedTour {padding: 8px 35px 8px 14px; margin-bottom: 23px; text-shadow: 0 1px 0 rgba(255, 255, 255, 0.5); background-color: #5f5f5f; border: 1px solid #fbeed5; -webkit-border-radius: 4px; -moz-border-radius: 4px; border-radius: 4px; color: #c09853; padding-top: 14px; padding-bottom: 14px; overflow: hidden; *overflow: visible; zoom: 1; margin-top: 15px; } "//
			+ "li.li {padding: 3px 0; } "//
			+ "* {line-height: 23px; font-family: 'Trebuchet MS', 'Lucida Sans Unicode', 'Lucida Grande', 'Lucida Sans', Arial, sans-serif; color: #444; } "//
			+ "table {border-spacing: 1; border-collapse: collapse; background: #2f2f2f; border-radius: 2px; overflow: hidden; width: 100%; margin: 0 auto; position: relative; } "//
			+ "table * {position: relative; } "//
			+ "table th {background-color: #2f2f2f; } "//
			+ "table tr, table th, table td {border: #ccc solid 1px; } "//
			+ "table td, table th {padding: 8px; } "//
			+ "table tbody tr {height: 50px; } "//
			+ "table tbody tr:last-child {border: 0; } "//
			+ "table td, table th {text-align: left; } "//
			+ "table td.l, table th.l {text-align: right; } "//
			+ "table td.c, table th.c {text-align: center; } "//
			+ "table td.r, table th.r {text-align: center; } "//
			+ ".table100-head th {line-height: 1.2; font-weight: unset; } "//
			+ "tbody tr {line-height: 1.2; font-weight: unset; } "//
			+ "tbody tr:hover {background-color: #4f4f4f; cursor: pointer; } "//
			+ "dd.dd {padding-top: 3px; padding-bottom: 15px; margin-left: 25px; } "//
			+ "h4 {margin-top: 10px; margin-bottom: 10px; } "//
			+ "</style> " //
			+ "</head> " //
			+ "<body> " + "${body} " + "</body> " //
			+ "</html>";

	/**
	 * Keyed case-insensitively by object name, plus a .dark suffix in dark mode, so light and dark
	 * pages are cached apart and Account and account share one entry.
	 */
	private Map<String, Pair<String, String>> docsCache = Dtils.newMapIgnoreCase();

	private ObjectDocService() {
	}

	/**
	 * Only hits the network while version is still null; once set, later calls return at once.
	 */
	private void initDocsVersion() {
		if (version == null) {
			String content = RestClient.INSTANCE.httpGet("https://developer.salesforce.com/docs/");
			// the docs version is read from the docs_version meta tag, falling back to the bundled version
			version = StringUtils.substringBefore(content, "' name='docs_version'>");
			version = StringUtils.substringAfterLast(version, "<meta content='");
			// Any result not exactly five characters long, such as leftover text when the marker
			// is missing, is replaced by ReleaseInfo.DOCS_VERSION.
			if (version.length() != 5) {
				version = ReleaseInfo.DOCS_VERSION;
			}
		}
	}

	/**
	 * Unless force is set, a cached pair for the same name and theme is returned with no network
	 * access. For example Account in dark mode uses cache key Account.dark and writes
	 * object-docs/account-dark.html under the common temp directory.
	 */
	public Pair<String, String> getDocsUrl(String sobjName, boolean force, IProgressMonitor monitor) {

		String cacheKey = Utils.isDarkMode() ? sobjName + ".dark" : sobjName;
		if (!force && docsCache.containsKey(cacheKey)) {
			return docsCache.get(cacheKey);
		}

		String sobjNameLowerCase = sobjName.toLowerCase();
		initDocsVersion();
		Map<String, Object> vars = Dtils.mapOf("object", sobjName, "objectLowerCase", sobjNameLowerCase, "version", version);
		String body = null;
		String externalUrl = null;
		// Names containing a double underscore skip every remote lookup, so such objects always
		// get the not-available page and a null external URL.
		if (!sobjName.contains("__")) {
			for (Pair<String, String> urlFormat : urlFormats) {
				String url = Dtils.replaceVars(urlFormat.getRight(), vars);
				try {
					String content = RestClient.INSTANCE.httpGet(url);
					// An empty response means this format has no page for the object, so the next
					// format is tried.
					if (Dtils.isBlank(content)) {
						continue;
					}
					// The response is JSON whose content field holds the HTML fragment; the
					// external URL comes from the same pair, so both belong to the format that
					// answered.
					Map<String, Object> map = JsonMapper.INSTANCE.toObject(content);
					body = TypeUtils.toString(map.get("content"));
					externalUrl = Dtils.replaceVars(urlFormat.getLeft(), vars);
					break;
				} catch (Exception e) {
					// A failure in one format is logged and the loop moves on; if none succeeds,
					// body and externalUrl stay null.
					logger.error("Error loading the object docs from url " + url, e);
				}
			}
		}
		// A null or blank body falls back to a short not-available message, so a page is written
		// even when nothing was fetched.
		String docs = Dtils.replaceVar(Utils.isDarkMode() ? docsTemplateDark : docsTemplate, "body",
				Dtils.firstNotBlank(body, "Documentation not available for object " + sobjName));

		// The file name is lower-cased with a -dark suffix in dark mode, matching the theme split
		// of the cache key.
		String file = workspace.getCommonTempDir() + "/object-docs/" + sobjNameLowerCase + (Utils.isDarkMode() ? "-dark" : "") + ".html";

		Dtils.writeFile(file, docs);

		Pair<String, String> urls = new Pair<>(externalUrl, "file://" + file);
		// The pair is cached even when nothing was fetched, so later non-forced calls reuse it
		// until force is passed.
		docsCache.put(cacheKey, urls);
		return urls;
	}
}
