/*
 * Pairs a display label with a cron expression for the predefined-cron picker; getUILabel returns
 * the label, and the cron may be null.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.utils.UILabelProvider;

class CronEntry implements UILabelProvider {
	
	private String label;
	private String cron;

	public CronEntry(String label, String cron) {
		this.label = label;
		this.cron = cron;
	}

	public String getCron() {
		return cron;
	}
	
	@Override
	public String getUILabel() {
		return label;
	}
}
