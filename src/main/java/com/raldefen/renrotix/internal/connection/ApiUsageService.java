/*
 * Counts API calls per connection and persists the counts to a per-connection stats file in the
 * workspace. Stats are loaded into connsMap on first access and then served from memory. Every
 * change writes the file and publishes Stats_Updated. Increments are queued onto a single daemon
 * thread so that callers never wait for file I/O, and the increment, delete and load paths all
 * take this object's lock.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.ApiUsageEntry;
import com.raldefen.renrotix.internal.connection.model.ConnectionStats;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiUsageService {

	private static final Logger logger = LoggerFactory.getLogger(ApiUsageService.class);

	public static ApiUsageService instance = new ApiUsageService();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	/**
	 * Holds the names of connections already cleaned in this process; only the keys matter, and
	 * the values are empty strings.
	 */
	private Map<String, String> connectionStatsStatus = new HashMap<String, String>();
	/**
	 * Throttle for Connection_StatsUpdated: the time of the last publish and the minimum gap
	 * between publishes, in milliseconds.
	 */
	private long lastUpdateTime = 0;
	private long updateInterval = 1000;
	/**
	 * These are plain HashMaps guarded by this service's lock. The incrementApi updates touch them
	 * only on the single writer thread.
	 */
	private Map<Connection, ConnectionStats> connsMap = new HashMap<>();
	/**
	 * A single daemon worker runs submitted increments one at a time in submission order and does
	 * not keep the JVM alive.
	 */
	private ThreadPoolExecutor statusWriter = (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
			new ThreadFactoryBuilder().setNameFormat("ApiUsageService-%d").setDaemon(true).build());

	private ApiUsageService() {

	}

	/**
	 * Reads the stats file once per connection, starting empty if the read returns null, then
	 * caches that object in connsMap. Later calls return the cached instance, so every change must
	 * go through saveStats to reach disk.
	 */
	private synchronized ConnectionStats getStats(Connection conn) {
		if (!connsMap.containsKey(conn)) {
			ConnectionStats stats = workspace.readObjectIgnoreErrors(workspace.getConnStatsFile(conn),
					ConnectionStats.class);
			if (stats == null) {
				stats = new ConnectionStats();
			}

			connsMap.put(conn, stats);
		}
		return connsMap.get(conn);
	}

	public List<ApiUsageEntry> getApiUsage(Connection conn) {
		return getStats(conn).getApiUsage();
	}

	public int getApiUsageToday(Connection conn) {
		return getStats(conn).getApiUsageToday();
	}

	/**
	 * Asks the user for confirmation through Utils.openQuestion before touching any data.
	 */
	public void deleteUsage(Connection conn, List<ApiUsageEntry> selections) {
		if (!Utils.openQuestion("Deleted entries",
				"Are you sure you want to deleted selected [" + selections.size() + "] usage entries?")) {
			return;
		}

		// Entries are matched by date plus type: an entry with date D and type query has the key
		// "D-query". Any stored entry with the same pair is removed, whether or not it is the same
		// object that was selected.
		Map<String, String> toBeDeleted = new HashMap<>();
		for (ApiUsageEntry entry : selections) {
			toBeDeleted.put(getApiUsageEntryKey(entry), "");
		}

		// Filtering and saving happen under the lock, so a queued increment cannot interleave and
		// save a list that still holds the deleted entries.
		synchronized (this) {
			ConnectionStats stats = getStats(conn);
			stats.setApiUsage(stats.getApiUsage().stream().filter(item -> !toBeDeleted.containsKey(getApiUsageEntryKey(item)))
					.collect(Collectors.toList()));
			saveStats(conn, stats);
		}

	}

	private String getApiUsageEntryKey(ApiUsageEntry entry) {
		return entry.getDate() + "-" + entry.getType();
	}

	public void incrementApi(Connection conn, String type) {
		incrementApi(conn, type, 1);
	}

	public void incrementApi(Connection conn, String type, int by) {
		// A null connection is ignored, so callers need not check for it.
		if (conn == null) {
			return;
		}

		// Dont use common pool. Use single thread for the entire app
		statusWriter.submit(() -> {
			try {
				// The lock shared with getStats and deleteUsage makes the read-modify-save of this
				// connection's stats atomic.
				synchronized (this) {
					ConnectionStats stats = getStats(conn);
					stats.incrementApi(type, by);

					// Old stats are cleaned up once per connection
					if (!connectionStatsStatus.containsKey(conn.getName())) {
						// Keyed by connection name and never cleared here, so cleanupOldStats runs
						// only on the first increment per name in a process.
						connectionStatsStatus.put(conn.getName(), "");
						stats.cleanupOldStats();
					}
					saveStats(conn, stats);
				}

				// Runs outside the lock; lastUpdateTime is read and written only on the writer
				// thread. Example: the first increment publishes, because lastUpdateTime starts at
				// 0; one 400 ms later is skipped; one 1,200 ms after the first publishes.
				if (System.currentTimeMillis() - lastUpdateTime > updateInterval) {
					EventService.instance.publish(Events.Connection_StatsUpdated, conn);
					lastUpdateTime = System.currentTimeMillis();
				}
			} catch (Exception e) {
				// Without this catch, submit would keep the exception in the unread Future and
				// nothing would be logged.
				logger.error("Exception while logging the api usage", e);
			}
		});
	}

	private void saveStats(Connection conn, ConnectionStats stats) {
		workspace.saveObject(workspace.getConnStatsFile(conn), stats);
		Dtils.runQuietly(() -> EventService.instance.publish(Events.Stats_Updated));
	}

	public String getUsageStats(List<ApiUsageEntry> selections) {
		// Counts 3, 5 and 7 give "Count: 3, Min: 3, Max: 7, Sum: 15". An empty list yields
		// Integer.MAX_VALUE as the min and Integer.MIN_VALUE as the max, as IntSummaryStatistics
		// reports when it has no values.
		IntSummaryStatistics summary = selections.stream().collect(Collectors.summarizingInt(item -> item.getCount().intValue()));
		return "Count: " + selections.size() + ", Min: " + summary.getMin() + ", Max: " + summary.getMax() + ", Sum: "
				+ (int) summary.getSum();
	}

}
