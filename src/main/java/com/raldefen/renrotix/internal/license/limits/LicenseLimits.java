/*
 * Enforces what each product edition may do. A single instance maps the four ProductEdition values
 * to EditionLimits objects. Each call asks LicenseService for the current edition and either
 * returns that edition's value or throws LicenseLimitationException. Count checks compare a live
 * count against the edition's allowed number; the count comes from a service or from the open
 * editor and view references. Callers guard an action by calling the matching ensure method first
 * and letting the exception stop it. Nothing about the edition is cached, so a license change
 * applies from the next call on.
 */
package com.raldefen.renrotix.internal.license.limits;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.favorite.FavoriteService;
import com.raldefen.renrotix.internal.fieldgroup.FieldGroupService;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.testdatagenerator.TestDataService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

public class LicenseLimits {

/**
 * The only instance, since the constructor is private; callers reach every check through this
 * field.
 */
public static LicenseLimits instance = new LicenseLimits();
	
/**
 * Built once with one limits object per edition. getEditionLimits picks the entry for the current
 * edition on each call, so a professional license yields ProfessionalEditionLimits and its limit
 * of 10 connections.
 */
private Map<ProductEdition, EditionLimits> editionLimits = Dtils.mapOf(ProductEdition.free, new FreeEditionLimits(), 
		ProductEdition.essential, new EssentialEditionLimits(),
		ProductEdition.professional, new ProfessionalEditionLimits(),
		ProductEdition.enterprise, new EnterpriseEditionLimits());

private LicenseLimits() { }


public void ensureCanOpenFileUploadManifestGenerator() {
	String msg = getProductName() + " edition does not have \"File Upload Manifest Generator\" feature enabled";
	ensureAdheresToLicense(getEditionLimits().isFileUploadManifestGeneratorEnabled(), msg);
}

/**
 * The attachment, notes and record-history checks ignore EditionLimits and only test whether the
 * license is free, so every paid edition passes them.
 */
public void ensureCanViewAttachments() {
	String msg = getProductName() + " edition does not have \"View Attachments\" feature enabled";
	ensureAdheresToLicense(!LicenseService.INSTANCE.isFree(), msg);
}

public void ensureCanViewNotes() {
	String msg = getProductName() + " edition does not have \"View Notes\" feature enabled";
	ensureAdheresToLicense(!LicenseService.INSTANCE.isFree(), msg);
}

public void ensureCanViewRecordHistory() {
	String msg = getProductName() + " edition does not have \"View Record History\" feature enabled";
	ensureAdheresToLicense(!LicenseService.INSTANCE.isFree(), msg);
}

public void ensureCanImportAttachments() {
	String msg = getProductName() + " edition does not have \"Import Attachments\" feature enabled";
	ensureAdheresToLicense(!LicenseService.INSTANCE.isFree(), msg);
}

public void ensureCanExportAttachments() {
	String msg = getProductName() + " edition does not have \"Export Attachments\" feature enabled";
	ensureAdheresToLicense(!LicenseService.INSTANCE.isFree(), msg);
}


/**
 * Login accepts being exactly at the limit (current <= allowed): with allowed 10 and 10 saved
 * connections login passes, with 11 it fails.
 */
public void ensureCanLogin() {
	int current = ConnectionService.INSTANCE.getConnections().size();
	int allowed = getEditionLimits().getConnectionsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Salesforce Connections to be created. Please delete the connections which are not being used and then try again.";
	ensureAdheresToLicense(current <= allowed, msg);
}

/**
 * Adding requires room for one more (current < allowed): with allowed 10, a tenth connection is
 * added when 9 exist, and the attempt is refused once 10 exist.
 */
public void ensureCanAddNewConnection() {
	int current = ConnectionService.INSTANCE.getConnections().size();
	int allowed = getEditionLimits().getConnectionsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Salesforce Connections to be created. Please delete the connections which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}

public void ensureCanSearchFields() {
	String msg = getProductName() + " edition does not have \"Search Fields\" feature enabled";
	ensureAdheresToLicense(getEditionLimits().isSearchFieldsEnabled(), msg);
}

public void ensureCanGenerateObjectDetailsReport() {
	String msg = getProductName() + " edition does not have \"Object Details Report\" feature enabled";
	ensureAdheresToLicense(getEditionLimits().isObjectDetailsReportEnabled(), msg);
}

public void ensureCanAddNewDataload() {
	String msg = null;
	int allowed = getEditionLimits().getDataloadsCount();
	// A limit of zero means the edition has no dataloads at all, so a feature-disabled message is
	// thrown before the dataload list is even read.
	if (allowed == 0) {
		msg = getProductName() + " edition does not have Dataloads feature enabled";
		throw new LicenseLimitationException(msg);
	}
	int current = DataloadService.INSTANCE.getDataloads().size();
	msg = getProductName() + " edition allows maximum " + allowed 
			+ " Dataloads to be created. Please delete the Dataloads which are not being used and then try again.";
	// Strict less-than leaves room for the dataload being created: with a limit of 10, creation
	// fails once 10 exist.
	ensureAdheresToLicense(current < allowed, msg);
}


public void ensureCanOpenNewQureyEditor() {
	// The count is of editors currently open under this editor id, so the limit caps simultaneous
	// editors; closing one frees a slot.
	int current = Utils.getEditorReferences("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor").size();
	int allowed = getEditionLimits().getQueryEditorsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Query Editors to be opened at a time. Please close the editors which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}

public void ensureCanOpenRestExplorer() {
	int current = Utils.getEditorReferences("com.raldefen.renrotix.ui.editor.restexp.RestExplorer").size();
	int allowed = getEditionLimits().getRestExplorersCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Rest Explorers to be opened at a time. Please close the explorers which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}


public void ensureCanOpenNewApexEditor() {
	int current = Utils.getEditorReferences("com.raldefen.ui.editor.apexeditor.ApexEditor").size();
	int allowed = getEditionLimits().getApexEditorsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Apex Editors to be opened at a time. Please close the editors which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}


/**
 * Counts through getDataloadsWithoutCheck and uses <=, so existing dataloads can be edited or run
 * while their number equals the limit. The check only fails when more exist than allowed, e.g. 12
 * dataloads under a limit of 10.
 */
public void ensureCanEditRunDataload() {
	int current = DataloadService.INSTANCE.getDataloadsWithoutCheck().size();
	int allowed = getEditionLimits().getDataloadsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Dataloads to be created. Please delete the Dataloads which are not being used and then try again.";
	ensureAdheresToLicense(current <= allowed, msg);
	
}


/**
 * These getters pass the current edition's values straight through, for callers that size lists or
 * toggle features instead of throwing.
 */
public int getDataloadsCount() {
	return getEditionLimits().getDataloadsCount();
}

public int getExecutionHistoryCount() {
	return getEditionLimits().getExecutionHisotryCount();
}

public int getSavedScriptsCount() {
	return getEditionLimits().getSavedScriptsCount();
}

public int getSoqlDataGridRowsCount() {
	return getEditionLimits().getSoqlDataGridRowsCount();
}

public int getSoqlResultViewsCount() {
	return getEditionLimits().getSoqlResultViewsCount();
}

public int getSoslResultViewsCount() {
	return getEditionLimits().getSoslResultViewsCount();
}


public boolean isMassRecordsCountEnabled() {
	return getEditionLimits().isMassRecordsCountEnabled();
}


public boolean isToolingApiEnabled() {
	return getEditionLimits().isToolingApiEnabled();
}

public boolean isObjectDetailsReportEnabled() {
	return getEditionLimits().isObjectDetailsReportEnabled();
}

public boolean isConnectionColorsEnabled() {
	return getEditionLimits().isConnectionColorsEnabled();
}


/**
 * Shared guard: throws LicenseLimitationException with msg when the condition is false. Callers
 * build the message before the check, even when it passes.
 */
private void ensureAdheresToLicense(boolean evalue, String msg) {
	if(!evalue) {
		throw new LicenseLimitationException(msg);
	}
}

// Falls back to the free edition limits if the edition cannot be determined
public EditionLimits getEditionLimits() {
	try {
		return editionLimits.get(getEdition());
	} catch (Exception e) {
		// A fresh FreeEditionLimits object is returned here rather than the map entry, so the
		// fallback does not rely on the map.
		return new FreeEditionLimits();
	}
}

private ProductEdition getEdition() {
	return LicenseService.INSTANCE.getEdition();
}

/**
 * Supplies the prefix of every edition-specific message, e.g. "<name> edition allows maximum 10
 * ...".
 */
private String getProductName() {
	return LicenseService.INSTANCE.getProductEditionName();
}

public void ensureMassRecordsCountEnabled() {
	if (!isMassRecordsCountEnabled()) {
		String msg = getProductName() 
				+ " edition does not allow viewing record count of all sobjects. You can view record count of individual sobject.";
		throw new LicenseLimitationException(msg);
	}
}

public void ensureCanEditCsvFiles() {
	if (!isEditingCsvFilesEnabled()) {
		String msg = getProductName() 
				+ " edition doesn't allow editing or creating new csv files";
		throw new LicenseLimitationException(msg);
	}
}

public void ensureCanEditPackageXml() {
	// Decided by the free flag rather than by EditionLimits, so essential passes here;
	// ensurePackageXmlsEnabled, by contrast, requires professional or enterprise.
	if (isFree()) {
		String msg = getProductName() 
				+ " edition doesn't allow creating or editing package.xml files. That feature is available in Essential edition";
		throw new LicenseLimitationException(msg);
	}
}

public void ensureCanAddSavedScript() {
	int current = SavedScriptsService.INSTANCE.getSavedScripts().size();
	int allowed = getEditionLimits().getSavedScriptsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Scripts to be saved. Please remove the scripts which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}


public boolean isSavedScriptsEnabled() {
	// Saved scripts count as enabled whenever the edition's limit is positive; a limit of 0 turns
	// the feature off.
	if (getEditionLimits().getSavedScriptsCount() > 0) {
		return true;
	}
	return false;
}


/**
 * Dispatches on the file-name ending: ".apex" checks the Apex editor limit and ".sfsql" the query
 * editor limit. Any other file passes unchecked, and a null file throws NullPointerException from
 * endsWith.
 */
public void ensureCanOpenFile(String file) {
	if (file.endsWith(".apex")) {
		instance.ensureCanOpenNewApexEditor();
	}
	if (file.endsWith(".sfsql")) {
		instance.ensureCanOpenNewQureyEditor();
	}
}


/**
 * current is supplied by the caller as the number of batches requested. Equal to the limit passes:
 * under professional, 10 batches pass and 11 fail.
 */
public void ensureCanFetchNextBatches(int current) {
	int allowed = getEditionLimits().getSoqlFetchMoreBatchs();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " batches to be fetched at a time. Please choose another batch size and try again.";
	ensureAdheresToLicense(current <= allowed, msg);
}


/**
 * size is the grid's current row count. Strict less-than refuses further rows once the grid holds
 * exactly the limit, e.g. 100000 rows under professional.
 */
public void ensureCanAddMoreRowsToSoqlDataGrid(int size) {
	int allowed = getEditionLimits().getSoqlDataGridRowsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " records to be viewed in the Datagrid.";
	ensureAdheresToLicense(size < allowed, msg);
}


public boolean isSoqlDataGridEditingEnabled() {
	return getEditionLimits().isSoqlDataGridEditingEnabled();
}

public boolean isEditingCsvFilesEnabled() {
	return getEditionLimits().isCsvEditingEnabled();
}

public int getCsvMaxRowsCount() {
	return getEditionLimits().getCsvMaxRowsCount();
}

public void ensureCanEditSoqlDataGrid() {
	String msg = getProductName() + " edition does not have Soql editing functionality enabled";
	ensureAdheresToLicense(getEditionLimits().isSoqlDataGridEditingEnabled(), msg);
}


public void ensureCanOpenNewSoqlResultsView() {
	// Counts the open views under this view id, so only views currently open occupy slots toward
	// the limit.
	int current = Utils.getViews("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView").size();
	int allowed = getEditionLimits().getSoqlResultViewsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Soql Results Views to be opened at a time. Please close the views which are not being used or unpin some of the views so they can be reused.";
	ensureAdheresToLicense(current < allowed, msg);
}

public void ensureCanOpenNewSoslResultsView() {
	int current = Utils.getViews("com.raldefen.renrotix.ui.view.soslresult.SoslResultsView").size();
	int allowed = getEditionLimits().getSoslResultViewsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Sosl Results Views to be opened at a time. Please close the views which are not being used or unpin some of the views so they can be reused.";
	ensureAdheresToLicense(current < allowed, msg);
}

public void ensureSupportsMetadataDb() {
	// Gated on the edition itself through isProPlus. ensureMetadtataDbEnabled, by contrast, reads
	// the metadata DB flag from the limits object.
	String msg = "Schema DB feature is available in Professional+ Editions";
	ensureAdheresToLicense(isProPlus(), msg);
}

public void ensureCanAddMoreCsvRows(int currentRows) {
	int allowed = getEditionLimits().getCsvMaxRowsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Csv rows to be opened.";
	ensureAdheresToLicense(false, msg);
}

public void ensureCanAddFavorite() {
    // Favorites are counted across the whole service rather than per connection, and a new one is
    // refused once the count reaches the limit.
    int current = FavoriteService.instance.getFavorites().size();
    int allowed = getEditionLimits().getFavoritesCount();
    String msg = getProductName() + " edition allows maximum " + allowed 
            + " favorites to be created. Please remove the favorites which are not being used and then try again.";
    ensureAdheresToLicense(current < allowed, msg);
}

public int getFavoritesCount() {
	return getEditionLimits().getFavoritesCount();
}


public int getFakerProfilesCount() {
	return getEditionLimits().getFakerProfilesCount();
}

public void ensureCanAddFakerProfile() {
	String msg = null;
	int allowed = getEditionLimits().getFakerProfilesCount();
	// As with dataloads, a zero limit reports the Test Data Generator as disabled rather than as
	// full, and skips reading the profiles.
	if (allowed == 0) {
		msg = getProductName() + " edition does not have [Test Data Generator] feature enabled";
		throw new LicenseLimitationException(msg);
	}
	int current = TestDataService.INSTANCE.getFakerProfiles().size();
	msg = getProductName() + " edition allows maximum " + allowed 
			+ " Test Data Generators to be created. Please delete the Test Data profiles which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}


/**
 * rows is the number of records the caller wants generated. It may equal the limit: under
 * professional, 5000 passes and 5001 fails.
 */
public void ensureCanFakerRecordsInRange(int rows) {
	int allowed = getEditionLimits().getFakerRecordsCount();
	String msg = getProductName() + " edition allows maximum " + allowed 
			+ " Test Data records to be generated. Please enter record count less than this limit and try again";
	ensureAdheresToLicense(rows <= allowed, msg);
}

/**
 * The dataload feature checks that follow each read one flag, either from the limits object or
 * through the matching is...Enabled method, and throw a feature-disabled message when it is false.
 */
public void ensureDataloadsMultiStepEnabled() {
	boolean enabled = getEditionLimits().isDataloadMultiStepsEnabled();
	String msg = getProductName() + " edition does not have [Dataload Multi Step] feature enabled.";
	ensureAdheresToLicense(enabled, msg);
}

public void ensureDataloadsTypeDmlEnabled() {
	boolean enabled = isDataloadsTypeDmlEnabled();
	String msg = getProductName() + " edition does not have [Dataload Type - Dml Statements] feature enabled.";
	ensureAdheresToLicense(enabled, msg);
}

public void ensureDataloadsTypeFileSplitEnabled() {
	boolean enabled = isDataloadsTypeFileSplitEnabled();
	String msg = getProductName() + " edition does not have [Dataload Type - File Split] feature enabled.";
	ensureAdheresToLicense(enabled, msg);
}

public void ensureDataloadsLookupConfigEnabled() {
	boolean enabled = getEditionLimits().isDataloadIdLookupEnabled();
	String msg = getProductName() + " edition does not have [Dataload Lookup Config] feature enabled.";
	ensureAdheresToLicense(enabled, msg);
}

public void ensureDataloadsAdvancedMappingEnabled() {
	boolean enabled = getEditionLimits().isDataloadAdvancedMappingEnabled();
	String msg = getProductName() + " edition does not have [Dataload Advanced Mapping] feature enabled.";
	ensureAdheresToLicense(enabled, msg);
}

public void ensureBackupRestoreEnabled() {
	boolean enabled = isBackupRestoreEnabled();
	String msg = getProductName() + " edition does not have [Backup and Restore] feature enabled.";
	ensureAdheresToLicense(enabled, msg);
}

public void ensurePicklistReportEnabled() {
	String msg = getProductName() + " edition does not have [Picklist Report] feature enabled.";
	ensureAdheresToLicense(getEditionLimits().isPicklistReportEnabled(), msg);
}

public void ensureFormulaReportEnabled() {
	String msg = getProductName() + " edition does not have [Formula Report] feature enabled.";
	ensureAdheresToLicense(getEditionLimits().isPicklistReportEnabled(), msg);
}

public boolean isBackupRestoreEnabled() {
	return getEditionLimits().isBackupRestoreEnabled();
}

public boolean isDataloadsAdvancedMappingEnabled() {
	return getEditionLimits().isDataloadAdvancedMappingEnabled();
}

public boolean isDataloadsTypeDmlEnabled() {
	return getEditionLimits().isDataloadTypeDmlEnabled();
}

public boolean isDataloadsTypeFileSplitEnabled() {
	return getEditionLimits().isDataloadTypeFileSplitEnabled();
}

public boolean isColumnsPersistenceEnabled() {
	return getEditionLimits().isColumnPersistenceEnabled();
}


public int getFieldGroupsCount() {
	return getEditionLimits().getFieldGroupsCount();
}


/**
 * Field groups are counted per connection and sobject pair, so the limit applies to each pair
 * separately. A zero limit is reported as the feature being disabled.
 */
public void ensureCanAddFieldGroup(Connection conn, String sobject) {
	int allowed = getFieldGroupsCount();
	String msg = null;
	if (allowed == 0) {
		msg = getProductName() + " edition does not have [Custom Field Groups] feature enabled";
		throw new LicenseLimitationException(msg);
	}
	int current = FieldGroupService.instance.getFieldGroups(conn, sobject).size();
	msg = getProductName() + " edition allows maximum " + allowed 
			+ " Custom Field Groups to be created. Please delete the Field Groups which are not being used and then try again.";
	ensureAdheresToLicense(current < allowed, msg);
}


/**
 * These checks use fixed messages that name the required edition instead of the current product
 * name.
 */
public void ensureDmlStatementsEnabled() {
	String msg = "DML Update or DML Delete features are available in Enterprise edition";
	ensureAdheresToLicense(getEditionLimits().isDmlStatementsEnabled(), msg);
}


public void ensureQueryToolingApiEnabled() {
	String msg = "Querying Tooling Objects feature is available in Essential+ editions";
	ensureAdheresToLicense(getEditionLimits().isToolingApiEnabled(), msg);
}

public void ensureCanPerformGlobalSearch() {
	String msg = "Search Data feature available in Essential+ editions";
	ensureAdheresToLicense(getEditionLimits().isIsGlobalSearchEnabled(), msg);
}


public boolean isMetadataEditorsEnabled() {
	return getEditionLimits().isMetadataEditorsEnabled();
}

public boolean isGlobalSearchEnabled() {
	return getEditionLimits().isIsGlobalSearchEnabled();
}

public boolean isFieldAnalysisEnabled() {
	return getEditionLimits().isFieldAnalysisEnabled();
}

public boolean isFree() {
	return LicenseService.INSTANCE.isFree();
}

public boolean isPaid() {
	return !isFree();
}

public int getRecentsCount() {
	return getEditionLimits().getRecentsCount();
}

public void ensureDeploymentsEnabled() {
	ensureAdheresToLicense(isProPlus(), "Deployments module is available in Professional+ editions");
}

public boolean isEnterprise() {
	// Compares the edition directly rather than going through EditionLimits.
	if (LicenseService.INSTANCE.getEdition() == ProductEdition.enterprise) return true;
	return false;
}

public boolean isProPlus() {
	// True only for professional and enterprise, so free and essential fail every check built on
	// it.
	if (LicenseService.INSTANCE.getEdition() == ProductEdition.professional || isEnterprise()) {
		return true;
	}
	return false;
}

public boolean isDebugLogsEnabled() {
	return getEditionLimits().isDebugLogsEnabled();
}

/**
 * Reads the debug-logs flag from the limits object, which ProfessionalEditionLimits sets to true.
 */
public void ensureDebugLogsEnabled() {
	ensureAdheresToLicense(isDebugLogsEnabled(), "Debug Logs feature is available in Professional+ editions");
}

public void ensurePackageXmlsEnabled() {
	ensureAdheresToLicense(isProPlus(), "Package Xmls editing feature is available in Professional+ editions");
}

/**
 * Reads the metadata DB flag from the limits object, while ensureSupportsMetadataDb decides the
 * same message from the edition.
 */
public boolean isMetadtataDbEnabled() {
	return getEditionLimits().isMetadataDbEnabled();
}

public void ensureMetadtataDbEnabled() {
	ensureAdheresToLicense(isMetadtataDbEnabled(), "Schema DB feature is available in Professional+ Editions");
}



}
