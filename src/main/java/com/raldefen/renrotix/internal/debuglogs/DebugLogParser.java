package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.debuglogs.model.CalloutRequestEntry;
import com.raldefen.renrotix.internal.debuglogs.model.CodeUnitStartedEntry;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLineType;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.renrotix.internal.debuglogs.model.DmlBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.LogEventType;
import com.raldefen.renrotix.internal.debuglogs.model.MethodBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.SoqlBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.SoqlEndEntry;
import com.raldefen.renrotix.internal.debuglogs.model.SoslBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.SoslEndEntry;
import com.raldefen.renrotix.internal.debuglogs.model.UserDebugEntry;
import com.raldefen.renrotix.internal.debuglogs.model.ValidationRuleEntry;
import com.raldefen.renrotix.internal.debuglogs.model.WorkflowActionBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.WorkflowCreateInterviewBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.WorkflowStartInterviewBeginEntry;
import com.raldefen.renrotix.internal.debuglogs.model.WorkflowStartInterviewsBeginEntry;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.renrotix.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse given debug logs file and build the model contents
 * 
 * Heart of this class is parseEntry method which parses a particular log entry
 * line and returns DebugLogEntry
 * 
 * As the parsing takes place, it builds up the model using a stack of open
 * (begin) entries:<br>
 * if entry is begin node, push it<br>
 * if entry is end node, pop its matching begin node<br>
 * otherwise add entry to the entry on top of the stack<br>
 * <br>
 * Each entry's unit execution time is the difference between its start time and
 * the start time of the next entry.
 */
public class DebugLogParser
{
	static private final Logger logger = LoggerFactory.getLogger(DebugLogParser.class);
	
