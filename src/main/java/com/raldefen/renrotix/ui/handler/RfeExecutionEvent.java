/*
 * Wraps an Eclipse ExecutionEvent together with a case-insensitive parameter map. When the
 * triggering SWT event carries RfeCommandParams as its data, the constructor adopts that map
 * instead.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;

public class RfeExecutionEvent {
	private ExecutionEvent event;
	private Map<String, Object> params = Dtils.newMapIgnoreCase();
	
	public RfeExecutionEvent(ExecutionEvent event) {
		super();
		this.event = event;
		if (getEventData() instanceof RfeCommandParams) {
			this.setParams(((RfeCommandParams) getEventData()).getParams());
		}
	}

	public RfeExecutionEvent setParams(Map<String, Object> params) {
		this.params = params;
		return this;
	}
	
	public Map<String, Object> getParams() {
		return params;
	}

	public ExecutionEvent getEvent() {
		return event;
	}
	
	public Object getParam(String key) {
		return params.get(key);
	}

	public Object getEventData() {
		// Returns null when there is no wrapped event or no trigger, which lets the constructor
		// run its instanceof test without further checks.
		if (event == null || ((Event) event.getTrigger()) == null) return null;
		return ((Event) event.getTrigger()).data;
	}
	
	
}
