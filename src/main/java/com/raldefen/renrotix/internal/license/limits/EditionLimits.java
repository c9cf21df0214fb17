/*
 * Defines the limits that one product edition grants. Each int getter gives a cap on how many of
 * some item are allowed, and each boolean getter says whether a feature is switched on. The shown
 * editions form an inheritance chain: a higher edition extends a lower one and overrides only the
 * values it changes. Any method it does not override keeps the parent's value. There are no
 * default methods, so each method added here must also be implemented by FreeEditionLimits, which
 * implements this interface directly, or compilation fails.
 */
package com.raldefen.renrotix.internal.license.limits;

public interface EditionLimits {

	public boolean isMassRecordsCountEnabled();
	
	/**
	 * Counts are plain ints with no sentinel for "unlimited". The top edition returns
	 * Integer.MAX_VALUE instead, so comparisons against it need no special case.
	 */
	public int getConnectionsCount();

	public int getRestExplorersCount();

	public int getQueryEditorsCount();
	
	public int getApexEditorsCount();

	public int getFakerProfilesCount();

	public int getFakerRecordsCount();
	
	public int getSoqlFetchMoreBatchs();
	public int getSoqlDataGridRowsCount();

	public int getExecutionHisotryCount();
	public int getFavoritesCount();
	public int getSavedScriptsCount();
	public int getRecentsCount();
	
	public int getDataloadsCount();
	
	public boolean isDataloadAdvancedMappingEnabled();
	public boolean isDataloadIdLookupEnabled();
	public boolean isDataloadTypeDmlEnabled();
	public boolean isDataloadTypeFileSplitEnabled();
	public boolean isDataloadMultiStepsEnabled();
	
	public boolean isConnectionColorsEnabled();
	public boolean isObjectDetailsReportEnabled();
	public boolean isFileUploadManifestGeneratorEnabled(); 
	public boolean isSearchFieldsEnabled(); 
	public boolean isSoqlDataGridEditingEnabled();
	public boolean isCsvEditingEnabled(); 
	public boolean isColumnPersistenceEnabled();
	public boolean isBackupRestoreEnabled();
	public boolean isPicklistReportEnabled();
	public boolean isFormulaReportEnabled();
	public boolean isDmlStatementsEnabled();
	
	
	public int getSoslResultViewsCount();
	public int getSoqlResultViewsCount();
	public int getCsvMaxRowsCount();
	
	public int getFieldGroupsCount();
	
	public boolean isToolingApiEnabled();
	public boolean isIsGlobalSearchEnabled();
	
	
	public boolean isMetadataEditorsEnabled();
	public boolean isFieldAnalysisEnabled();
	
	public boolean isObjectMetadataEnrichmentEnabled();
	public boolean isDebugLogsEnabled();
	
	public boolean isMetadataDbEnabled();
	
}
