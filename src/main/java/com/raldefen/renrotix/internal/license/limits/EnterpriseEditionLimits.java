/*
 * Limits for the top edition. It builds on ProfessionalEditionLimits and raises most counts to
 * Integer.MAX_VALUE, so no int count can go above them. It also turns on every dataload option,
 * DML statements, metadata editors and field analysis. Any method not overridden here returns
 * whatever ProfessionalEditionLimits returns.
 */
package com.raldefen.renrotix.internal.license.limits;

public class EnterpriseEditionLimits extends ProfessionalEditionLimits {
	/**
	 * Callers should compare a count against this value rather than add to it: Integer.MAX_VALUE +
	 * 1 overflows to Integer.MIN_VALUE.
	 */
	@Override
	public int getConnectionsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getSoqlFetchMoreBatchs() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getSoqlDataGridRowsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getExecutionHisotryCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getSavedScriptsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getDataloadsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getQueryEditorsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getApexEditorsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getSoqlResultViewsCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getSoslResultViewsCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getCsvMaxRowsCount() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int getRestExplorersCount() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Recents is the only count given a finite cap in this class. It is 5000, not
	 * Integer.MAX_VALUE.
	 */
	@Override
	public int getRecentsCount() {
		return 5000;
	}

	@Override
	public int getFavoritesCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getFakerProfilesCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getFakerRecordsCount() {
		return Integer.MAX_VALUE;
	}

	/**
	 * This and the other dataload switches below are all true, to match the unlimited
	 * getDataloadsCount.
	 */
	@Override
	public boolean isDataloadAdvancedMappingEnabled() {
		return true;
	}

	@Override
	public boolean isDataloadIdLookupEnabled() {
		return true;
	}

	@Override
	public boolean isDataloadMultiStepsEnabled() {
		return true;
	}

	@Override
	public int getFieldGroupsCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isDataloadTypeDmlEnabled() {
		return true;
	}

	@Override
	public boolean isDataloadTypeFileSplitEnabled() {
		return true;
	}

	@Override
	public boolean isDmlStatementsEnabled() {
		return true;
	}

	@Override
	public boolean isMetadataEditorsEnabled() {
		return true;
	}

	@Override
	public boolean isFieldAnalysisEnabled() {
		return true;
	}
}
