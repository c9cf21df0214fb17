/*
 * Limits for the edition just above free. It extends FreeEditionLimits, raising most counts (for
 * example 1 to 4 connections and 25_000 to 50_000 rows) and turning on the report, editing, search
 * and Tooling API switches. Data loads and faker limits stay at 0, the same values as the free
 * edition. Every flag it does not override keeps the free edition's value of false. That includes
 * backup/restore, DML statements, the dataload options, metadata editors, field analysis, debug
 * logs and the metadata DB.
 */
package com.raldefen.renrotix.internal.license.limits;

public class EssentialEditionLimits extends FreeEditionLimits {

	@Override
	public int getConnectionsCount() {
		return 4;
	}

	@Override
	public int getSoqlFetchMoreBatchs() {
		return 4;
	}

	/**
	 * Twice the free edition's 25_000 rows. It matches getCsvMaxRowsCount below.
	 */
	@Override
	public int getSoqlDataGridRowsCount() {
		return 50_000;
	}

	@Override
	public int getExecutionHisotryCount() {
		return 50;
	}

	@Override
	public int getSavedScriptsCount() {
		return 50;
	}

	@Override
	public boolean isConnectionColorsEnabled() {
		return true;
	}

	@Override
	public boolean isObjectDetailsReportEnabled() {
		return true;
	}

	/**
	 * Restated as 0, the same as the parent. Because of this, the dataload type and mapping flags
	 * it inherits as false are never paired with a nonzero load count.
	 */
	@Override
	public int getDataloadsCount() {
		return 0;
	}

	@Override
	public int getQueryEditorsCount() {
		return 4;
	}

	@Override
	public int getApexEditorsCount() {
		return 4;
	}
	
	@Override
	public boolean isMassRecordsCountEnabled() {
		return true;
	}
	
	@Override
	public boolean isFileUploadManifestGeneratorEnabled() {
		return true;
	}

	@Override
	public boolean isSearchFieldsEnabled() {
		return true;
	}

	@Override
	public boolean isSoqlDataGridEditingEnabled() {
		return true;
	}

	@Override
	public boolean isCsvEditingEnabled() {
		return true;
	}

	@Override
	public int getSoqlResultViewsCount() {
		return 8;
	}

	@Override
	public int getSoslResultViewsCount() {
		return 8;
	}
	
	@Override
	public int getCsvMaxRowsCount() {
		return 50_000;
	}

	@Override
	public int getRestExplorersCount() {
		return 4;
	}

	@Override
	public int getRecentsCount() {
		return 50;
	}

	@Override
	public int getFavoritesCount() {
		return 50;
	}

	/**
	 * Both faker limits stay at 0 here, the same as in the free edition.
	 */
	@Override
	public int getFakerProfilesCount() {
		return 0;
	}

	@Override
	public int getFakerRecordsCount() {
		return 0;
	}

	@Override
	public int getFieldGroupsCount() {
		return 5;
	}

	@Override
	public boolean isColumnPersistenceEnabled() {
		return true;
	}

	@Override
	public boolean isPicklistReportEnabled() {
		return true;
	}

	@Override
	public boolean isFormulaReportEnabled() {
		return true;
	}

	@Override
	public boolean isToolingApiEnabled() {
		return true;
	}
	
	/**
	 * Returns true here. The free edition returns false.
	 */
	@Override
	public boolean isIsGlobalSearchEnabled() {
		return true;
	}

	@Override
	public boolean isObjectMetadataEnrichmentEnabled() {
		return true;
	}
}
