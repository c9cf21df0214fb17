/*
 * Keeps the application's icon ids and color values in one place and turns them into SWT images,
 * colors and fonts, creating each object on first request and caching it in a static map. An icon
 * id may name one resource or a light and dark pair separated by a semicolon. getImage passes the
 * id to getImageDescriptor, which resolves the variant for the current mode through getModeImageId
 * and getImageIds and decodes the resource from the context class loader. getImage then caches the
 * created Image under the id it was given, and getOverlayImage builds and caches composites on top
 * of it. Color getters go through getColor, which caches by hex string, or return display system
 * colors. dispose releases every cached resource and empties the caches, so later calls create
 * fresh objects.
 */
package com.raldefen.renrotix.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members and no instance state. The caches are unsynchronized HashMaps, and new
 * colors and fonts are created on Display.getCurrent(), which SWT returns as null on a thread with
 * no display.
 */
public class UIResources {
	private static final Logger logger = LoggerFactory.getLogger(UIResources.class);
	
	// An image id may hold a light mode and a dark mode variant, given as <lightModeIcon>;<darkModeIcon>
	
    public static final String Overview = "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png";
    public static final String Utilities = "icons2/externalTools.png;icons2/externalTools_dark.png";
    public static final String Threads = "icons2/threads.png;icons2/threads_dark.png";
    public static final String ValuesConvert = "icons2/diffWithClipboard.png;icons2/diffWithClipboard_dark.png";
    public static final String SortAlpha = "icons2/sorted.png;icons2/sorted_dark.png";
    public static final String Diff = "icons2/syncPanels.png;icons2/syncPanels_dark.png";
    
    /**
     * The four diff markers each carry a light and dark pair, while DiffNotCalculated below has a
     * single path and so shows the same file in both modes.
     */
    public static final String DiffSame = "icons2/db_muted_breakpoint.png;icons2/db_muted_breakpoint_dark.png";
    public static final String DiffAdded = "icons2/db_set_breakpoint_green.png;icons2/db_set_breakpoint_green_dark.png";
    public static final String DiffModified = "icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png";
    public static final String DiffDeleted = "icons2/db_set_breakpoint.png;icons2/db_set_breakpoint_dark.png";
    public static final String DiffNotCalculated = "diff-unknown.png";
	
    public static final String SavedScript = "icons2/ConcurrencyDiagram.png;icons2/ConcurrencyDiagram_dark.png";
    public static final String Pin = "icons2/pin_tab.png;icons2/pin_tab_dark.png";
    
    /**
     * Ids without a folder prefix, like this one, are looked up at the root of the class path,
     * since getImageDescriptor passes the resolved id straight to ClassLoader.getResourceAsStream.
     */
    public static final String Tab = "workspace_obj.gif";
    
    public static final String ValidationRule = "icons2/checkConstraint.png";
    public static final String ApexTrigger = "icons2/startMemoryProfile.png";
    public static final String APEX = "icons2/as.png";
    public static final String APEX_HISTORY = "apex_history.png";
    public static final String ApexScript = "icons2/as.png";
    public static final String BROWSER = "icons2/web_app.png";
    public static final String CHECKED = "tick.png";
    public static final String CHECKED_LONG = "tick_long.png";
    public static final String COLLAPSE = "collapse.gif";
    public static final String COLLAPSE_ALL = "icons2/collapseall.png;icons2/collapseall_dark.png";
    
    public static final String ConnectionConnected = "icons2/toolWindowDatabaseGreen.png;icons2/toolWindowDatabaseGreen_dark.png";
    public static final String ConnectionNotConnected = "icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png";
    public static final String ConnectionNew = "icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png";
    
