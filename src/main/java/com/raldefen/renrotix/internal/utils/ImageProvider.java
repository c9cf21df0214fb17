/*
 * Turns model objects into images for viewers by first picking an image id from UIResources and
 * then loading that image. getImageId tests the element against a fixed chain of instanceof
 * checks, so the order of the checks decides which image wins. Data load runs and steps pass their
 * status back into getImageId. Diff statuses get their own switch, and any other enum constant is
 * matched by its name in getStatusImageId. Elements that match nothing get a null id, and getImage
 * passes that id on to UIResources.getImage unchanged.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectBase;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.fieldgroup.model.FieldGroup;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.recent.model.RecentFileItem;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerBase;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;

import org.eclipse.swt.graphics.Image;

/**
 * Images of the application's model objects, looked up by type. Enum constants are shown as
 * statuses by name, so every status enum shares the same images.
 */
public class ImageProvider {

	private ImageProvider() {
	}

	/**
	 * Null for types without an image.
	 */
	public static Image getImage(Object element) {
		// Explorer tree nodes supply their own image, so the id lookup is skipped for them.
		if (element instanceof ExplorerBase) {
			return ((ExplorerBase) element).getImage();
		}
		return UIResources.getImage(getImageId(element));
	}

	/**
	 * Tree nodes bring their own image; other elements are looked up by type.
	 */
	public static Image getViewerImage(Object element) {
		// Delegates to getImage unchanged, so viewer images and plain images follow the same
		// rules.
		return getImage(element);
	}

	public static String getImageId(Object element) {
		if (element instanceof SobjectBase) {
			SobjectBase sobj = (SobjectBase) element;
			// The metadata kinds are tested before isCustom, so a custom metadata type or custom
			// setting gets the metadata image and not the custom object image.
			if (sobj.isCustomMetadataObject() || sobj.isCustomSettingsObject() || sobj.isMetadataObject()) {
				return UIResources.OBJECT_METADATA;
			}
			return sobj.isCustom() ? UIResources.OBJECT_CUSTOM : UIResources.OBJECT_STANDARD;
		}
		if (element instanceof SobjectField) {
			return ((SobjectField) element).isCustom() ? UIResources.FIELD_CUSTOM : UIResources.FIELD_STANDARD;
		}
		if (element instanceof ChildField) {
			return ((ChildField) element).isCustom() ? UIResources.FieldChildCustom : UIResources.FieldChild;
		}
		if (element instanceof ParentField) {
			return ((ParentField) element).isCustom() ? UIResources.FieldParentCustom : UIResources.FieldParent;
		}
		if (element instanceof Connection) {
			return ((Connection) element).isConnected() ? UIResources.ConnectionConnected : UIResources.ConnectionNotConnected;
		}
		if (element instanceof Proset) {
			Proset proset = (Proset) element;
			if (proset.isProfile()) {
				return proset.isCustom() ? UIResources.ProfileCustom : UIResources.ProfileStandard;
			}
			return proset.isCustom() ? UIResources.PermsetCustom : UIResources.PermsetStandard;
		}
		if (element instanceof UserRecord) {
			return UIResources.User;
		}
		if (element instanceof FolderRecord) {
			return UIResources.FOLDER;
		}
		// Tested after UserRecord and FolderRecord, so those two keep their own images if they are
		// also SfdcRecords.
		if (element instanceof SfdcRecord) {
			return UIResources.Report;
		}
		if (element instanceof MetadataResource) {
			return UIResources.MetadataResource;
		}
		if (element instanceof SavedScript) {
			return UIResources.SavedScript;
		}
		if (element instanceof FieldGroup) {
			return UIResources.FIELD_GROUP;
		}
		if (element instanceof RecordTypeInfo) {
			return UIResources.RecordType;
		}
		if (element instanceof RecentFileItem) {
			// Checks the disk on every call, so a path that no longer exists is not a directory
			// and gets the plain file image.
			return new File(((RecentFileItem) element).getFile()).isDirectory() ? UIResources.FOLDER : UIResources.FILE;
		}
		if (element instanceof Dataload) {
			return UIResources.DATALOAD;
		}
		if (element instanceof DataloadRun) {
			// A run's status re-enters this method and usually reaches getStatusImageId by
			// constant name; for example, a constant named completed_with_errors gives
			// StatusSuccessPartial.
			return getImageId(((DataloadRun) element).getStatus());
		}
		if (element instanceof DataloadStep) {
			return getImageId(((DataloadStep) element).getRun_status());
		}
		// Must come before the generic Enum test, because names such as same or added are not in
		// the status switch and would get no image there.
		if (element instanceof DiffStatus) {
			return getDiffImageId((DiffStatus) element);
		}
		// Any other enum falls back to matching its constant name, so a new status enum needs no
		// code here if it reuses these names.
		if (element instanceof Enum) {
			return getStatusImageId(((Enum<?>) element).name());
		}
		return null;
	}

	private static String getDiffImageId(DiffStatus status) {
		// Any constant not listed, including the not-calculated state, falls to DiffNotCalculated.
		switch (status) {
		case same:
			return UIResources.DiffSame;
		case added:
			return UIResources.DiffAdded;
		case modified:
			return UIResources.DiffModified;
		case deleted:
			return UIResources.DiffDeleted;
		case calcuating:
			return UIResources.StatusProcessing;
		default:
			return UIResources.DiffNotCalculated;
		}
	}

	/**
	 * Status constants of runs, jobs and deployments by name.
	 */
	private static String getStatusImageId(String status) {
		// Several spellings of the same state share one image, for example both canceled and
		// cancelled. A name not listed gives null, and the element is then shown without an image.
		switch (status) {
		case "created":
		case "not_started":
		case "not_analyzed":
		case "pending":
			return UIResources.StatusCreated;
		case "processing":
		case "in_progress":
		case "querying":
		case "analyzing":
		case "canceling":
			return UIResources.StatusProcessing;
		case "completed":
		case "success":
			return UIResources.StatusSuccess;
		case "completed_with_errors":
			return UIResources.StatusSuccessPartial;
		case "error":
		case "errored":
		case "aborted":
			return UIResources.StatusError;
		case "cancelled":
		case "canceled":
			return UIResources.StatusCanceled;
		case "skipped":
			return UIResources.StatusSkipped;
		case "unknown":
			return UIResources.StatusWarning;
		default:
			return null;
		}
	}
}
