/*
 * Tracks API calls per type per day in a synchronized list, and locks the list explicitly around
 * compound steps. incrementApi finds or creates today's entry for a type and adds to it.
 * cleanupOldStats trims the list to the last 30 days. getApiUsageToday sums today's counts across
 * all types.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class ConnectionStats implements JsonSerializable {

	private List<ApiUsageEntry> apiUsage = Collections.synchronizedList(new ArrayList<ApiUsageEntry>());

	private int prevValue;

	/**
	 * Runs the lookup and the add under one lock, so two threads cannot both create an entry for
	 * the same type on the same day. Type names match ignoring case.
	 */
	public void incrementApi(String type, int by) {
		synchronized (apiUsage) {
			ApiUsageEntry usage = getApiUsageEntryForToday(type);
			if (usage == null) {
				usage = new ApiUsageEntry(LocalDate.now(), type, 0L);
				apiUsage.add(usage);
			}
			usage.setCount(usage.getCount() + by);
		}
	}

	/**
	 * Java monitors are reentrant, so taking the lock again here while incrementApi already holds
	 * it does not block.
	 */
	private ApiUsageEntry getApiUsageEntryForToday(String type) {
		ApiUsageEntry entry;
		synchronized (apiUsage) {
			entry = apiUsage.stream()
					.filter(item -> item.getDate().equals(LocalDate.now()) && type.equalsIgnoreCase(item.getType()))
					.findFirst().orElseGet(() -> null);
		}
		return entry;
	}

	public List<ApiUsageEntry> getApiUsage() {
		return apiUsage;
	}

	public ConnectionStats setApiUsage(List<ApiUsageEntry> apiUsage) {
		this.apiUsage = Collections.synchronizedList(apiUsage);
		return this;
	}

	public void cleanupOldStats() {
		Dtils.runQuietly(() -> {
			synchronized (apiUsage) {
				// Keeps entries dated strictly after today minus 30 days. On the 31st, an entry
				// from the 1st is dropped and one from the 2nd is kept.
				List<ApiUsageEntry> kept = apiUsage.stream()
						.filter(item -> item.getDate().isAfter(LocalDate.now().minusDays(30)))
						.collect(Collectors.toList());
				apiUsage.retainAll(kept);
			}
		});
	}

	/**
	 * Streams the list without taking its lock. If the stream throws, the last computed total is
	 * returned instead. The long sum is narrowed to int.
	 */
	public int getApiUsageToday() {
		try {
			AtomicLong counter = new AtomicLong();
			apiUsage.stream().filter(api -> api.getDate().isEqual(LocalDate.now()))
					.forEach(api -> counter.addAndGet(api.getCount()));
			prevValue = counter.intValue();
		} catch (Exception e) {
			// ignore
		}
		return prevValue;
	}

}