    public static final String COPY = "icons2/copy.png;icons2/copy_dark.png";
    public static final String CUSTOM_LABELS = "showcat_co.png";
    public static final String CUSTOM_LABELS_LANGS = "custom_labels_translation.png";
    public static final String DATA = "application_view_detail.png";
    public static final String DATABASE_BEING_CONNECTED = "database_go.png";
    public static final String DATABASE_NEW = "database_connect_add.png";
    public static final String DATALOAD = "icons2/compDBLoadChanges.png;icons2/compDBLoadChanges_dark.png";
    public static final String DATALOAD_GROUP = "display_selected_mb.gif";
    public static final String DEBUG_LOG_COPY_TO_LOCAL = "copy_to_local.png";
    public static final String DEBUG_LOG_LOCAL = "debug_log_local.png";
    public static final String DEBUG_LOG_SERVER = "debug_log.png";
    public static final String Remove = "icons2/cancel.png;icons2/cancel_dark.png";
    public static final String DELETE = "icons2/cancel.png;icons2/cancel_dark.png";
    public static final String DELETE_ALL = "delete_all.png";
    public static final String EXECUTE = "icons2/Execute.png;icons2/Execute_dark.png";
    public static final String EXPAND = "expand.gif";
    public static final String EXPAND_ALL = "expand_all.png";
    public static final String EXPLORER_VIEW = "icons2/flattenModules.png;icons2/flattenModules_dark.png";
    public static final String EXPORT = "icons2/export.png;icons2/export_dark.png";
    public static final String FAKE_PROFILES = "brkp_grp.gif";
    public static final String FAVORITE_GROUP = "addtoworkset.gif";
    public static final String FIELD_CUSTOM = "icons2/codeAssistantFunction.png";
    public static final String FIELD_GROUP = "field_group.png";
    public static final String FIELD_STANDARD = "icons2/codeAssistantField.png";
    public static final String FieldChild = "icons2/subtypes.png;icons2/subtypes_dark.png";
    public static final String FieldChildCustom = "icons2/subtypes.png;icons2/subtypes_dark.png";
    public static final String FieldParent = "icons2/supertypes.png;icons2/supertypes_dark.png";
    public static final String FieldParentCustom = "icons2/supertypes.png;icons2/supertypes_dark.png";
    public static final String FILE = "icons2/annotate.png;icons2/annotate_dark.png";
    public static final String FIELD_NAME = "icons2/codeAssistantField.png";
    public static final String FIELD_ID = "icons2/codeAssistantField.png";
    public static final String FileNew = "icons2/annotate.png;icons2/annotate_dark.png";
    public static final String FileRecent = "icons2/regexp.png";
    public static final String FOLDER = "icons2/menu-open.png;icons2/menu-open_dark.png";
    public static final String LISTVIEW = "icons2/listFiles.png";
    public static final String MetadataFile = "icons2/xml.png";
    public static final String MetadataDeployment = "icons2/GroupByModuleGroup.png;icons2/GroupByModuleGroup_dark.png";
    public static final String MetadataFileNoDetails = "icons2/xml.png";
    public static final String MetadataFileRecent = "icons2/xml.png";
    public static final String MetadataFolder = "icons2/Module.png";
    public static final String MetadataFolderClosed = "metadata_folder_closed.png";
    public static final String MetadataResource = "icons2/getterInXml.png;icons2/getterInXml_dark.png";
    public static final String MetadataType = "metadata_folder.png";
    public static final String OBJECT_CUSTOM = "icons2/class.png";
    public static final String OBJECT_CUSTOM_FAV2 = "object_custom_favorite.png";
    public static final String OBJECT_CUSTOM_FAV = "favorite.png";
    public static final String OBJECT_CUSTOM_NODETAILS = "object_custom.png";
    public static final String OBJECT_METADATA = "icons2/method.png";
    public static final String OBJECT_METADATA_FAV = "object_metadata_favorite.png";
    public static final String OBJECT_METADATA_NODETAILS = "object_metadata2.png";
    public static final String OBJECT_RECENT = "icons2/dataFlow.png";
    public static final String OBJECT_STANDARD = "icons2/object_scala.png";
    public static final String OBJECT_STANDARD_FAV = "icons2/functionRun.png";
    public static final String FAVORITE = "icons2/favorite.png";
    public static final String OBJECT_STANDARD_NODETAILS = "object_standard.png";
    public static final String OBJECT_TAG = "object_custom.png";
    public static final String OpenResource = "icons2/keymapOther.png";
    public static final String OVERLAY_FAVORITE = "overlay_field_protected_obj.gif";
    public static final String OVERLAY_OVERDUE = "overlay-overdue.gif";
    public static final String OVERLAY_QUESTION = "question_ov.png";
    public static final String PACKAGE_CUSTOM_LABELS = "package_custom_labels.png";
    public static final String PACKAGE_DEBUG_LOGS = "package_debug_logs.png";
    public static final String PACKAGE_OBJECT = "icons2/components.png";
    public static final String PACKAGE_STATIC_RESOURCES = "package_static_resources.png";
    public static final String QUERY_NEXT = "application_put.png";
    public static final String QueryScript = "soql_script.png";
    public static final String RECORD_COUNT = "record_count.png";
    public static final String RECORD_CREATED = "record_created.png";
    public static final String RECORD_HIERARCHY = "record_hierarchy.png";
    public static final String RECORD_LOCKED = "icons2/readonly.png;icons2/readonly_dark.png";
    public static final String RecordType = "icons2/stream_debugger.png";
    public static final String RECORD_UNLOCKED = "record_unlocked.png";
    public static final String RECORD_UPDATED = "record_updated.png";
    public static final String Refresh = "icons2/buildLoadChanges.png";
    public static final String REFRESH_REMOTE = "refresh_remote.gif";
    public static final String RestApi = "icons2/http_requests_run_configuration.png";
    public static final String SALESFORCE_ID = "salesforceid.png";
    public static final String SCROLL_TO_COLUMN = "scroll_to_column.png";
    public static final String SCROLL_TO_ROW = "scroll_to_row.png";
    public static final String SearchData = "icons2/dataSchema.png";
    public static final String SERVER = "server.png";
    public static final String SERVER_BEING_CONNECTED = "server_being_connected.png";
    public static final String SERVER_CONNECTED = "server_connected.png";
    public static final String Settings = "icons2/gearPlain.png";
    public static final String Manage = "icons2/settings.png;icons2/settings_dark.png";
    public static final String SINGLE_ROW = "application_form_magnify.png";
    public static final String SOQL = "icons2/sql.png";
    public static final String SOQL_EDITOR = "soql_script.png";
    public static final String SOQL_HISTORY = "soql_history.png";
    public static final String SOSL = "sosl_script.png";
    public static final String SOSL_HISTORY = "sosl_history.png";
    public static final String STANDARD = "standard.png";
    public static final String STATIC_RESOURCE = "ApplClientJar.gif";
    public static final String StatusSuccessDisabled = "status_success_disabled2.png";
    public static final String StatusCanceled = "icons2/zoomOut.png;icons2/zoomOut_dark.png";
    public static final String StatusCreated = "icons2/balloonInformation.png;icons2/balloonInformation_dark.png";
    public static final String StatusError = "icons2/notificationError.png";
    public static final String StatusErrorDisabled = "status_error_disabled.png";
    public static final String StatusProcessing = "status_processing2.png";
    public static final String StatusSuccess = "icons2/idle.png";
    public static final String StatusSuccessPartial = "icons2/balloonWarning.png;icons2/balloonWarning_dark.png";
    public static final String StatusWarning = "icons2/balloonWarning.png;icons2/balloonWarning_dark.png";
    public static final String StatusSkippedDisabled = "status_skipped_disabled.png";
    public static final String StatusSkipped = "status_skipped2.png";
    public static final String TABLE = "defaults_ps.gif";
    public static final String TABLE_COLUMN = "TableViewerColumn.png";
    public static final String TABLE_RELATIONSHIP = "table_relationship.png";
    public static final String VIEW_DETAILS = "icons2/previewDetailsVertically.png;icons2/previewDetailsVertically_dark.png";
    public static final String WIZ_ACTION = "wiz_action.png";
    public static final String WIZ_ERROR = "wiz_error.png";
    public static final String WIZ_INFO = "wiz_info.png";
    public static final String WIZ_SUCCESS = "wiz_success.png";
    public static final String WIZ_WARNING = "wiz_warning.png";
    
