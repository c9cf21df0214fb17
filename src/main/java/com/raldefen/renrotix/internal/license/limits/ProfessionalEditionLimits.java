/*
 * Gives the professional edition its numeric caps and turns on backup/restore, debug logs and the
 * metadata DB; every other value is inherited from EssentialEditionLimits. LicenseLimits uses this
 * object when the license is professional, and enterprise licenses also pass its isProPlus checks.
 */
package com.raldefen.renrotix.internal.license.limits;

public class ProfessionalEditionLimits extends EssentialEditionLimits {

	@Override
	public int getConnectionsCount() {
		// With 10 connections, adding is refused once 10 exist, while login still passes at
		// exactly 10.
		return 10;
	}
	
	@Override
	public int getSoqlFetchMoreBatchs() {
		return 10;
	}
	
	@Override
	public int getSoqlDataGridRowsCount() {
		// LicenseLimits checks this with strict less-than, so the grid stops taking rows once it
		// holds 100000.
		return 100000;
	}
	
	@Override
	public int getExecutionHisotryCount() {
		return 500;
	}
	
	@Override
	public int getSavedScriptsCount() {
		return 500;
	}
	
	@Override
	public int getDataloadsCount() {
		return 10;
	}
	
	@Override
	public int getQueryEditorsCount() {
		return 10;
	}
	
	@Override
	public int getApexEditorsCount() {
		return 10;
	}
	
	@Override
	public int getSoqlResultViewsCount() {
		return 20;
	}
	
	@Override
	public int getSoslResultViewsCount() {
		return 20;
	}
	
	@Override
	public int getCsvMaxRowsCount() {
		return 100000;
	}
	
	@Override
	public int getRestExplorersCount() {
		return 10;
	}
	
	@Override
	public int getRecentsCount() {
		return 500;
	}
	
	@Override
	public int getFavoritesCount() {
		return 500;
	}
	
	@Override
	public int getFakerProfilesCount() {
		return 10;
	}
	
	@Override
	public int getFakerRecordsCount() {
		return 5000;
	}
	
	@Override
	public int getFieldGroupsCount() {
		return 50;
	}
	
	@Override
	public boolean isBackupRestoreEnabled() {
		return true;
	}
	
	@Override
	public boolean isDebugLogsEnabled() {
		return true;
	}
	
	@Override
	public boolean isMetadataDbEnabled() {
		return true;
	}
	
}
