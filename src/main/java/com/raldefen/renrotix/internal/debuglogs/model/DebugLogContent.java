/*
 * Holds the parsed entries of one or more debug logs and derives views from them on demand: a
 * nested execution tree, a call stack, code unit lists and aggregates, per-event-type and
 * per-category statistics, limit usage, and error and user-debug text. Each view is built from the
 * entries list on first request and cached in a field. add(DebugLogContent) merges another log and
 * clear() empties everything, and both reset the caches that must be rebuilt. Block execution
 * times, which the code unit aggregates read, are set while the tree is built, so calling getTree
 * before getCodeUnitAggregates gives them values.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogContent {
	
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.metadata.debuglog.model.DebugLogState");
	/**
	 * Entries are kept in log order; every derived view walks this list front to back and depends
	 * on that order.
	 */
	private List<DebugLogEntry> entries = new ArrayList<DebugLogEntry>();
	/**
	 * The views below stay null until first requested; add and clear set some of them back to null
	 * so they are rebuilt.
	 */
	private List<DebugLogEntry> tree;
	private List<DebugLogCallStackItem> callstack;
	private List<DebugLogCallStackEntry> codeUnits;
	private List<DebugLogLimitItem> limitItems;
	private List<DebugLogCodeUnitAggregateEntry> codeUnitAggregates;
	private List<EventTypeStat> eventTypeStats;
	private boolean maxLogReached;
	
	public List<DebugLogEntry> getEntries() {
		return entries;
	}

	/**
	 * Replaces the list but leaves any views already cached in place, so set entries before asking
	 * for derived data.
	 */
	public DebugLogContent setEntries(List<DebugLogEntry> entries) {
		this.entries = entries;
		return this;
	}

	public void add(DebugLogEntry entry) {
		entries.add(entry);
	}

	public boolean isMaxLogReached() {
		return maxLogReached;
	}
	
	public DebugLogContent setMaxLogReached(boolean maxLog) {
		this.maxLogReached = maxLog;
		return this;
	}

	public List<DebugLogEntry> getTree() {
		if(tree == null) {
			tree = buildTree();
		}
		return tree;
	}

	/**
	 * Pairs begin and end events with a stack. A begin node becomes a child of the innermost open
	 * block, or a root when none is open, and then opens a new block. An end node closes the
	 * innermost block and sets its block time. Any other entry becomes a child of the open block,
	 * and entries outside every block are left out of the tree. Example: a begin with unit time 5
	 * closed by an end with unit time 12 gets block time 17.
	 */
	public List<DebugLogEntry> buildTree() {
		List<DebugLogEntry> tree = new ArrayList<>();
		Stack<DebugLogEntry> stack = new Stack<>();
		
		for (DebugLogEntry entry : entries) {
			LogEventType type = entry.getEventType();
			if(type.isBeginNode()) {
				// Children are attached anew on every build, so a rebuild does not add them twice.
				entry.getChildren().clear();
				if(stack.isEmpty()) {
					tree.add(entry);
				}else {
					stack.peek().add(entry);
				}
				stack.push(entry);
			}else if(type.isEndNode()) {
				if(!stack.isEmpty()) {
					stack.peek().setBlockExecutionTime(
							Dtils.firstNotNull(stack.peek().getUnitExecutionTime(), 0L)
									+ Dtils.firstNotNull(entry.getUnitExecutionTime(), 0L));
					stack.pop();
				}else {
					// An end without a matching begin is logged and skipped rather than failing
					// the build.
					logger.warn("Stack is empty while processing entry " + entry);
				}
			}else {
				if(!stack.isEmpty()) {
					stack.peek().add(entry);
				}
			}
		}
		
		// Blocks left open at the end get their time from their children
		for (DebugLogEntry entry : stack) {
			calculateBlockTime(entry);
		}
		
		return tree;
	}
	
	/**
	 * Recursively adds an entry's own unit time (null counts as 0) to its children's block times
	 * and stores the sum on each visited entry; a child that is the entry itself is skipped so the
	 * recursion cannot loop.
	 */
	private long calculateBlockTime(DebugLogEntry entry) {
		long time = Dtils.firstNotNull(entry.getUnitExecutionTime(), 0L);
		for (DebugLogEntry child : entry.getChildren()) {
			if(child == entry) {
				System.err.println("Entry is added to itself! " + entry);
				continue;
			}
			time += calculateBlockTime(child);
		}
		
		entry.setBlockExecutionTime(time);
		return time;
	}

	/**
	 * Prints the tree to standard output, indenting four spaces per nesting level.
	 */
	private void printTree(List<DebugLogEntry> entries, int level) {
		for (DebugLogEntry entry : entries) {
			System.out.println(StringUtils.leftPad("", level * 4) + " " + entry.getEventType());
			printTree(entry.getChildren(), level + 1);
		}
	}
	
	private String userDebugLog;
	
	/**
	 * Rebuilds the text on every call and keeps it in userDebugLog for add() to extend; a null
	 * searcher keeps every user debug entry, and each one is prefixed by a newline.
	 */
	public String getUserDebugLog(Searcher searcher) {
		StringBuilder sb = new StringBuilder();
		entries.stream().filter(item -> item.isUserDebug()).forEach(item -> {
			// Relies on entries that report isUserDebug being UserDebugEntry instances; the cast
			// fails otherwise.
			UserDebugEntry d = (UserDebugEntry) item;
			String details = d.getDebugDetails();
			if(searcher == null || searcher.isMatches(details)) {
				sb.append("\n" + details);
			}
		});
		userDebugLog = sb.toString();
		return userDebugLog;
	}

	//callstack
	
	public List<DebugLogCallStackItem> getCallStack() {
		if(callstack == null) {
			callstack = buildCallStack();
		}
		return callstack;
	}
	
	/**
	 * Works like buildTree but with an explicit list of opening and closing event types, and
	 * EXECUTION_STARTED opens an item named Execution Unit. Opening entries must be
	 * DebugLogCallStackEntry instances for the cast below. A closing event pops the innermost item
	 * whatever type opened it.
	 */
	private List<DebugLogCallStackItem> buildCallStack() {
		List<DebugLogCallStackItem> tree = new ArrayList<>();
		Stack<DebugLogCallStackItem> stack = new Stack<>();
		
		for (DebugLogEntry entry : entries) {
			LogEventType type = entry.getEventType();
			
			DebugLogCallStackItem stackUnit = null;
			
			if(entry.isType(LogEventType.CODE_UNIT_STARTED)
					|| entry.isType(LogEventType.METHOD_ENTRY)
					|| entry.isType(LogEventType.WF_FLOW_ACTION_BEGIN)
					|| entry.isType(LogEventType.SOQL_EXECUTE_BEGIN)
					|| entry.isType(LogEventType.DML_BEGIN)
					|| entry.isType(LogEventType.VALIDATION_RULE)
					|| entry.isType(LogEventType.FLOW_CREATE_INTERVIEW_BEGIN)
					|| entry.isType(LogEventType.FLOW_START_INTERVIEWS_BEGIN)
					|| entry.isType(LogEventType.FLOW_START_INTERVIEW_BEGIN))  {
				stackUnit = new DebugLogCallStackItem().setName(((DebugLogCallStackEntry)entry).getDisplayName());
			}else if(type == LogEventType.EXECUTION_STARTED) {
				stackUnit = new DebugLogCallStackItem().setName("Execution Unit");
			}else if(type == LogEventType.CODE_UNIT_FINISHED 
					|| type == LogEventType.METHOD_EXIT
					|| type == LogEventType.EXECUTION_FINISHED
					|| type == LogEventType.SOQL_EXECUTE_END
					|| type == LogEventType.DML_END
					|| type == LogEventType.VALIDATION_ERROR
					|| type == LogEventType.VALIDATION_FAIL
					|| type == LogEventType.VALIDATION_PASS
					|| type == LogEventType.WF_FLOW_ACTION_END
					|| type == LogEventType.FLOW_START_INTERVIEW_END
					|| type == LogEventType.FLOW_START_INTERVIEWS_END
					|| type == LogEventType.FLOW_CREATE_INTERVIEW_END) {
				if(!stack.isEmpty()) {
					stack.pop();
				}else {
					logger.warn("Stack is empty while processing entry " + entry);
				}
			}
			
			if(stackUnit != null) {
				pushToCallStack(tree, stack, stackUnit);
			}
		}
		
		return tree;
	}

	/**
	 * An ignored item is still pushed so that its closing event pops it, but it is not attached to
	 * its parent, so it and everything nested under it drop out of the result. Items at root level
	 * are never checked against the ignore lists.
	 */
	private void pushToCallStack(List<DebugLogCallStackItem> tree, Stack<DebugLogCallStackItem> stack,
			DebugLogCallStackItem stackUnit) {
		if(stack.isEmpty()) {
			tree.add(stackUnit);
		}else {
			if(!isIgnoreCallStack(stackUnit)) {
				stack.peek().add(stackUnit);
			}
		}
		
		stack.push(stackUnit);
	}

	private List<String> ignoredCallStackNames = Dtils.listOf();
	private List<String> ignoredCallStackNamesStartsWith = Dtils.listOf("Database.", "System.");
	/**
	 * Matches exact names first, then prefixes; for example, a name starting with System. is
	 * ignored.
	 */
	private boolean isIgnoreCallStack(DebugLogCallStackItem entry) {
		if (ignoredCallStackNames.contains(entry.getName())) return true;
		
		for (String startsWithIgnored : ignoredCallStackNamesStartsWith) {
			String entryName = Dtils.emptyIfNull(entry.getName());
			boolean matches = StringUtils.startsWith(entryName, startsWithIgnored);
			if(matches) {
				return true;
			}
		}
		
		return false;
	}
	
	public List<DebugLogCallStackEntry> getCodeUnits(){
		if(codeUnits == null) {
			codeUnits = entries.stream()
					.filter(v -> v instanceof DebugLogCallStackEntry)
					.map(DebugLogCallStackEntry.class::cast)
					.collect(Collectors.toList());
		}
		
		return codeUnits;
	}
	
	/**
	 * Groups code units by type and name: two entries with the same type and name yield one
	 * aggregate whose time stats receive both block times, but only the first occurrence's event
	 * number is recorded. Null block times count as 0, and row counts are collected only from SOQL
	 * begin entries that report them. Results are ordered by comparing their step numbers joined
	 * as CSV text.
	 */
	public List<DebugLogCodeUnitAggregateEntry> getCodeUnitAggregates(){
		if(codeUnitAggregates == null) {
			Map<String, DebugLogCodeUnitAggregateEntry> codeUnitAggsMap = new HashMap<>();
			
			getCodeUnits().forEach(codeUnit -> {
				String key = codeUnit.getCodeUnitType() + "-" + codeUnit.getCodeUnitName();
				DebugLogCodeUnitAggregateEntry entry = codeUnitAggsMap.get(key);
				if(entry == null) {
					entry = new DebugLogCodeUnitAggregateEntry();
					entry.addStepNum(codeUnit.getEventNum());
					entry.setType(codeUnit.getCodeUnitType());
					entry.setName(codeUnit.getCodeUnitName());
					codeUnitAggsMap.put(key, entry);
				}
				
				entry.getTimeStats().accept(codeUnit.getBlockExecutionTime() == null ? 0L : codeUnit.getBlockExecutionTime());
				
				if(codeUnit instanceof SoqlBeginEntry) {
					Integer rows = ((SoqlBeginEntry)codeUnit).getRows();
					if(rows != null) {
						entry.getRowsStats().accept(rows);
					}
				}
			});
			
			codeUnitAggregates = codeUnitAggsMap.values().stream()
					.sorted((o1, o2) -> TypeUtils.compare(Dtils.toCsv(o1.getStepNums()), Dtils.toCsv(o2.getStepNums())))
					.collect(Collectors.toList());
		}
		
		return codeUnitAggregates;
	}
	
	/**
	 * Counts entries, detail bytes (default charset) and unit time per event type, then sets each
	 * type's share of the summed unit time; results are sorted by type name, ignoring case.
	 */
	public List<EventTypeStat> getEventTypeStats() {
		if(eventTypeStats == null) {
			Map<LogEventType, EventTypeStat> statsMap = new HashMap<>();
			
			long totalExecutionTime = 0L;
			for (DebugLogEntry entry : entries) {
				EventTypeStat stats = statsMap.get(entry.getEventType());
				
				if(stats == null) {
					stats = new EventTypeStat();
					stats.setType(entry.getEventType());
					statsMap.put(stats.getType(), stats);
				}
				long unitExecutionTime = entry.getUnitExecutionTime() == null ? 0L : entry.getUnitExecutionTime();
				stats.setCount(stats.getCount() + 1);
				stats.setBytes(stats.getBytes() + (Dtils.isBlank(entry.getDetails()) ? 0 : entry.getDetails().getBytes().length));
				stats.setExecutionTime(stats.getExecutionTime() + unitExecutionTime);
				
				totalExecutionTime += unitExecutionTime;
			}
			
			for (EventTypeStat summaryItem : statsMap.values()) {
				summaryItem.setExecutionTimePern(Utils.calculatePercentage(summaryItem.getExecutionTime(), totalExecutionTime));
			}
			
			this.eventTypeStats = statsMap.values().stream()
					.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getType().name(), o2.getType().name()))
					.collect(Collectors.toList());
		}
		return eventTypeStats;
	}
	
	private DebugLogCategoryOverview categoryOverview;
	
	/**
	 * The first pass groups runs of consecutive entries with the same category, so categories A,
	 * A, B, A give three items. Each item ends at the start time of the entry that breaks the run,
	 * and the last run ends at the last entry's start time. The second pass sums those runs per
	 * category into counts, elapsed time and a percentage of the total.
	 */
	public DebugLogCategoryOverview getCategoryOverview() {
		if(categoryOverview == null) {
			categoryOverview = new DebugLogCategoryOverview();
			
			// Group consecutive entries of the same category into one item
			DebugLogCategoryOverviewItem categoryItem = null;
			for (DebugLogEntry entry : entries) {
				if(categoryItem != null && categoryItem.getCategory() != entry.getEventType().getCategory()) {
					categoryItem.setEndTime(entry.getStartTime());
					categoryOverview.add(categoryItem);
					categoryItem = null;
				}
				
				if(categoryItem == null) {
					categoryItem = new DebugLogCategoryOverviewItem();
					categoryItem.setCategory(entry.getEventType().getCategory());
					categoryItem.setStartTime(entry.getStartTime());
				}
				
				categoryItem.setElapsedTime(categoryItem.getElapsedTime() + 
						(entry.getUnitExecutionTime() == null ? 0L : entry.getUnitExecutionTime()));
			}
			
			// Reached only with a non-empty entries list, so the last-element lookup is in range.
			if(categoryItem != null) {
				categoryItem.setEndTime(entries.get(entries.size()-1).getStartTime());
				categoryOverview.add(categoryItem);
			}
			
			long totalExecutionTime = 0L;
			Map<LogCategory, DebugLogCategoryOverviewSummaryItem> itemsMap = new HashMap<LogCategory, DebugLogCategoryOverviewSummaryItem>();
			for (DebugLogCategoryOverviewItem overviewItem : categoryOverview.getItems()) {
				DebugLogCategoryOverviewSummaryItem sumItem = itemsMap.get(overviewItem.getCategory());
				if (sumItem == null) {
					sumItem = new DebugLogCategoryOverviewSummaryItem();
					sumItem.setCategory(overviewItem.getCategory());
					itemsMap.put(overviewItem.getCategory(), sumItem);
				}

				sumItem.setCount(sumItem.getCount() + 1);
				sumItem.setExecutionTime(sumItem.getExecutionTime() + overviewItem.getElapsedTime());
				
				totalExecutionTime += overviewItem.getElapsedTime();
			}
			
			for (DebugLogCategoryOverviewSummaryItem summaryItem : itemsMap.values()) {
				summaryItem.setExecutionTimePern(Utils.calculatePercentage(summaryItem.getExecutionTime(), totalExecutionTime));
			}
			
			categoryOverview.setSummaryItems(Dtils.listOf(itemsMap.values()));
		}
		
		return categoryOverview;
	}
	
	private String errorLog;
	
	public String getErrorLog() {
		if(errorLog == null) {
			// Each error line reads like [#12 time TYPE] details, and lines are joined by
			// newlines; with no errors this is an empty string, which stays cached because it is
			// not null.
			errorLog = entries.stream().filter(DebugLogEntry::isError).map(entry -> "[#" + entry.getEventNum()
					+ " " + entry.getTimeText() + " " + entry.getEventType() + "] " + entry.getDetails())
					.collect(Collectors.joining("\n"));
		}
		return errorLog;
	}
	
	/**
	 * Each LIMIT_USAGE_FOR_NS entry is labelled with details3 of the latest preceding
	 * CODE_UNIT_STARTED, or null when none came before it.
	 */
	public List<DebugLogLimitItem> getLimitItems() {
		if (limitItems == null) {
			limitItems = new ArrayList<DebugLogLimitItem>();
			DebugLogEntry prevCodeUnit = null;
			for (DebugLogEntry entry : entries) {
				if(entry.getEventType() == LogEventType.CODE_UNIT_STARTED) {
					prevCodeUnit = entry;
				}
				if(entry.getEventType() == LogEventType.LIMIT_USAGE_FOR_NS) {
					limitItems.add(parseLimitText(entry, prevCodeUnit == null ? null : prevCodeUnit.getDetails3(), entry.getDetails()));
				}
			}
		}
		
		return limitItems;
	}

	private Pattern limitLinePattern;
	
	/**
	 * Parses each line of the form name: used out of max. Example: Number of SOQL queries: 3 out
	 * of 100 gives limit Soql Queries, used 3, max 100, remaining 97. The returned root item wraps
	 * these children, sorted by used percentage with the highest first.
	 */
	private DebugLogLimitItem parseLimitText(DebugLogEntry entry, String codeUnit, String text) {
		limitLinePattern = Pattern.compile("(.*): ([0-9]*) out of ([0-9]*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		List<DebugLogLimitItem> items = new ArrayList<DebugLogLimitItem>();
		
		for(String line : text.split("\n")) {
			if(Dtils.isBlank(line) || !line.contains("out of")) continue;
			
			Matcher matcher = limitLinePattern.matcher(line.trim());
			
			if(!matcher.matches()) {
				continue;
			}
			
			DebugLogLimitItem item = new DebugLogLimitItem();
			String limitName = matcher.group(1).replace("Number of", "").replace("Maximum", "").trim();
			
	        item.setStepNum(entry.getEventNum());
			item.setCodeUnit(codeUnit);
	        item.setLimitName(WordUtils.capitalizeFully(limitName));
	        item.setUsed(TypeUtils.toInteger(matcher.group(2)));
	        item.setMax(TypeUtils.toInteger(matcher.group(3)));
	        item.setRemaining(item.getMax() - item.getUsed());
	        items.add(item);
		}
		
		DebugLogLimitItem mainItem = new DebugLogLimitItem();
		mainItem.setRootNode(true);
		mainItem.setStepNum(entry.getEventNum());
		// Falls back to Code Unit #N when no lines parsed or the code unit is blank, then appends
		// details1 in parentheses; (default) is matched ignoring case so it is not wrapped twice.
		mainItem.setCodeUnit(Dtils.firstNotBlank(items.isEmpty() ? null : items.get(0).getCodeUnit(), "Code Unit #" + entry.getEventNum()));
		mainItem.setCodeUnit(mainItem.getCodeUnit() + (entry.getDetails1().equalsIgnoreCase("(default)") ? " (default)" : (" (" + entry.getDetails1() + ")")));
		mainItem.setChildren(items.stream()
		.sorted(TypeUtils.compareReverse(v -> v.getUsedPercentage())).collect(Collectors.toList()));
        return mainItem;
	}
	
	/**
	 * The call stack, code units and limit items are built from this log's own entries before the
	 * new entries are appended, and the other log's lists are then added to them. The tree, stats,
	 * category overview and aggregates are reset and later rebuilt from the combined entries. The
	 * text logs are joined with a newline and trimmed; userDebugLog holds earlier text only if
	 * getUserDebugLog or setUserDebugLog was called.
	 */
	public void add(DebugLogContent newlog) {
		getCallStack().addAll(newlog.getCallStack());
		getCodeUnits().addAll(newlog.getCodeUnits());
		getLimitItems().addAll(newlog.getLimitItems());
		getEntries().addAll(newlog.getEntries());
		this.tree = null;
		this.eventTypeStats = null;
		this.categoryOverview = null;
		this.codeUnitAggregates = null;
		this.rawLog = Dtils.emptyIfNull(rawLog) + "\n" + Dtils.emptyIfNull(newlog.getRawLog());
		this.rawLog = rawLog.trim();
		
		this.userDebugLog = Dtils.emptyIfNull(userDebugLog) + "\n" + Dtils.emptyIfNull(newlog.getUserDebugLog(null));
		this.userDebugLog = userDebugLog.trim();
		this.errorLog = Dtils.emptyIfNull(errorLog) + "\n" + Dtils.emptyIfNull(newlog.getErrorLog());
		this.errorLog = errorLog.trim();
	}
	
	/**
	 * The list getters run first, so any view not yet built is built from the current entries and
	 * then emptied. These views stay cached as empty lists rather than null, so entries added
	 * afterwards with add(entry) do not appear in them.
	 */
	public void clear() {
		getEntries().clear();
		getCallStack().clear();
		getCodeUnits().clear();
		getLimitItems().clear();
		this.tree = null;
		this.eventTypeStats = null;
		this.categoryOverview = null;
		this.codeUnitAggregates = null;
		this.rawLog = null;
		this.errorLog = null;
		this.userDebugLog = null;
	}
	
	private String rawLog;

	public String getRawLog() {
		return rawLog;
	}

	public DebugLogContent setRawLog(String rawLog) {
		this.rawLog = rawLog;
		return this;
	}

	public DebugLogContent setErrorLog(String errorLog) {
		this.errorLog = errorLog;
		return this;
	}

	public DebugLogContent setUserDebugLog(String userDebugLog) {
		this.userDebugLog = userDebugLog;
		return this;
	}
	
}