    public static final String New = "icons2/createNewProject.png;icons2/createNewProject_dark.png";
    public static final String BuildSoql = "icons2/showCode.png;icons2/showCode_dark.png";
    public static final String Resume = "start_task.gif";
    public static final String Pause = "suspend_co.gif";
    public static final String MetadataDb = "metadata-db.png";
    public static final String Formula = "formula.png";
    public static final String UploadManifest = "upload-manifesto.png";
    public static final String RefreshClockStart = "icons2/buildAutoReloadChanges.png;icons2/buildAutoReloadChanges_dark.png";
    public static final String RefreshClockStop = "icons2/stopRefresh.png;icons2/stopRefresh_dark.png";
    public static final String PageLayout = "icons2/project.png";
	public static final String ObjectOverview = "overview_obj.gif";
	public static final String ParentChild = "icons2/subtypes.png;icons2/subtypes_dark.png";
	public static final String RecordCount = "icons2/show_empty_superglobals.png";
	public static final String ViewData = "icons2/DataTables.png";
	public static final String ObjectLimits = "icons2/abstractClass.png";
	public static final String ProfileStandard = "icons2/parameter.png";
	public static final String ProfileCustom = "icons2/parameter.png";
	public static final String PermsetStandard = "icons2/property.png";
	public static final String PermsetCustom = "icons2/property.png";
	public static final String OrgLimits = "icons2/sqlGroupByType.png;icons2/sqlGroupByType_dark.png";
	public static final String AccessCreateDisabled = "access_create_disabled.png";
	public static final String AccessCreate = "access_create.png";
	public static final String AccessReadDisabled = "access_read_disabled.png";
	public static final String AccessRead = "access_read.png";
	public static final String AccessUpdateDisabled = "access_update_disabled.png";
	public static final String AccessUpdate = "access_update.png";
	public static final String AccessDeleteDisabled = "access_delete_disabled.png";
	public static final String AccessDelete = "access_delete.png";
	public static final String AccessViewallDisabled = "access_viewall_disabled.png";
	public static final String AccessViewall = "access_viewall.png";
	public static final String AccessModifyallDisabled = "access_modifyall_disabled.png";
	public static final String AccessModifyall = "access_modifyall.png";
	public static final String AccessNone = "access_none4.png";
	public static final String AccessAllowed = "icons2/idle.png";
	public static final String ConnectedApp = "inew_obj.gif";
	public static final String Communities = "rep_editors_view.gif";
	public static final String ExternalSocialAccounts = "external_browser.gif";
	public static final String SystemPermissions = "access_restriction_attrib.gif";
	public static final String NamedCredentials = "owned_monitor_obj.gif";
	public static final String VfPage = "template_obj.gif";
	public static final String CustomPermissions = "configure_build_path.gif";
	public static final String User = "user.png";
	public static final String ProfilePermsets = "deadlock_view.gif";
	public static final String CodeCoverage = "det_pane_under.gif";
	public static final String Tree = "details.png";
	public static final String CheckboxUnchecked = "";
	public static final String CheckboxChecked = "icons2/checkmark.png;icons2/checkmark_dark.png";
	public static final String Search = "icons2/shortcutFilter.png;icons2/shortcutFilter_dark.png";
	public static final String MetadataSearch = "icons2/shortcutFilter.png;icons2/shortcutFilter_dark.png";
	public static final String ManageConnections = "icons2/manageDataSources.png;icons2/manageDataSources_dark.png";
	public static final String WorkflowRule = "icons2/interTypes.png;icons2/interTypes_dark.png";
	public static final String Stop = "icons2/suspend.png;icons2/suspend_dark.png";
	public static final String StopDisabled = "ch_cancel_disabled.gif";
	public static final String LogLevels = "log_levels.gif";
	public static final String ApexScheduled = "script_scheduled.png";
	public static final String Variables = "icons2/stepOutCodeBlock.png;icons2/stepOutCodeBlock_dark.png";
	public static final String DataSources = "javaassist_co.gif";
	public static final String MetadataDependency = "graph-node3.png";
	public static final String Undo = "icons2/undo.png;icons2/undo_dark.png";
	
