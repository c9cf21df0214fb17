/*
 * Lists the event types that EventService routes. A subscriber registers against one constant and
 * a publisher emits one. Names follow an Area_Action pattern, for example Connection_Added or
 * DataloadRun_Completed.
 */
package com.raldefen.renrotix.internal.event;

///
/// Defines various events which has to be tracked in the plugin
///
public enum Events {

  /**
   * Key_Data is different from the other constants: its name() is the parameter key under which
   * Event and EventService store a published value, so renaming it changes that key for both
   * sides.
   */
  Connection_Added, Connection_Disconnected, Connection_Connected, Connection_StatsUpdated, Connection_Removed, Connection_Updated, Connection_Renamed, Connections_Updated, Dataload_Added, Dataload_Deleted, Dataload_Updated, Dataloads_Updated, DataloadRun_Added, DataloadRun_Completed, DataloadRun_Deleted, DataloadRun_Updated, DebugLog_OpenExecuteApexLog, DebugLog_SaveExecuteApexLog, DebugLogsLocal_Updated, Dml_Added, Dml_Removed, Dml_Updated, EditorFiles_Updated, Entity_Refreshed, Entity_Updated, ExecutionHistory_Updated, Favorites_Refreshed, Explorer_EntityUpdate, Explorer_Expand, Explorer_Selection, FieldAnalysisRun_Updated, FieldAnalysisRun_UpdatedFinal, FieldGroup_Added, FieldGroup_Removed, FieldGroup_Updated, Key_Data, Listviews_Refreshed, MetadataList_Refreshed,
	Deployment_Added, Deployment_Removed, Deployment_Updated, DeploymentRun_Added, DeploymentRuns_Removed, DeploymentRun_Updated, MetadataFile_Refreshed, MetadataFiles_Refreshed, RecentFiles_Updated, RecentObjects_Updated, RecordPreview_Show, ScheduledJob_Added, ScheduledJob_Deleted, ScheduledJob_Updated, ScheduledRun_Added, ScheduledRun_Updated, ScheduledRuns_Deleted, Scripts_Updated, Sobject_Refreshed, SobjectList_Refreshed, Stats_Updated, TestDataProfile_Added, TestDataProfile_Deleted, TestDataProfile_Updated, Users_Refreshed, Toolbar_ErrorMessage, Toolbar_InfoMessage, DebugLogs_ServerLogsUpdated, Vars_Refreshed, AsyncSoql_Refreshed, ValueViewer_Value, OpenResource_IndexingStarted,
	OpenResource_IndexingFinished;

}
