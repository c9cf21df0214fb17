/*
 * Catalogues the event types that can appear in a debug log. Each type carries a LogCategory, an
 * optional level string and an optional flag marking it unimportant. A type that closes a span
 * names its opening type as beginNode, and the constructor writes the reverse link into that
 * opening type's endNode. The pairs are therefore wired once, while the enum initialises, in
 * declaration order. Callers then use isBeginNode, isEndNode or isStandalone to decide whether an
 * entry opens a span, closes one or stands alone. UNKNOWN is declared last, under SYSTEM, with no
 * level and no link.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

public enum LogEventType {

	/**
	 * Each constant passes its category first; after that, a String sets levelLogged, a
	 * LogEventType names the begin node this type closes, and a boolean sets unimportant, and
	 * which of these follow picks the overload.
	 */
	CODE_UNIT_STARTED(LogCategory.SYSTEM, "All"),
	/**
	 * Naming CODE_UNIT_STARTED makes CODE_UNIT_FINISHED an end node, and through the constructor
	 * it also makes CODE_UNIT_STARTED a begin node whose getEndNode returns CODE_UNIT_FINISHED. A
	 * begin node has to be declared above the type that names it, because an enum constant cannot
	 * refer to one declared later.
	 */
	CODE_UNIT_FINISHED(LogCategory.SYSTEM, "All", CODE_UNIT_STARTED),
	EXECUTION_STARTED(LogCategory.SYSTEM, "All"),
	EXECUTION_FINISHED(LogCategory.SYSTEM, "All", EXECUTION_STARTED),
	/**
	 * The level strings are free text rather than LogLevel values: "All" and "Unknown" have no
	 * matching LogLevel constant.
	 */
	APP_CONTAINER_INITIATED(LogCategory.WAVE, "Unknown"),
	ASSET_DIFF_DETAIL(LogCategory.WAVE, "Unknown"),
	ASSET_DIFF_SUMMARY(LogCategory.WAVE, "Unknown"),
	BULK_COUNTABLE_STATEMENT_EXECUTE(LogCategory.APEX_CODE, "Unknown"),
	BULK_HEAP_ALLOCATE(LogCategory.APEX_CODE, "Finest"),
	CALLOUT_REQUEST(LogCategory.CALLOUT, "Info"),
	CALLOUT_REQUEST_FINALIZE(LogCategory.CALLOUT, "Unknown"),
	CALLOUT_REQUEST_PREPARE(LogCategory.CALLOUT, "Unknown"),
	/**
	 * CALLOUT_RESPONSE closes CALLOUT_REQUEST. CALLOUT_REQUEST_PREPARE and
	 * CALLOUT_REQUEST_FINALIZE name no begin node and no type names them, so both are standalone.
	 */
	CALLOUT_RESPONSE(LogCategory.CALLOUT, "Info", CALLOUT_REQUEST),
	CONSTRUCTOR_ENTRY(LogCategory.APEX_CODE, "Fine"),
	CONSTRUCTOR_EXIT(LogCategory.APEX_CODE, "Fine", CONSTRUCTOR_ENTRY),
	CUMULATIVE_LIMIT_USAGE(LogCategory.APEX_PROFILING, "Info"),
	CUMULATIVE_LIMIT_USAGE_END(LogCategory.APEX_PROFILING, "Info", CUMULATIVE_LIMIT_USAGE),
	CUMULATIVE_PROFILING(LogCategory.APEX_PROFILING, "Fine"),
	/**
	 * CUMULATIVE_PROFILING_BEGIN is the begin node for CUMULATIVE_PROFILING_END;
	 * CUMULATIVE_PROFILING above it is linked to neither and stays standalone.
	 */
	CUMULATIVE_PROFILING_BEGIN(LogCategory.APEX_PROFILING, "Fine"),
	CUMULATIVE_PROFILING_END(LogCategory.APEX_PROFILING, "Fine", CUMULATIVE_PROFILING_BEGIN),
	DML_BEGIN(LogCategory.DB, "Info"),
	DML_END(LogCategory.DB, "Info", DML_BEGIN),
	DUPLICATE_DETECTION_BEGIN(LogCategory.SYSTEM, "Unknown"),
	DUPLICATE_DETECTION_END(LogCategory.SYSTEM, "Unknown", DUPLICATE_DETECTION_BEGIN),
	DUPLICATE_DETECTION_MATCH_INVOCATION_DETAILS(LogCategory.SYSTEM, "Unknown"),
	DUPLICATE_DETECTION_MATCH_INVOCATION_SUMMARY(LogCategory.SYSTEM, "Unknown"),
	DUPLICATE_DETECTION_RULE_INVOCATION(LogCategory.SYSTEM, "Unknown"),
	DUPLICATE_RULE_FILTER(LogCategory.SYSTEM, "Unknown"),
	DUPLICATE_RULE_FILTER_RESULT(LogCategory.SYSTEM, "Unknown"),
	DUPLICATE_RULE_FILTER_VALUE(LogCategory.SYSTEM, "Unknown"),
	EMAIL_QUEUE(LogCategory.APEX_CODE, "Info"),
	ENTERING_MANAGED_PKG(LogCategory.APEX_CODE, "Fine"),
	EVENT_SERVICE_PUB_BEGIN(LogCategory.WORKFLOW, "Unknown"),
	EVENT_SERVICE_PUB_DETAIL(LogCategory.WORKFLOW, "Unknown"),
	EVENT_SERVICE_PUB_END(LogCategory.WORKFLOW, "Unknown", EVENT_SERVICE_PUB_BEGIN),
	EVENT_SERVICE_SUB_BEGIN(LogCategory.WORKFLOW, "Unknown"),
	EVENT_SERVICE_SUB_DETAIL(LogCategory.WORKFLOW, "Unknown"),
	EVENT_SERVICE_SUB_END(LogCategory.WORKFLOW, "Unknown", EVENT_SERVICE_SUB_BEGIN),
	EXCEPTION_THROWN(LogCategory.APEX_CODE, "Info"),
	FATAL_ERROR(LogCategory.APEX_CODE, "Error"),
	FLOW_ACTIONCALL_DETAIL(LogCategory.WORKFLOW, "Finer"),
	FLOW_ASSIGNMENT_DETAIL(LogCategory.WORKFLOW, "Finer"),
	FLOW_BULK_ELEMENT_BEGIN(LogCategory.WORKFLOW, "Fine"),
	/**
	 * From FLOW_BULK_ELEMENT_DETAIL onward no constant passes a level string, so getLevelLogged
	 * returns null for all of them.
	 */
	FLOW_BULK_ELEMENT_DETAIL(LogCategory.WORKFLOW),
	FLOW_BULK_ELEMENT_END(LogCategory.WORKFLOW, FLOW_BULK_ELEMENT_BEGIN),
	FLOW_CREATE_INTERVIEW_BEGIN(LogCategory.WORKFLOW),
	FLOW_CREATE_INTERVIEW_END(LogCategory.WORKFLOW, FLOW_CREATE_INTERVIEW_BEGIN),
	FLOW_CREATE_INTERVIEW_ERROR(LogCategory.WORKFLOW),
	FLOW_ELEMENT_BEGIN(LogCategory.WORKFLOW),
	FLOW_ELEMENT_DEFERRED(LogCategory.WORKFLOW),
	FLOW_ELEMENT_END(LogCategory.WORKFLOW, FLOW_ELEMENT_BEGIN),
	FLOW_ELEMENT_ERROR(LogCategory.WORKFLOW),
	FLOW_ELEMENT_FAULT(LogCategory.WORKFLOW),
	FLOW_INTERVIEW_PAUSED(LogCategory.WORKFLOW),
	FLOW_INTERVIEW_RESUMED(LogCategory.WORKFLOW),
	FLOW_LOOP_DETAIL(LogCategory.WORKFLOW),
	FLOW_RULE_DETAIL(LogCategory.WORKFLOW),
	FLOW_START_INTERVIEW_BEGIN(LogCategory.WORKFLOW),
	FLOW_START_INTERVIEW_END(LogCategory.WORKFLOW, FLOW_START_INTERVIEW_BEGIN),
	FLOW_START_INTERVIEWS_BEGIN(LogCategory.WORKFLOW),
	FLOW_START_INTERVIEWS_END(LogCategory.WORKFLOW, FLOW_START_INTERVIEWS_BEGIN),
	FLOW_START_INTERVIEWS_ERROR(LogCategory.WORKFLOW),
	FLOW_SUBFLOW_DETAIL(LogCategory.WORKFLOW),
	FLOW_VALUE_ASSIGNMENT(LogCategory.WORKFLOW),
	FLOW_WAIT_EVENT_RESUMING_DETAIL(LogCategory.WORKFLOW),
	FLOW_WAIT_EVENT_WAITING_DETAIL(LogCategory.WORKFLOW),
	FLOW_WAIT_RESUMING_DETAIL(LogCategory.WORKFLOW),
	FLOW_WAIT_WAITING_DETAIL(LogCategory.WORKFLOW),
	/**
	 * Only the HEAP_, SYSTEM_ and VARIABLE_ types and STATEMENT_EXECUTE are flagged unimportant;
	 * BULK_HEAP_ALLOCATE is not.
	 */
	HEAP_ALLOCATE(LogCategory.APEX_CODE, true),
	HEAP_DEALLOCATE(LogCategory.APEX_CODE, true),
	HEAP_DUMP(LogCategory.APEX_CODE, true),
	IDEAS_QUERY_EXECUTE(LogCategory.DB),
	INVOCABLE_ACTION_DETAIL(LogCategory.WORKFLOW),
	INVOCABLE_ACTION_ERROR(LogCategory.WORKFLOW),
	JSON_DIFF_DETAIL(LogCategory.WAVE),
	JSON_DIFF_SUMMARY(LogCategory.WAVE),
	LIMIT_USAGE(LogCategory.APEX_PROFILING),
	LIMIT_USAGE_FOR_NS(LogCategory.APEX_PROFILING),
	MATCH_ENGINE_BEGIN(LogCategory.SYSTEM),
	MATCH_ENGINE_END(LogCategory.SYSTEM, MATCH_ENGINE_BEGIN),
	MATCH_ENGINE_INVOCATION(LogCategory.SYSTEM),
	METHOD_ENTRY(LogCategory.APEX_CODE),
	METHOD_EXIT(LogCategory.APEX_CODE, METHOD_ENTRY),
	METHOD_EXIT_EXTRA(LogCategory.APEX_CODE),
	ORG_CACHE_GET_BEGIN(LogCategory.APEX_CODE),
	ORG_CACHE_GET_END(LogCategory.APEX_CODE, ORG_CACHE_GET_BEGIN),
	ORG_CACHE_MEMORY_USAGE(LogCategory.APEX_CODE),
	ORG_CACHE_PUT_BEGIN(LogCategory.APEX_CODE),
	ORG_CACHE_PUT_END(LogCategory.APEX_CODE, ORG_CACHE_PUT_BEGIN),
	ORG_CACHE_REMOVE_BEGIN(LogCategory.APEX_CODE),
	ORG_CACHE_REMOVE_END(LogCategory.APEX_CODE, ORG_CACHE_REMOVE_BEGIN),
	POP_TRACE_FLAGS(LogCategory.SYSTEM),
	PUSH_NOTIFICATION_INVALID_APP(LogCategory.APEX_CODE),
	PUSH_NOTIFICATION_INVALID_CERTIFICATE(LogCategory.APEX_CODE),
	PUSH_NOTIFICATION_INVALID_NOTIFICATION(LogCategory.APEX_CODE),
	PUSH_NOTIFICATION_NO_DEVICES(LogCategory.APEX_CODE),
	PUSH_NOTIFICATION_NOT_ENABLED(LogCategory.APEX_CODE),
	PUSH_NOTIFICATION_SENT(LogCategory.APEX_CODE),
	PUSH_TRACE_FLAGS(LogCategory.SYSTEM),
	QUERY_MORE_BEGIN(LogCategory.DB),
	QUERY_MORE_END(LogCategory.DB, QUERY_MORE_BEGIN),
	QUERY_MORE_ITERATIONS(LogCategory.DB),
	REFERENCED_OBJECT_LIST(LogCategory.APEX_PROFILING),
	RULES_EXECUTION_DETAIL(LogCategory.WAVE),
	RULES_EXECUTION_SUMMARY(LogCategory.WAVE),
	SAVEPOINT_ROLLBACK(LogCategory.DB),
	SAVEPOINT_SET(LogCategory.DB),
	SCRIPT_EXECUTION(LogCategory.APEX_CODE),
	SESSION_CACHE_GET_BEGIN(LogCategory.APEX_CODE),
	SESSION_CACHE_GET_END(LogCategory.APEX_CODE, SESSION_CACHE_GET_BEGIN),
	SESSION_CACHE_MEMORY_USAGE(LogCategory.APEX_CODE),
	SESSION_CACHE_PUT_BEGIN(LogCategory.APEX_CODE),
	SESSION_CACHE_PUT_END(LogCategory.APEX_CODE, SESSION_CACHE_PUT_BEGIN),
	SESSION_CACHE_REMOVE_BEGIN(LogCategory.APEX_CODE),
	SESSION_CACHE_REMOVE_END(LogCategory.APEX_CODE, SESSION_CACHE_REMOVE_BEGIN),
	SLA_END(LogCategory.WORKFLOW),
	SLA_EVAL_MILESTONE(LogCategory.WORKFLOW),
	SLA_NULL_START_DATE(LogCategory.WORKFLOW),
	SLA_PROCESS_CASE(LogCategory.WORKFLOW),
	SOQL_EXECUTE_BEGIN(LogCategory.DB),
	SOQL_EXECUTE_END(LogCategory.DB, SOQL_EXECUTE_BEGIN),
	SOSL_EXECUTE_BEGIN(LogCategory.DB),
	SOSL_EXECUTE_END(LogCategory.DB, SOSL_EXECUTE_BEGIN),
	STACK_FRAME_VARIABLE_LIST(LogCategory.APEX_PROFILING),
	STATEMENT_EXECUTE(LogCategory.APEX_CODE, true),
	STATIC_VARIABLE_LIST(LogCategory.APEX_PROFILING),
	SYSTEM_CONSTRUCTOR_ENTRY(LogCategory.SYSTEM, true),
	/**
	 * This overload both links to a begin node and sets unimportant, so SYSTEM_CONSTRUCTOR_ENTRY
	 * becomes a begin node that is also unimportant.
	 */
	SYSTEM_CONSTRUCTOR_EXIT(LogCategory.SYSTEM, SYSTEM_CONSTRUCTOR_ENTRY, true),
	SYSTEM_METHOD_ENTRY(LogCategory.SYSTEM, true),
	SYSTEM_METHOD_EXIT(LogCategory.SYSTEM, SYSTEM_METHOD_ENTRY, true),
	SYSTEM_MODE_ENTER(LogCategory.SYSTEM, true),
	/**
	 * SYSTEM_MODE_EXIT names no begin node, so SYSTEM_MODE_ENTER and SYSTEM_MODE_EXIT are both
	 * standalone.
	 */
	SYSTEM_MODE_EXIT(LogCategory.SYSTEM, true),
	TEMPLATE_PROCESSING_ERROR(LogCategory.WAVE),
	TEMPLATED_ASSET(LogCategory.WAVE),
	TESTING_LIMITS(LogCategory.APEX_PROFILING),
	TOTAL_EMAIL_RECIPIENTS_QUEUED(LogCategory.APEX_PROFILING),
	TRANSFORMATION_SUMMARY(LogCategory.WAVE),
	USER_DEBUG(LogCategory.APEX_CODE),
	USER_DEBUG_DEBUG(LogCategory.APEX_CODE),
	USER_DEBUG_ERROR(LogCategory.APEX_CODE),
	USER_DEBUG_FINE(LogCategory.APEX_CODE),
	USER_DEBUG_FINER(LogCategory.APEX_CODE),
	USER_DEBUG_FINEST(LogCategory.APEX_CODE),
	USER_DEBUG_INFO(LogCategory.APEX_CODE),
	USER_DEBUG_WARN(LogCategory.APEX_CODE),
	VALIDATION_RULE(LogCategory.VALIDATION),
	/**
	 * VALIDATION_ERROR, VALIDATION_FAIL and VALIDATION_PASS all name VALIDATION_RULE, and each
	 * constructor call overwrites VALIDATION_RULE's endNode. VALIDATION_PASS, declared last, is
	 * the one getEndNode returns, yet all three report isEndNode and return VALIDATION_RULE from
	 * getBeginNode.
	 */
	VALIDATION_ERROR(LogCategory.VALIDATION, VALIDATION_RULE),
	VALIDATION_FAIL(LogCategory.VALIDATION, VALIDATION_RULE),
	VALIDATION_FORMULA(LogCategory.VALIDATION),
	VALIDATION_PASS(LogCategory.VALIDATION, VALIDATION_RULE),
	VARIABLE_ASSIGNMENT(LogCategory.APEX_CODE, true),
	VARIABLE_SCOPE_BEGIN(LogCategory.APEX_CODE, true),
	VARIABLE_SCOPE_END(LogCategory.APEX_CODE, true),
	VF_APEX_CALL(LogCategory.APEX_CODE),
	VF_APEX_CALL_END(LogCategory.VISUALFORCE),
	VF_APEX_CALL_START(LogCategory.VISUALFORCE),
	VF_DESERIALIZE_CONTINUATION_STATE_BEGIN(LogCategory.VISUALFORCE),
	VF_DESERIALIZE_CONTINUATION_STATE_END(LogCategory.VISUALFORCE, VF_DESERIALIZE_CONTINUATION_STATE_BEGIN),
	VF_DESERIALIZE_VIEWSTATE_BEGIN(LogCategory.VISUALFORCE),
	VF_DESERIALIZE_VIEWSTATE_END(LogCategory.VISUALFORCE, VF_DESERIALIZE_VIEWSTATE_BEGIN),
	VF_EVALUATE_FORMULA_BEGIN(LogCategory.VISUALFORCE),
	VF_EVALUATE_FORMULA_END(LogCategory.VISUALFORCE, VF_EVALUATE_FORMULA_BEGIN),
	VF_PAGE_MESSAGE(LogCategory.APEX_CODE),
	VF_SERIALIZE_CONTINUATION_STATE_BEGIN(LogCategory.VISUALFORCE),
	VF_SERIALIZE_CONTINUATION_STATE_END(LogCategory.VISUALFORCE, VF_SERIALIZE_CONTINUATION_STATE_BEGIN),
	VF_SERIALIZE_VIEWSTATE_BEGIN(LogCategory.VISUALFORCE),
	VF_SERIALIZE_VIEWSTATE_END(LogCategory.VISUALFORCE, VF_SERIALIZE_VIEWSTATE_BEGIN),
	WAVE_APP_LIFECYCLE(LogCategory.WAVE),
	WF_ACTION(LogCategory.WORKFLOW),
	WF_ACTION_TASK(LogCategory.WORKFLOW),
	WF_ACTIONS_END(LogCategory.WORKFLOW),
	WF_APEX_ACTION(LogCategory.WORKFLOW),
	WF_APPROVAL(LogCategory.WORKFLOW),
	WF_APPROVAL_REMOVE(LogCategory.WORKFLOW),
	WF_APPROVAL_SUBMIT(LogCategory.WORKFLOW),
	WF_APPROVAL_SUBMITTER(LogCategory.WORKFLOW),
	WF_ASSIGN(LogCategory.WORKFLOW),
	WF_CHATTER_POST(LogCategory.WORKFLOW),
	WF_CRITERIA_BEGIN(LogCategory.WORKFLOW),
	WF_CRITERIA_END(LogCategory.WORKFLOW, WF_CRITERIA_BEGIN),
	WF_EMAIL_ALERT(LogCategory.WORKFLOW),
	WF_EMAIL_SENT(LogCategory.WORKFLOW),
	WF_ENQUEUE_ACTIONS(LogCategory.WORKFLOW),
	WF_ESCALATION_ACTION(LogCategory.WORKFLOW),
	WF_ESCALATION_RULE(LogCategory.WORKFLOW),
	WF_EVAL_ENTRY_CRITERIA(LogCategory.WORKFLOW),
	WF_FIELD_UPDATE(LogCategory.WORKFLOW),
	WF_FLOW_ACTION_BEGIN(LogCategory.WORKFLOW),
	WF_FLOW_ACTION_DETAIL(LogCategory.WORKFLOW),
	WF_FLOW_ACTION_ERROR(LogCategory.WORKFLOW),
	WF_FLOW_ACTION_ERROR_DETAIL(LogCategory.WORKFLOW),
	WF_FLOW_ACTION_END(LogCategory.WORKFLOW, WF_FLOW_ACTION_BEGIN),
	WF_FORMULA(LogCategory.WORKFLOW),
	WF_HARD_REJECT(LogCategory.WORKFLOW),
	WF_KNOWLEDGE_ACTION(LogCategory.WORKFLOW),
	WF_NEXT_APPROVER(LogCategory.WORKFLOW),
	WF_OUTBOUND_MSG(LogCategory.WORKFLOW),
	WF_PROCESS_FOUND(LogCategory.WORKFLOW),
	WF_PROCESS_NODE(LogCategory.WORKFLOW),
	WF_QUICK_CREATE(LogCategory.WORKFLOW),
	WF_REASSIGN_RECORD(LogCategory.WORKFLOW),
	WF_RESPONSE_NOTIFY(LogCategory.WORKFLOW),
	WF_RULE_ENTRY_ORDER(LogCategory.WORKFLOW),
	WF_RULE_EVAL_BEGIN(LogCategory.WORKFLOW),
	WF_RULE_EVAL_END(LogCategory.WORKFLOW, WF_RULE_EVAL_BEGIN),
	WF_RULE_EVAL_VALUE(LogCategory.WORKFLOW),
	WF_RULE_FILTER(LogCategory.WORKFLOW),
	WF_RULE_INVOCATION(LogCategory.WORKFLOW),
	/**
	 * WF_CRITERIA_BEGIN is named twice: WF_CRITERIA_END links first and this constant overwrites
	 * that link, so WF_CRITERIA_BEGIN.getEndNode() returns WF_RULE_NOT_EVALUATED.
	 */
	WF_RULE_NOT_EVALUATED(LogCategory.WORKFLOW, WF_CRITERIA_BEGIN),
	WF_SEND_ACTION(LogCategory.WORKFLOW),
	WF_SOFT_REJECT(LogCategory.WORKFLOW),
	WF_SPOOL_ACTION_BEGIN(LogCategory.WORKFLOW),
	WF_TIME_TRIGGER(LogCategory.WORKFLOW),
	WF_TIME_TRIGGERS_BEGIN(LogCategory.WORKFLOW),
	WF_NO_PROCESS_FOUND(LogCategory.WORKFLOW),
	XDS_RESPONSE(LogCategory.CALLOUT),
	XDS_RESPONSE_DETAIL(LogCategory.CALLOUT),
	XDS_RESPONSE_ERROR(LogCategory.CALLOUT),
	USER_INFO(LogCategory.SYSTEM),

	//Extra types
	UNKNOWN(LogCategory.SYSTEM)
	;

	/**
	 * The type this one closes, or null when this type does not end a span; only the constructor
	 * assigns it.
	 */
	private LogEventType beginNode;
	private LogEventType endNode; //set when beginNode is set
	private LogCategory category;
	/**
	 * Level text given at declaration, e.g. "Info" or "Finest"; null for constants declared
	 * without one.
	 */
	private String levelLogged;
	/**
	 * False unless a constant passes true through one of the boolean overloads.
	 */
	private boolean unimportant;

	/**
	 * Each of the six shorter constructors ends in the four-argument one, which fills a missing
	 * level or begin node with null and a missing flag with false, so the linking step always runs
	 * there.
	 */
	private LogEventType(LogCategory category) {
		this(category, null, null, false);
	}

	private LogEventType(LogCategory category, boolean unimportant) {
		this(category, null, null, unimportant);
	}

	/**
	 * Goes through the three-argument form with a null begin node, so constants built this way are
	 * standalone unless a later type names them.
	 */
	private LogEventType(LogCategory category, String levelLogged) {
		this(category, levelLogged, null);
	}

	
	private LogEventType(LogCategory category, LogEventType beginNode) {
		this(category, null, beginNode, false);
	}

	private LogEventType(LogCategory category, LogEventType beginNode, boolean unimportant) {
		this(category, null, beginNode, unimportant);
	}

	
	private LogEventType(LogCategory category, String levelLogged, LogEventType beginNode) {
		this(category, levelLogged, beginNode, false);
	}

	/**
	 * Links the given begin node to this type as its end node, when one is given
	 * @param category
	 * @param levelLogged
	 * @param beginNode
	 * @param unimportant
	 */
	private LogEventType(LogCategory category, String levelLogged, LogEventType beginNode, boolean unimportant) {
		this.category = category;
		this.levelLogged = levelLogged;
		this.beginNode = beginNode;
		this.unimportant = unimportant;
		// Writes the reverse link into the begin node, which already exists because enum constants
		// are created in declaration order; a second type naming the same begin node replaces the
		// earlier link.
		if(beginNode != null)
			beginNode.endNode = this;
	}

	/**
	 * Returns the declared level string unchanged; it is not converted to LogLevel and may be
	 * null.
	 */
	public String getLevelLogged() {
		return levelLogged;
	}

	public LogCategory getCategory() {
		return category;
	}

	/**
	 * Null unless a later constant named this type as its begin node; when several did, it holds
	 * the last one declared.
	 */
	public LogEventType getEndNode() {
		return endNode;
	}

	public LogEventType getBeginNode() {
		return beginNode;
	}

	/**
	 * True only when some constant names this type as its begin node, e.g. DML_BEGIN through
	 * DML_END; a type that no constant names, such as FLOW_BULK_ELEMENT_DETAIL, gives false.
	 */
	public boolean isBeginNode() {
		if(endNode != null)
			return true;
		return false;
	}

	/**
	 * True when this type was declared with a begin node, e.g. CONSTRUCTOR_EXIT. It stays true
	 * even when the begin node's endNode points at a different type, as with VALIDATION_ERROR.
	 */
	public boolean isEndNode() {
		if(beginNode != null)
			return true;
		return false;
	}

	/**
	 * A type on neither side of a link, e.g. UNKNOWN, CUMULATIVE_PROFILING or VF_APEX_CALL_END,
	 * which names no begin node and is named by none.
	 */
	public boolean isStandalone() {
		if(!isBeginNode() && !isEndNode())
			return true;
		return false;
	}

	/**
	 * Reflects only the flag given at declaration and does not depend on the category or on any
	 * begin or end link.
	 */
	public boolean isUnimportant() {
		return unimportant;
	}
}