	public static final String Help = "help.png";
	public static final String Save = "icons2/menu-saveall.png;icons2/menu-saveall_dark.png";
	public static final String Clone = "icons2/duplicate.png;icons2/duplicate_dark.png";
	
	public static final String Edit = "icons2/edit.png;icons2/edit_dark.png";
	public static final String Fda = "icons2/DataFlowAnalyser.png";
	public static final String Filter = "icons2/filter.png;icons2/filter_dark.png";
	public static final String FilterActive = "icons2/activeFilter.png;icons2/activeFilter_dark.png";
	public static final String GridFilters = "icons2/filter.png;icons2/filter_dark.png";
	public static final String Properties = "icons2/properties.png;icons2/properties_dark.png";
	public static final String Report = "icons2/chartPie.png;icons2/chartPie_dark.png";
	public static final String History = "icons2/profile.png;icons2/profile_dark.png";
	public static final String RecordPreview = "icons2/preview.png;icons2/preview_dark.png";
	
	/**
	 * Grid colors are hex strings for getColor, not image ids, so they never go through the
	 * semicolon split used for icons.
	 */
	public static final String GridRowBgOddDark = "#0E0E0E";
	public static final String GridRowBgEvenDark = "#252525";
	public static final String GridFgDark = "#C9C9C9";
	public static final String GridHeaderBgDark = "#383D3F";
	
