/*
 * Lowest edition, and the base of the inheritance chain. It implements every method of
 * EditionLimits with a constant. Each flag returns false, and each count is small: 1 for
 * connections, editors, explorers and fetch-more batches, 2 for result views, and 25_000 for grid
 * and CSV rows. Zero is used for history, saved scripts, recents, favorites, data loads, faker
 * limits and field groups. Subclasses change only the methods they override, so whatever stays
 * false or 0 here flows up to them.
 */
package com.raldefen.renrotix.internal.license.limits;

public class FreeEditionLimits implements EditionLimits {

	@Override
	public int getConnectionsCount() {
		return 1;
	}

	@Override
	public int getSoqlFetchMoreBatchs() {
		return 1;
	}

	/**
	 * 25_000 rows, the same as the CSV cap below. Essential doubles both to 50_000.
	 */
	@Override
	public int getSoqlDataGridRowsCount() {
		return 25_000;
	}

	/**
	 * History starts at 0 here. Essential raises it to 50, and Enterprise to Integer.MAX_VALUE.
	 */
	@Override
	public int getExecutionHisotryCount() {
		return 0;
	}

	@Override
	public int getSavedScriptsCount() {
		return 0;
	}

	@Override
	public boolean isConnectionColorsEnabled() {
		return false;
	}
	
	@Override
	public boolean isObjectDetailsReportEnabled() {
		return false;
	}

	@Override
	public int getDataloadsCount() {
		return 0;
	}

	@Override
	public int getQueryEditorsCount() {
		return 1;
	}
	
	@Override
	public int getApexEditorsCount() {
		return 1;
	}

	@Override
	public boolean isMassRecordsCountEnabled() {
		return false;
	}
	
	@Override
	public boolean isFileUploadManifestGeneratorEnabled() {
		return false;
	}

	@Override
	public boolean isSearchFieldsEnabled() {
		return false;
	}

	@Override
	public boolean isSoqlDataGridEditingEnabled() {
		return false;
	}

	@Override
	public boolean isCsvEditingEnabled() {
		return false;
	}
	
	@Override
	public int getSoqlResultViewsCount() {
		return 2;
	}
	
	@Override
	public int getSoslResultViewsCount() {
		return 2;
	}
	
	@Override
	public int getCsvMaxRowsCount() {
		return 25_000;
	}

	@Override
	public int getRestExplorersCount() {
		return 1;
	}

	/**
	 * Recents and favorites are both 0 here. Essential raises both to 50.
	 */
	@Override
	public int getRecentsCount() {
		return 0;
	}

	@Override
	public int getFavoritesCount() {
		return 0;
	}

	@Override
	public int getFakerProfilesCount() {
		return 0;
	}

	@Override
	public int getFakerRecordsCount() {
		return 0;
	}

	@Override
	public boolean isDataloadAdvancedMappingEnabled() {
		return false;
	}

	@Override
	public boolean isDataloadIdLookupEnabled() {
		return false;
	}

	@Override
	public boolean isDataloadMultiStepsEnabled() {
		return false;
	}

	@Override
	public int getFieldGroupsCount() {
		return 0;
	}
	
	@Override
	public boolean isColumnPersistenceEnabled() {
		return false;
	}

	/**
	 * Essential does not override this, so it also returns false there.
	 */
	@Override
	public boolean isBackupRestoreEnabled() {
		return false;
	}

	@Override
	public boolean isPicklistReportEnabled() {
		return false;
	}

	@Override
	public boolean isFormulaReportEnabled() {
		return false;
	}

	@Override
	public boolean isDataloadTypeDmlEnabled() {
		return false;
	}

	@Override
	public boolean isDataloadTypeFileSplitEnabled() {
		return false;
	}

	@Override
	public boolean isDmlStatementsEnabled() {
		return false;
	}

	@Override
	public boolean isToolingApiEnabled() {
		return false;
	}
	
	@Override
	public boolean isIsGlobalSearchEnabled() {
		return false;
	}

	@Override
	public boolean isMetadataEditorsEnabled() {
		return false;
	}

	@Override
	public boolean isFieldAnalysisEnabled() {
		return false;
	}

	@Override
	public boolean isObjectMetadataEnrichmentEnabled() {
		return false;
	}

	/**
	 * Essential does not override this method or isMetadataDbEnabled, so it inherits false for
	 * both.
	 */
	@Override
	public boolean isDebugLogsEnabled() {
		return false;
	}

	@Override
	public boolean isMetadataDbEnabled() {
		return false;
	}
}
