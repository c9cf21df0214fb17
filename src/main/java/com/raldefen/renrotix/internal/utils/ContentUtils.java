/*
 * Maps MIME content types to their file extensions through one static table, built once when the
 * class loads and only read afterwards. getExtension goes from a type to its first listed
 * extension, and getContentType goes from an extension back to the first type whose list holds it.
 * normalizeExtension combines getExtension with hasExtension to append an extension to a file name
 * when the name does not already end in one that belongs to the type. Every lookup is a linear
 * scan over the table's keys, so the cost grows with the number of entries.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.utils.Dtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Content type utilities
 */
public class ContentUtils {
	/**
	 * This initial map is replaced by the static block below.
	 */
	private static Map<String, List<String>> contentTypeToExtnMap = new HashMap<>();

	static {
		// A map keeps one list per key, so the repeated application/rtf entries
		// collapse into one. "bin" also appears under
		// binary/octet-stream, so its reverse lookup depends on iteration order.
		contentTypeToExtnMap = Dtils.mapOf(
				"text/plain",                                   Dtils.listOf("txt"), 
				"application/msword",                           Dtils.listOf("doc", "dot"), 
				"application/vnd.ms-excel",                     Dtils.listOf("xls", "xlt", "xla"), 
				"application/rtf",                              Dtils.listOf("rtf"), 
				"audio/aac",                                    Dtils.listOf("aac"), 
				"application/x-abiword",                        Dtils.listOf("abw"), 
				"application/octet-stream",                     Dtils.listOf("bin", "arc"), 
				"video/x-msvideo",                              Dtils.listOf("avi"), 
				"application/vnd.amazon.ebook",                 Dtils.listOf("azw"), 
				"application/x-bzip",                           Dtils.listOf("bz"), 
				"application/x-bzip2",                          Dtils.listOf("bz2"), 
				"application/x-csh",                            Dtils.listOf("csh"), 
				"text/css",                                     Dtils.listOf("css"), 
				"text/csv",                                     Dtils.listOf("csv"), 
				"application/vnd.ms-fontobject",                Dtils.listOf("eot"), 
				"application/epub+zip",                         Dtils.listOf("epub"), 				
				"image/gif",                                    Dtils.listOf("gif"), 
				"text/html",                                    Dtils.listOf("html", "htm"), 
				"image/x-icon",                                 Dtils.listOf("ico"), 
				"text/calendar",                                Dtils.listOf("ics"), 
				"application/java-archive",                     Dtils.listOf("jar"), 
				"image/jpeg",                                   Dtils.listOf("jpg", "jpeg"), 
				"application/javascript",                       Dtils.listOf("js"), 
				"application/json",                             Dtils.listOf("json"), 
				"audio/midi",                                   Dtils.listOf("midi", "mid"), 
				"video/mpeg",                                   Dtils.listOf("mpeg"), 
				"application/vnd.apple.installer+xml",          Dtils.listOf("mpkg"), 
				"application/vnd.oasis.opendocument.presentation", Dtils.listOf("odp"), 	
				"application/vnd.oasis.opendocument.spreadsheet",    Dtils.listOf("ods"), 	
				"application/vnd.oasis.opendocument.text",      Dtils.listOf("odt"), 
				"audio/ogg",                                    Dtils.listOf("oga"), 
				"video/ogg",                                    Dtils.listOf("ogv"), 
				"application/ogg",                              Dtils.listOf("ogx"), 
				"font/otf",                                     Dtils.listOf("otf"), 
				"image/png",                                    Dtils.listOf("png"), 
				"application/pdf",                              Dtils.listOf("pdf"), 
				"application/vnd.ms-powerpoint",                Dtils.listOf("ppt", "pot", "pps", "ppa"), 
				"application/x-rar-compressed",                 Dtils.listOf("rar"), 
				"application/rtf",                              Dtils.listOf("rtf"), 
				"application/x-sh",                             Dtils.listOf("sh"), 
				"image/svg+xml",                                Dtils.listOf("svg"), 
				"application/x-shockwave-flash",                Dtils.listOf("swf"), 
				"application/x-tar",                            Dtils.listOf("tar"), 
				"image/tiff",                                   Dtils.listOf("tiff", "tif"), 
				"application/typescript",                       Dtils.listOf("ts"), 
				"font/ttf",                                     Dtils.listOf("ttf"), 
				"application/vnd.visio",                        Dtils.listOf("vsd"), 
				"audio/x-wav",                                  Dtils.listOf("wav"), 
				"audio/webm",                                   Dtils.listOf("weba"), 
				"video/webm",                                   Dtils.listOf("webm"), 
				"image/webp",                                   Dtils.listOf("webp"), 
				"font/woff",                                    Dtils.listOf("woff"), 
				"font/woff2",                                   Dtils.listOf("woff2"), 
				"application/xhtml+xml",                        Dtils.listOf("xhtml"), 
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document", Dtils.listOf("docx"),
				"application/vnd.openxmlformats-officedocument.wordprocessingml.template", Dtils.listOf("dotx"),
				"application/vnd.ms-word.document.macroEnabled.12", Dtils.listOf("docm"),
				"application/vnd.ms-word.template.macroEnabled.12", Dtils.listOf("dotm"),
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Dtils.listOf("xlsx"),
				"application/vnd.openxmlformats-officedocument.spreadsheetml.template", Dtils.listOf("xltx"),
				"application/vnd.ms-excel.sheet.macroEnabled.12", Dtils.listOf("xlsm"),
				"application/vnd.ms-excel.template.macroEnabled.12", Dtils.listOf("xltm"),
				"application/vnd.ms-excel.addin.macroEnabled.12", Dtils.listOf("xlam"),
				"application/vnd.ms-excel.sheet.binary.macroEnabled.12", Dtils.listOf("xlsb"),
				"application/vnd.openxmlformats-officedocument.presentationml.presentation", Dtils.listOf("pptx"),
				"application/vnd.openxmlformats-officedocument.presentationml.template", Dtils.listOf("potx"),
				"application/vnd.openxmlformats-officedocument.presentationml.slideshow", Dtils.listOf("ppsx"),
				"application/vnd.ms-powerpoint.addin.macroEnabled.12", Dtils.listOf("ppam"),
				"application/vnd.ms-powerpoint.presentation.macroEnabled.12", Dtils.listOf("pptm"),
				"application/vnd.ms-powerpoint.template.macroEnabled.12", Dtils.listOf("potm"),
				"application/vnd.ms-powerpoint.slideshow.macroEnabled.12", Dtils.listOf("ppsm"),
				"application/xml",                              Dtils.listOf("xml"), 
				"application/vnd.mozilla.xul+xml",              Dtils.listOf("xul"), 
				"application/zip",                              Dtils.listOf("zip"), 
				"binary/octet-stream",                          Dtils.listOf("bin"), 
				"application/x-7z-compressed",                  Dtils.listOf("7z")
				);
	}