	public static final String More = "icons2/more.png;icons2/more_dark.png";
	public static final String ToggleView = "icons2/editorOutput.png;icons2/editorOutput_dark.png";
	public static final String RecentRecord = "icons2/showHiddens.png;icons2/showHiddens_dark.png";
	public static final String Next = "icons2/arrow_right.png;icons2/arrow_right_dark.png";
	
	public static final String CodeRaw = "icons2/Code_span.png;icons2/Code_span_dark.png";
    public static final String PrettyPrint = "icons2/prettyPrint.png;icons2/prettyPrint_dark.png";
    public static final String Json = "icons2/json.png;icons2/json_dark.png";
    public static final String PicklistValue = "icons2/testNotRan.png";
    public static final String Validate = "icons2/commit.png;icons2/commit_dark.png";
    
    public static final String GridSelectionBgDark = "#AFB339";
    public static final String GridSelectionFgDark = "#000000";
    
    public static final String GridBorderDark = "#000000";
    
    public static final String Debug = "icons2/startDebugger.png;icons2/startDebugger_dark.png";
    public static final String Record = "icons2/showCurrentFrame.png;icons2/showCurrentFrame_dark.png";
    public static final String HideNulls = "icons2/muteBreakpoints.png;icons2/muteBreakpoints_dark.png";
    public static final String RefreshForce = "icons2/forceRefresh.png;icons2/forceRefresh_dark.png";
    
    /**
     * Keyed by the exact hex text passed to getColor, so "#FFFFFF" and "#ffffff" create and hold
     * two separate Color objects.
     */
    private static Map<String, Color> colors = new HashMap<>();
    /**
     * Keyed by the id as passed to getImage, before any light or dark resolution, and also by the
     * composite keys of getOverlayImage, so base images and their decorated versions sit side by
     * side.
     */
    private static Map<String, Image> images = new HashMap<>();
    /**
     * Keyed by point size alone, as built in getHeaderFont.
     */
    private static Map<String, Font> fonts = new HashMap<>();
    
    /**
     * Holds the two halves of a split image id. After getImageIds fills it, neither field is null,
     * because a missing dark half falls back to the light one.
     */
    private static class ImageIds {
    	public String light = null;
    	public String dark = null;
    }
    
    /**
     * Memoizes the split of each distinct id string. dispose leaves this map alone, since it holds
     * only strings and no SWT resources.
     */
    private static Map<String, ImageIds> splitImageIds = new HashMap<>();
    /**
     * Splits an id at most once and reuses the result. For example, "a.png;b.png" gives light
     * "a.png" and dark "b.png", while "a.png" gives both as "a.png". "a.png;" also gives both as
     * "a.png", because String.split drops trailing empty pieces, which leaves one element, and the
     * null check below copies light into dark.
     */
    private static ImageIds getImageIds(String imageId) {
    	return splitImageIds.computeIfAbsent(imageId, id -> {
    		ImageIds ids = new ImageIds();
    		
    		// imageid contains both normal image and dark mode image
    		if(id.indexOf(";") >= 0) {
    			// Only the first two pieces are used, so any text after a second semicolon is
    			// ignored.
    			String[] splits = id.split(";");
    			ids.light = splits[0];
    			if(splits.length > 1) {
    				ids.dark = splits[1];
    			}
    		}else {
    			ids.light = id;
    		}
    		// Makes single-variant ids behave the same in both modes, so callers never have to
    		// check for a null dark path.
    		if(ids.dark == null) {
    			ids.dark = ids.light;
    		}
    		return ids;
    	});
    }
    
