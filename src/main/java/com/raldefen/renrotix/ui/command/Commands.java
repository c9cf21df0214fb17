/*
 * Command identifier strings that actions pass to bind themselves to commands, as
 * OpenResourceDialogAction does with OpenObject through setActionDefinitionId. As interface fields
 * they are all implicitly public static final, which makes them compile-time constants. A
 * constant's name does not always match the last segment of its id, so match on the string value,
 * not the name, when looking for a command.
 */
package com.raldefen.renrotix.ui.command;

public interface Commands {
	/**
	 * Every id below starts with this plugin's ui.command prefix; FileSave is the one exception.
	 */
	String BuyRenew = "com.raldefen.renrotix.ui.command.BuyRenew";
	String ContactSupport = "com.raldefen.renrotix.ui.command.ContactSupport";
	/**
	 * Holds the same id string as OpenSoslEditor, so both constants name one command.
	 */
	String ExecuteSoql = "com.raldefen.renrotix.ui.command.openSoslEditor";
	String NewApexEditor = "com.raldefen.renrotix.ui.command.NewApexEditor";
	String ShowApexEditor = "com.raldefen.renrotix.ui.command.ShowApexEditor";
	String NewConnection = "com.raldefen.renrotix.ui.command.NewConnection";
	String NewDataload = "com.raldefen.renrotix.ui.command.NewDataload";
	String NewQueryEditor = "com.raldefen.renrotix.ui.command.NewQueryEditor";
	String NewQuickDevorgCredConnection = "com.raldefen.renrotix.ui.command.NewQuickDevorgCredConnection";
	String NewQuickDevorgOAuthConnection = "com.raldefen.renrotix.ui.command.NewQuickDevorgOAuthConnection";
	String NewQuickProdCredConnection = "com.raldefen.renrotix.ui.command.NewQuickProdCredConnection";
	String NewQuickProdOAuthConnection = "com.raldefen.renrotix.ui.command.NewQuickProdOAuthConnection";
	String NewQuickSandboxCredConnection = "com.raldefen.renrotix.ui.command.NewQuickSandboxCredConnection";
	String NewQuickSandboxOAuthConnection = "com.raldefen.renrotix.ui.command.NewQuickSandboxOAuthConnection";
	String NewRestExplorer = "com.raldefen.renrotix.ui.command.NewRestExplorer";
	String OpenAttachments = "com.raldefen.renrotix.ui.command.OpenAttachments";
	String OpenComponentGroupEditor = "com.raldefen.renrotix.ui.command.OpenComponentGroupEditor";
	String OpenConnectionEditor = "com.raldefen.renrotix.ui.command.OpenConnectionEditor";
	String OpenCustomLabelsEditor = "com.raldefen.renrotix.ui.command.OpenCustomLabelsEditor";
	String OpenManageConnections = "com.raldefen.renrotix.ui.command.OpenManageConnections";
	/**
	 * The id ends in OpenResource rather than OpenObject; OpenResourceDialogAction binds to this
	 * constant.
	 */
	String OpenObject = "com.raldefen.renrotix.ui.command.OpenResource";
	String ShowQueryEditor = "com.raldefen.renrotix.ui.command.ShowQueryEditor";
	/**
	 * Same value as ExecuteSoql, so changing one without the other splits them into two commands.
	 */
	String OpenSoslEditor = "com.raldefen.renrotix.ui.command.openSoslEditor";
	String ReferFriends = "com.raldefen.renrotix.ui.command.ReferFriends";
	/**
	 * The last id segment ends in Handler, unlike the other ids here.
	 */
	String ResetMasterPassword = "com.raldefen.renrotix.ui.command.ResetMasterPasswordHandler";
	String SaveAttachments = "com.raldefen.renrotix.ui.command.SaveAttachments";
	String ShowExecutionHistory = "com.raldefen.renrotix.ui.command.ShowExecutionHistory";
	String ShowExplorerView = "com.raldefen.renrotix.ui.command.ShowExplorerView";
	String ShowProgressView = "com.raldefen.renrotix.ui.command.ShowProgressView";
	String ViewAttachments = "com.raldefen.renrotix.ui.command.ViewAttachments";
	String ViewHistory = "com.raldefen.renrotix.ui.command.ViewHistory";
	String ViewNotes = "com.raldefen.renrotix.ui.command.ViewNotes";
	String ViewRenrotixLicense = "com.raldefen.renrotix.ui.command.ViewRenrotixLicense";
	String ViewRecordsCount = "com.raldefen.renrotix.ui.command.ViewRecordsCount";
	String NewPackageXml = "com.raldefen.renrotix.ui.command.NewPackageXml";

	// Actions from Eclipse base platform
	String FileSave = "org.eclipse.ui.file.save";

	/**
	 * These last four come after the platform FileSave entry but still use this plugin's command
	 * namespace.
	 */
	String OpenPackageXmls = "com.raldefen.renrotix.ui.command.OpenPackageXmls";
	/**
	 * Its id names ShowMetadataDbEditor, not OpenMetadataDb.
	 */
	String OpenMetadataDb = "com.raldefen.renrotix.ui.command.ShowMetadataDbEditor";
	String OpenFormulaPlayground = "com.raldefen.renrotix.ui.command.OpenFormulaPlayground";
	/**
	 * Its id ends in GenerateFileUploadManifestFile.
	 */
	String OpenGenerateUploadManifest = "com.raldefen.renrotix.ui.command.GenerateFileUploadManifestFile";
}