	/** Get file extension given the content type value */
	public static String getExtension(String inContentType) {
		// Linear, case-insensitive scan returning the first listed extension, so "IMAGE/JPEG"
		// gives "jpg". A null argument throws NullPointerException. A value with parameters such
		// as "text/plain; charset=utf-8" matches nothing and gives null.
		for (String contentType : contentTypeToExtnMap.keySet()) {
			if (inContentType.equalsIgnoreCase(contentType)) {
				// Only the first entry of the list is returned, so "application/msword" gives
				// "doc", never "dot", and "text/html" gives "html".
				return contentTypeToExtnMap.get(contentType).get(0);
			}
		}

		// Reached for any type missing from the table, such as "application/x-unknown".
		return null;
	}
	
	
	/** Get contentType given the extension */
	public static String getContentType(String extn) {
		// Keys are tried in the map's iteration order and the first list that holds the extension
		// wins, so both "doc" and "dot" give "application/msword".
		for (String contentType : contentTypeToExtnMap.keySet()) {
			// The extension is lowercased to match the lowercase lists, so "JPEG" gives
			// "image/jpeg". A leading dot is not stripped, so ".png" gives null. A null argument
			// throws.
			if (contentTypeToExtnMap.get(contentType).contains(extn.toLowerCase())) {
				// Returns the key as it is stored in the table, lowercase, whatever the case of
				// the argument.
				return contentType;
			}
		}

		// Reached for an extension no list holds, such as "exe".
		return null;
	}

	/** Normalize filename by appending a missing extension */
	public static String normalizeExtension(String fileName, String contentType) {
		// Null or blank inputs are returned unchanged, including null.
		if(StringUtils.isBlank(fileName) || StringUtils.isBlank(contentType)) {
			// This check must come first: getExtension would throw on a null content type.
			return fileName;
		}
		
		// Can be null here, for an unknown content type, which the blank test below handles.
		String extn = ContentUtils.getExtension(contentType);
		// The check ignores case and accepts any listed extension: "report" with application/pdf
		// becomes "report.pdf", and "photo.JPG" with image/jpeg is kept. An unknown type leaves the
		// name as is.
		if(! StringUtils.isBlank(extn) && ! hasExtension(fileName, contentType)) {
			// A single dot is added between the name and the extension, so "invoice" with
			// application/zip becomes "invoice.zip".
			return fileName + "." + extn;
		}
		
		// Reached both when the name already has a matching extension and when the type maps to no
		// extension.
		return fileName;
	}

	/**
	 * True only when the part of the name after its last dot is one of the extensions listed for
	 * the given content type.
	 */
	private static boolean hasExtension(String fileName, String contentType) {
		// With no dot, substringAfterLast gives an empty string, which no list holds, so "report"
		// counts as having no extension. "photo.JPG" gives "jpg".
		String suffix = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
		for (String type : contentTypeToExtnMap.keySet()) {
			// Only the given type's own list counts, so "notes.txt" with application/pdf returns
			// false and becomes "notes.txt.pdf". A ".dot" name with application/msword returns
			// true because every listed extension is accepted, not just the first.
			if (type.equalsIgnoreCase(contentType) && contentTypeToExtnMap.get(type).contains(suffix)) {
				return true;
			}
		}
		// Also reached when the content type is not in the table at all.
		return false;
	}
}