    /**
     * Returns the resource path to load for the current UI mode.
     */
    private static String getModeImageId(String imageId) {
    	ImageIds ids = getImageIds(imageId);
    	
    	//if same, return
    	if(ids.dark.equals(ids.light)) {
    		return ids.light;
    	}
    	
    	return Utils.isDarkMode() ? ids.dark : ids.light;
    }
    
	/**
	 * Resolves the mode variant, reads and decodes the whole resource into ImageData, and wraps
	 * that data in a descriptor. It returns null for a blank id or a resource that cannot be
	 * found. A decoding failure thrown by the ImageData constructor is not caught here and reaches
	 * the caller. getImage catches it.
	 */
	public static ImageDescriptor getImageDescriptor(String imageId) {
		if (Dtils.isBlank(imageId)) {
			return null;
					
		}
		// Resolution happens here, after the blank check, so getImage can cache under the caller's
		// original, unresolved id.
		imageId = getModeImageId(imageId);
		
		// The name is passed without a leading slash, which is the form ClassLoader resource names
		// take.
		InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(imageId);
		if(stream == null) {
			logger.warn("Could not find image " + imageId);
			return null;
		}
		
		ImageData imageData;
		try {
			imageData = new ImageData(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				logger.warn("Could not close image stream " + imageId);
			}
		}
		// The descriptor is built from data already in memory, so it no longer needs the closed
		// stream when createImage is later called.
		return ImageDescriptor.createFromImageData(imageData);

	}
	
	/**
	 * Returns a shared, cached Image or null. A failed load is logged but not cached, so every
	 * later call for the same id tries again. Because the cache key is the unresolved id, the
	 * Image created first for a light/dark pair is returned for that id on later calls even after
	 * the mode changes, until dispose clears the cache. The Image belongs to the cache: disposing
	 * it elsewhere leaves a disposed image that later callers would still receive.
	 */
	public static Image getImage(String imageId) {
		if (Dtils.isBlank(imageId)) {
			return null;
		}
		
		Image image = images.get(imageId);
		if (image == null) {
			try {
				ImageDescriptor imageDescriptor = getImageDescriptor(imageId);
				if(imageDescriptor != null) {
					image = imageDescriptor.createImage();
					images.put(imageId, image);
				}else {
					logger.warn("Could find image " + imageId);
				}
			} catch (Throwable e) {
				logger.warn("Could not load the image " + imageId + ". " + Dtils.exceptionToString(e));
			}
		}
		return image;
	}
	
	/**
	 * Builds a base image with each non-null overlay drawn onto it in turn, and caches the
	 * composite. Each step uses the previous result as its base, so overlays pile up. The position
	 * passed to decorateImage is the overlay's index plus one, and a null overlay still uses up
	 * its index. For example, overlays (null, X) put X at position 2, not 1.
	 */
	public static Image getOverlayImage(String baseImageId, String... overlayImageIds) {
		// The key joins the base id and overlay ids with dashes, and StringUtils.join writes a
		// null element as empty text. Base "a.png" with overlays (X, null) gives the key
		// "a.png-X-".
		String key = baseImageId + "-" + StringUtils.join(overlayImageIds, "-");
		Image image = images.get(key);
		
		if(image == null) {
			image = getImage(baseImageId);
			for(int i = 0; i < overlayImageIds.length; i++) {
				if(overlayImageIds[i] != null) {
					// over lays [1, 2, 3 ..]
					image = ResourceManager.decorateImage(image, getImage(overlayImageIds[i]), i + 1);
				}
			}
			
			// A null result is not cached, so the composite is attempted again on the next call. A
			// cached composite is disposed by dispose() together with the plain images.
			if(image != null) {
				images.put(key, image);
			}
		}
		return image;
	}
	
	/**
	 * Unchecked cells get a null image, which means no icon is shown, rather than an empty-box
	 * icon.
	 */
	public static Image getBooleanImage(boolean checked ) {
		return checked ? UIResources.getImage(UIResources.CHECKED_LONG) : null;		
	}
	