	/**
	 * Groups are time text, the number in parentheses, the event name and "|rest". DOTALL lets an
	 * entry joined with continuation lines by "\n" still match. Example: "12:34:56.7
	 * (1234)|USER_DEBUG|x" gives "12:34:56.7", "1234", "USER_DEBUG" and "|x".
	 */
	private Pattern logEntryPattern = Pattern.compile("([0-9][0-9]:[0-9][0-9]:[0-9][0-9].[0-9][0-9]?[0-9]?) \\(([0-9]*)\\)?\\|([\\w]*)(\\|(.*))?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private Map<LogEventType, Class<?>> typeToClsMapping;
	
	/**
	 * Parse log for given input. Input can have one more files let's get contents
	 * 
	 * @param input
	 * @param mon
	 */
	public DebugLogContent parse(DebugLogEditorInput input, IProgressMonitor mon) 
	{
		// A single file is parsed with its tree built; several files are each parsed without a
		// tree and added to one content.
		if(input.getFiles().size() == 1) return parse(input.getFiles().get(0), input.getOptions(), mon);
		
		DebugLogContent content = new DebugLogContent();
		for (File file : input.getFiles())
		{
			try (FileReader fr  = new FileReader(file)) {
				DebugLogContent membContent = parseInternal(fr, input.getOptions(), false, mon);
				
				content.add(membContent);
				
			} catch (IOException e) {
				throw SysEx.handle(e);
			}
		}
		
		
		return content;
	}
	
	/**
	 * Parse given file input
	 * 
	 * @param file
	 * @param mon
	 */
	public DebugLogContent parse(File file, OpenDebugLogsOptions options, IProgressMonitor mon) 
	{
		try (FileReader fr  = new FileReader(file)) {
			return parse(fr, options, mon);
		} catch (IOException e) {
			throw SysEx.handle(e);
		}
	}
	
	/**
	 * Parse given log content lines
	 * 
	 * @param reader
	 * @param options
	 * @return parsed content with its tree built
	 */
	public DebugLogContent parse(Reader reader, OpenDebugLogsOptions options, IProgressMonitor mon)
	{
		return parseInternal(reader, options, true, mon);
	}
	
	/**
	 * Parse given log content lines
	 * 
	 * @param reader
	 * @param options
	 * @param buildTree
	 * @return parsed content
	 */
	private DebugLogContent parseInternal(Reader reader, OpenDebugLogsOptions options, boolean buildTree, IProgressMonitor mon)
	{
		// A null options value falls back to the defaults.
		options = Dtils.firstNotNull(options, new OpenDebugLogsOptions());
		
		typeToClsMapping = Dtils.mapOf(
			LogEventType.CODE_UNIT_STARTED, CodeUnitStartedEntry.class,
			
			//Methods
			LogEventType.METHOD_ENTRY, MethodBeginEntry.class,
	
			//Query entries
			LogEventType.SOQL_EXECUTE_BEGIN, SoqlBeginEntry.class,
			LogEventType.SOQL_EXECUTE_END, SoqlEndEntry.class,
			LogEventType.VALIDATION_RULE, ValidationRuleEntry.class,
			
			//DML
			LogEventType.DML_BEGIN, DmlBeginEntry.class,
			
			//Debug
			LogEventType.USER_DEBUG, UserDebugEntry.class,
			
			//Callout
			LogEventType.CALLOUT_REQUEST, CalloutRequestEntry.class,
			
			//SOSL
			LogEventType.SOSL_EXECUTE_BEGIN, SoslBeginEntry.class,
			LogEventType.SOSL_EXECUTE_END, SoslEndEntry.class,
			
			//Flows
			LogEventType.WF_FLOW_ACTION_BEGIN, WorkflowActionBeginEntry.class,
			LogEventType.FLOW_CREATE_INTERVIEW_BEGIN, WorkflowCreateInterviewBeginEntry.class,
			LogEventType.FLOW_START_INTERVIEWS_BEGIN, WorkflowStartInterviewsBeginEntry.class,
			LogEventType.FLOW_START_INTERVIEW_BEGIN, WorkflowStartInterviewBeginEntry.class
		);
		
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		
		StringBuilder rawContent = new StringBuilder(), entryContent = null;
		DebugLogContent content = new DebugLogContent();
		
		//Let's use stack to track execution time. If we want to track time of nested invocations /
		//execution start-/ end- time should be maintained in a stack and use stack head for time
		//calculation
		Stack<DebugLogEntry> executionTimeStack = new Stack<>();
		
		try 
		{	
			while ((line = br.readLine()) != null)
			{
				if(mon.isCanceled())
				{
					// Cancelling returns what was parsed so far; the pending entry is not added
					// and the raw log is not set.
					content.setMaxLogReached(true);
					return content;
				}
				
				switch(determineLineType(line)) 
				{
					case ENTRY:
						
						// An entry is only complete when the next entry line starts, because
						// continuation lines are appended to it until then.
						if(entryContent != null) {
							createAndAdd(rawContent, entryContent, content, executionTimeStack, options);
						}
						
						entryContent = new StringBuilder(line);
						break;
					
					case PREV_ENTRY_DATA:
						
						// Lines before the first entry have no entry to attach to and are dropped.
						if(entryContent != null) entryContent.append("\n").append(line);
						break;
						
					case MAX_LOG:
						content.setMaxLogReached(true);
						break;
						
					default:
					case EMPTY:
					case EXECUTE_ANONYMOUS:
						break;
				}
			}
		}
		catch(Exception e) {
			throw new RuntimeException("Exception while parsing the debug log", e);
		}
		
		//Process last entry
		if(entryContent != null && Dtils.isNotBlank(entryContent.toString())) 
		{
			createAndAdd(rawContent, entryContent, content, executionTimeStack, options);
		}
		
		content.setRawLog(rawContent.toString());
		
		if(buildTree) content.buildTree();
		
		return content;
	}

	/**
	 * Create entry and update execution time details
	 * 
	 * @param rawContent
	 * @param entryContent
	 * @param content
	 * @param executionTimeStack
	 * @param options
	 */
	private void createAndAdd(StringBuilder rawContent, StringBuilder entryContent, DebugLogContent content, Stack<DebugLogEntry> executionTimeStack, OpenDebugLogsOptions options)
	{
		DebugLogEntry entry = parseEntry(content.getEntries(), entryContent.toString());
		
		// Numbers count only entries kept in content, so an entry dropped as unimportant gives its
		// number to the next kept one.
		if(entry == null) return;
		else entry.setEventNum(content.getEntries().size()  + 1);
				
		//post processing operations
		DebugLogEntry prevEntry = getPrevEntry(content.getEntries(), 1);
		// The expected order is VALIDATION_RULE, VALIDATION_FORMULA, VALIDATION_PASS, so the pass
		// status belongs to the entry two back.
		DebugLogEntry prevEntry2 = getPrevEntry(content.getEntries(), 2);
		DebugLogEntry prevEntry3 = getPrevEntry(content.getEntries(), 3);
		
		//Update soql queries results whenever newly added entry ends soql execution
		if(entry.isType(LogEventType.SOQL_EXECUTE_END) && !executionTimeStack.isEmpty()
				&& executionTimeStack.peek().isType(LogEventType.SOQL_EXECUTE_BEGIN))
		{
			((SoqlBeginEntry) executionTimeStack.peek()).setRows((((SoqlEndEntry) (entry)).getRows())); 
		}
		
		//Handle  Validation rule
		if(entry.isType(LogEventType.VALIDATION_FORMULA) 
				&& prevEntry != null && prevEntry.isType(LogEventType.VALIDATION_RULE))
		{
			((ValidationRuleEntry) prevEntry).setRule(entry.getDetails());
		}
		
		//Update validation passed status if previous but 1 entry has validation status
		if(entry.isType(LogEventType.VALIDATION_PASS) 
				&& prevEntry2 != null && prevEntry2.isType(LogEventType.VALIDATION_RULE))
		{
			((ValidationRuleEntry) prevEntry2).setPassed(true);
		}
		
		//Set execution time to previous item
		if(prevEntry != null 
				&& prevEntry.getStartTime() != null && entry.getStartTime() != null)
		{
			// Example: an entry at (1000) followed by one at (1500) gets a unit execution time of
			// 500.
			prevEntry.setUnitExecutionTime(entry.getStartTime() - prevEntry.getStartTime());
		}
		
		//Push into execution stack
		if(entry.getEventType().isBeginNode() || entry.isType(LogEventType.VALIDATION_RULE)) 
		{
			// VALIDATION_RULE is not a begin node but is pushed so the entries after it nest under
			// it.
			executionTimeStack.push(entry);
		}
		//Pop out the last pushed one
		else if(entry.getEventType().isEndNode()) 
		{
			if(!executionTimeStack.isEmpty())
			{
				DebugLogEntry beginEntry = executionTimeStack.peek();

				// Only pop when the top of the stack is the begin type this end type closes; any
				// other end entry leaves the stack as is and is only logged.
				if(beginEntry.getEventType() == entry.getEventType().getBeginNode()) {

					//Some times the method exit does not having matching begin because debug log file ended abruptly!
					//Or some times, method exit without method enter in case
					//method enter may denoted with logic number yet the following exit may not have
					//Example, on MethodA entry method entry happens with nn as logic number. Then from method A
					//MethodB entry happens (can contain logic number). Now, when MethodB exits method exit event does 
					//not have logic number in case
					//This logic determines if all are fine
					Integer entryCodeNum = Dtils.tryOf(() -> TypeUtils.toInteger(entry.getDetails1())).orElse(-1);
					Integer beginEntryCodeNum = Dtils.tryOf(() -> TypeUtils.toInteger(beginEntry.getDetails1())).orElse(-1);
					boolean isCodeNumMatch = beginEntryCodeNum.equals(entryCodeNum);
					
					//If they are different then it should be method exit node
					if(entry.getEventType() == LogEventType.METHOD_EXIT && !isCodeNumMatch) {
						
						if(entry.getEventType() == LogEventType.METHOD_EXIT) {
							entry.setEventType(LogEventType.METHOD_EXIT_EXTRA);
						}
						else {
							logger.warn("Found out of place end node " + entry);
						}
					}
					else {
						executionTimeStack.pop();
					}
				}
				else {
					logger.warn("While parsing " + entry + ", expected its being node to be " + entry.getEventType().getBeginNode() + " but found " + beginEntry + "! Stack at this time " + executionTimeStack.toString());
				}
			}
		}
		else
		{	
			//Here entry is a regular entry which needed to be associated with a parent. Parent 
			//is top of the stack
			if(!executionTimeStack.isEmpty()) {
				executionTimeStack.peek().add(entry);
			}
			else if(entry.getEventType() == LogEventType.USER_INFO)
			{
				//A user-info entry without parent is expected, don't warn
			}
			else {
				logger.warn("While parsing " + entry + ", expected stack be not empty but it is!");
			}
		}
		
		// Stack handling above runs even for entries dropped here, so an unimportant begin entry
		// can still become the parent of later entries.
		if(!(options.isIgnoreUnimportant() && entry.getEventType().isUnimportant())) {
			content.add(entry);
			rawContent.append(entryContent.toString()).append("\n");
		}
	}

	/**
	 * Get the entry at given position back from the end, or null if there are not that many
	 * 
	 * @param prev
	 * 
	 */
	private DebugLogEntry getPrevEntry(List<DebugLogEntry> entries, int prev)
	{
		if(!entries.isEmpty() && entries.size() >= prev) {
			return entries.get(entries.size() -  prev);
		}
		return null;
	}

	/**
	 * Parse given line and return its equivalent Java bean object
	 * 
	 * @param line
	 * @return the parsed entry, or null if the line is not a log entry
	 */
	private DebugLogEntry parseEntry(List<DebugLogEntry> prevEntries, String line) 
	{
		Matcher matcher = logEntryPattern.matcher(line);
		
		if(!matcher.matches()) return null;
		
		// Event names not in LogEventType become UNKNOWN; the raw name is kept below.
		LogEventType eventType = Dtils.tryOf(() -> LogEventType.valueOf(matcher.group(3))).orElse(LogEventType.UNKNOWN);
		DebugLogEntry entry = createDebugLogEntry(eventType);
		
		entry.setEventType(eventType);
		entry.setTimeText(matcher.group(1));
		entry.setStartTime(TypeUtils.toLong(StringUtils.remove(StringUtils.remove(matcher.group(2), "("), ")").trim()));
		
		// Group 4 is null when nothing follows the event name, and removeStart then passes null on
		// as the details.
		entry.setDetails(prevEntries, StringUtils.removeStart(matcher.group(4), "|"));
		
		if(entry.getEventType() == LogEventType.UNKNOWN) entry.setEventTypeString(matcher.group(3));
		
		return entry;
	}

	/**
	 * Create new entry of given event type
	 * 
	 * @param eventType
	 * @return the new entry
	 */
	private DebugLogEntry createDebugLogEntry(LogEventType eventType)
	{
		// Event types missing from the mapping are created as a plain DebugLogEntry.
		return (DebugLogEntry) Dtils.newInstance((Class) Dtils.firstNotNull(typeToClsMapping.get(eventType), DebugLogEntry.class));
	}

	/**
	 * Determine the line type
	 * 
	 * @param line
	 * @return the line type
	 */
	private DebugLineType determineLineType(String line) 
	{
		if(StringUtils.isEmpty(line)) return DebugLineType.EMPTY;
		
		// Size limit markers start with "***", so they are checked before any other pattern.
		if(line.contains("*********** MAXIMUM DEBUG LOG SIZE REACHED ***********"))
		{
			return DebugLineType.MAX_LOG;
		}
		
		if(line.startsWith("***") && line.contains("bytes of detailed log"))
		{
			return DebugLineType.MAX_LOG;
		}
		
		if(line.startsWith("Execute Anonymous:")) return DebugLineType.EXECUTE_ANONYMOUS;
		
		// Lines starting with two digits, a dot and a digit are headers and are skipped by the
		// parse loop.
		if(line.matches("[0-9][0-9]\\.[0-9].*")) return DebugLineType.HEADER;
		
		
		if(line.matches("[0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9]([0-9])?([0-9])?.*"))
		{
			return DebugLineType.ENTRY;
		}
		
		// Any other line is taken as part of a multi-line entry, such as a long debug message.
		return DebugLineType.PREV_ENTRY_DATA;
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException 
	{
	}
}
