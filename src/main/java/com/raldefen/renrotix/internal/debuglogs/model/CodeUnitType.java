/*
 * The kinds of code unit that call-stack and aggregate entries are classified and grouped by.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

public enum CodeUnitType {
	Soql, Sosl, Callout, Method, Trigger, Workflow, Workflows, Validations, Validation, Flow, Dml, Aura, FutureJob, WorkflowAction, WorkflowCreateInterview, WorkflowStartInterviews, WorkflowStartInterview, CodeUnit, VF, VFRemote, AnonymousApex
}