	/*
	 * Returns a cached color, creating it from the hex value if needed.
	 */
	public static Color getColor(final String rgbHex) {
		// The outer catch turns any exception that escapes the inner handling into a null return,
		// so a color lookup never throws to the caller.
		try {
	        Color color = colors.get(rgbHex);
	
	        if (color != null) {
	        	return color;
	        }
	
	        try {
	            // Parsing is done by Utils.hex2Rgb, and a null result makes this method return
	            // null without caching anything. The same bad string is therefore parsed again on
	            // every call.
	            RGB rgb = Utils.hex2Rgb(rgbHex);
	
	            if(rgb != null) {
	            	// Created on the current thread's display, so this call has to run on the UI
	            	// thread to get a usable color.
	            	color = new Color(Display.getCurrent(), rgb);
	            	colors.put(rgbHex, color);
	            	return color;
	            }
	            return null;
	
	        } catch (Exception e) {
	            // After a conversion or creation failure the exception is only logged, and
	            // execution falls through to return the still-null color.
	            Utils.logException(e);
	        }
	
	        // Only reached after the inner catch. A cache hit has already returned above, so the
	        // value here is null.
	        return color;
    	}catch(Exception e) {
    		return null;
    	}
	}
	
	/**
	 * Uses the plain file name directly rather than one of the id constants, so there is no light
	 * or dark variant for it.
	 */
	public static Image getImageUnchecked() {
		return getImage("checkbox_unchecked.png");
	}
	
	public static Image getImageChecked() {
		return getImage("checkbox_checked.png");
	}
	public static Color getColorError() {
		return getColor("#DC665E");
	}
	
	public static Color getColorWarning() {
		return getColor("#fffde1");
	}
	
	/**
	 * Color getters that check Utils.isDarkMode do so on every call, unlike getImage. Both hex
	 * values end up in the color cache, and the right one is chosen each time the getter is
	 * called.
	 */
	public static Color getColorNullBg() {
		return Utils.isDarkMode() ? getColor("#545454") : getColor("#e5e5e5");
	}
	
	public static Color getColorNullFg() {
		return Utils.isDarkMode() ? getColor("#777777") : getColor("#999999");
	}
	
	public static Color getColorErrorLight() {
		return getColor("#fceced");
	}
	
	public static Color getColorNew() {
		return getColor("#DEF5E2");
	}
	
	public static Color getColorNewDark1() {
		return getColor("#82D68E");
	}

	public static Color getColorUpdated() {
		return getColor("#FDE6C0");
	}
	
	public static Color getColorUpdatedDark1() {
		return getColor("#FEC041");
	}
	
	/**
	 * Delegates to getColorRed, so it follows that method's split between a cached custom color in
	 * dark mode and a system color in light mode.
	 */
	public static Color getColorErrorFg() {
		return getColorRed();
	}
	
	public static Color getColorDeletedBg() {
		return getColor("#fceced");
	}

	public static Color getColorDeletedFg() {
		return getColor("#000000");
	}
	
	public static Color getColorDeletedDark1() {
		return getColor("#F9D0D2");
	}
	
	/**
	 * Dark mode uses an orange-like highlight and light mode a pale yellow. Both are cached by
	 * their hex text, like every other getColor result.
	 */
	public static Color getColorHighlightBg() {
		return Utils.isDarkMode() ? getColor("#FDAA29") : getColor("#F6FC79");
	}	
	public static Color getColorHighlightFg() {
		return Utils.isDarkMode() ? getColor("#111111") : getColor("#111111");
	}
	
	public static Color getColorHighlight2() {
		return getColor("#fffde1");
	}

	public static Color getColorHighlight3() {
		return getColor("#ffe9d8");
	}

	public static Color getColorNull2() {
		return getColor("#f0f0f0");
	}

	public static Color getColorNull3() {
		return getColor("#b2b2b2");
	}

	public static Color getColorLightBlue() {
		return getColor("#bad7ff");
	}
	
