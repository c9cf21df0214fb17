/*
 * Renders Pebble templates by name through one shared engine and returns the output as a string.
 * Each template is compiled by engine.getTemplate on first use and kept in a map for later
 * renders.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class TemplateService {

	public static TemplateService instance = new TemplateService();
	
	private Map<String, PebbleTemplate> templatesMap = new HashMap<>();
	private PebbleEngine engine;
	
	private TemplateService() {
		engine = new PebbleEngine.Builder().build();
	}
	
	public String render(String file, Map<String, Object> input) {
		try {
			Writer writer = new StringWriter();
			getTemplate(file).evaluate(writer, input);
			
			return writer.toString();
		} catch (PebbleException | IOException e) {
			throw new SystemException("Exception while rendering template " + file);
		}
	}

	/**
	 * A failed load throws through SysEx.handle and stores nothing, so the next call tries to load
	 * the template again.
	 */
	private PebbleTemplate getTemplate(String file) {
		if(!templatesMap.containsKey(file)) {
			try {
				templatesMap.put(file, engine.getTemplate(file));
			} catch (PebbleException e) {
				throw SysEx.handle(e);
			}
		}
		
		return templatesMap.get(file);
	}
}