	/**
	 * Returns a font derived from the given font at the given height, cached by size alone. The
	 * first call for a size fixes the face and style for every later call with that size, even if
	 * a different base font is passed. For example, getHeaderFont(bold, 14) followed by
	 * getHeaderFont(plain, 14) returns the bold 14-point font both times. Only the first FontData
	 * entry of the base font is used.
	 */
	public static Font getHeaderFont(Font font, int size) {	
		String key = "" + size;
	    if (fonts.containsKey(key)) {
	      return fonts.get(key);
	    } else {
		    // getFontData returns fresh FontData objects, so setting the height below changes only
		    // this copy and not the font passed in.
		    FontData[] fontData = font.getFontData();
		    fontData[0].setHeight(size);
		    Font headerFont = new Font(Display.getCurrent(), fontData[0]);
	
		    fonts.put(key, headerFont);
		    return headerFont;
	    }
	}
	
	/**
	 * Releases every color, image (including overlay composites) and font this class created, then
	 * empties the maps so the next getter call creates new objects. Anything returned earlier is
	 * disposed after this and must not be drawn with. System colors from Display and colors from
	 * SWTResourceManager are never put in these maps, so they are left alone.
	 */
	public static void dispose() {
		for(Color res : colors.values()) {
			res.dispose();
		}
		colors.clear();
		
		for(Image res : images.values()) {
			res.dispose();
		}
		images.clear();

		for(Font res : fonts.values()) {
			res.dispose();
		}
		fonts.clear();
	}

	/**
	 * Loads a fixed file name outside the constant table, and the result is cached under that
	 * name.
	 */
	public static Image getImageFolder() {
		return UIResources.getImage("activity_category.gif");
	}

	public static Color getColorWhite() {
		return getColor("#FFFFFF");
	}
	
	public static Color getColorBlack() {
		return getColor("#000000");
	}
	
	public static Image getImageObjectRecent() {
		return getImage("object_recent.png");
	}

	public static Image getImageFileRecent() {
		return getImage("file_recent.png");
	}

	/**
	 * In light mode this returns SWTResourceManager's cached system widget background. That color
	 * is not in the colors map, so dispose() here does not release it.
	 */
	public static Color getColorWidgetBg() {
		return Utils.isDarkMode() ? getColor("#2F2F2F") : SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND);
	}

	public static Color getGridTextFgColor() {
		return Utils.isDarkMode() ? getColor("#F6F6F6") : getColor("");
	}

	/**
	 * Converts the connection color to a hex string so it goes through the shared hex-keyed cache.
	 * Each distinct value adds an entry that is kept until dispose.
	 */
	public static Color getRandomColor() {
		return getColor(Utils.rgb2Hex(Connection.getRandomColor()));
	}

	public static Color getColorDarkBlue() {
		return Utils.isDarkMode() ? getColor("#0066f2") : getColor("");
	}

	/**
	 * In light mode the display's system color is returned. SWT owns system colors, and they are
	 * not stored in the colors map. In dark mode a cached custom color is used instead.
	 * getColorErrorFg depends on this choice.
	 */
	public static Color getColorRed() {
		return Utils.isDarkMode() ? getColor("#bb2c36") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED);
	}

	public static Color getColorDarkGreen() {
		return Utils.isDarkMode() ? getColor("#08b444") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);
	}

	public static Color getColorDarkYellow() {
		return Utils.isDarkMode() ? getColor("#f29544") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW);
	}

	public static Color getColorBlackFg() {
		return Utils.isDarkMode() ? getColor("#d1d0d0") : Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	}

	public static Color getColorDarkMagenta() {
		return Utils.isDarkMode() ? getColor("#a64e46") : Display.getDefault().getSystemColor(SWT.COLOR_DARK_MAGENTA);
	}

	/**
	 * Same pattern as getColorBlackFg but with a brighter dark-mode value: a cached near-white
	 * color in dark mode and the system black in light mode.
	 */
	public static Color getColorTextFg() {
		return Utils.isDarkMode() ? getColor("#fefefe") : Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	}
	
	/**
	 * Light mode uses the color returned by the Preferences class. This method neither caches nor
	 * disposes that color.
	 */
	public static Color getColorFilterBg() {
		return Utils.isDarkMode() ? getColor("#757575") : Preferences.getFilterBackgroundColor();
	}
	
	
}
