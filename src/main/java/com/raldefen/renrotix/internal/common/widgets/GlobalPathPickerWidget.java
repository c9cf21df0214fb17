/*
 * Picker for a GlobalPath: a combo of GlobalPathType names selects which editor is built inside a
 * child container, either a file-system PathPicker or a GdriveWidget. Each type change disposes
 * the container's children and builds the matching editor afresh. The get and set methods, and the
 * attachments_folder property sync, convert between the visible editor and a GlobalPath. Only
 * these two types are handled; any other type makes get and set throw.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.GlobalPath;
import com.raldefen.dataloader.common.model.GlobalPathType;
import com.raldefen.renrotix.internal.common.KeyValueCombo2;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.model.GdriveWidgetOptions;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class GlobalPathPickerWidget extends RfeFillingComposite {
	private KeyValueCombo2 folderType;
	private PathPicker pathPicker;
	private RfeFillingComposite container;
	private GdriveWidget gdrivePicker;
	private GlobalPathPickerOptions options;

	public GlobalPathPickerWidget(Composite parent, GlobalPathPickerOptions options) {
		super(parent, SWT.NONE);
		this.options = options;

		// Items are the enum's names, with file_system preselected, so getType can map the text
		// back with valueOf.
		folderType = new KeyValueCombo2(this, Utils.enumToPairs(GlobalPathType.class),
				GlobalPathType.file_system.name());
		folderType.addModifyListener(Utils.newModifyListener(val -> handleTypeChange()));

		container = new RfeFillingComposite(this);
		container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		container.setLayout(Utils.newGridLayout());

		// Builds the first editor, because the modify listener has not fired yet at this point.
		handleTypeChange();
	}

	private void handleTypeChange() {
		GlobalPathType type = getType();
		// The old editor is disposed first, so only one editor lives in the container at a time. A
		// type that is neither file system nor Google Drive leaves it empty.
		Utils.disposeChildren(container);

		if (type.isFileSystem()) {
			pathPicker = new PathPicker(container, new PathPickerOptions().setMode(PathMode.open)
					.setType(options.getPathType()));
			pathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		} else if (type.isGoogleDrive()) {
			gdrivePicker = new GdriveWidget(container,
					new GdriveWidgetOptions().setPathType(options.getPathType()));
			gdrivePicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		// The container and this widget are both laid out again so the newly built editor gets its
		// size.
		container.layout(true);
		this.layout(true);
	}

	private GlobalPathType getType() {
		// valueOf throws IllegalArgumentException when the combo text is not an exact enum name.
		return GlobalPathType.valueOf(this.folderType.getText());
	}

	public boolean validate(Consumer<Message> consumer) {
		// Its only check is that the combo text parses as a type; it otherwise always returns
		// true.
		getType();
		return true;
	}

	public void setGlobalPath(GlobalPath path) {
		GlobalPathType type = path.getType();
		folderType.setText(type.name());
		// The explicit rebuild makes sure the matching editor exists before it is filled in.
		// Values set before a rebuild would be lost with the disposed children.
		handleTypeChange();
		if (type.isFileSystem()) {
			pathPicker.setPath(path.getPath());
		} else if (type.isGoogleDrive()) {
			// The account is looked up by its stored name, not its id.
			gdrivePicker.setGoogleAccount(DataAccountsService.instance.getGoogleAccountByName(path.getAccountName()));
			gdrivePicker.setUrl(path.getPath());
		} else {
			throw new UnsupportedOperationException();
		}

	}

	public GlobalPath getGlobalPath() {
		GlobalPath path = new GlobalPath();
		GlobalPathType type = getType();
		path.setType(type);

		if (type.isFileSystem()) {
			path.setPath(pathPicker.getPath());
		} else if (type.isGoogleDrive()) {
			path.setPath(gdrivePicker.getUrl());
			DataAccount acct = gdrivePicker.getGoogleAccount();
			// Account name and id stay unset when no Google account is selected.
			if (acct != null) {
				path.setAccountName(acct.getName());
				path.setAccountId(acct.getId());
			}
		} else {
			throw new UnsupportedOperationException("GlobalPathType " + type + " is not supported");
		}

		return path;
	}

	public void syncFromSfdcProps(PropertiesBase<?> props) {
		GlobalPath attPath = new GlobalPath();
		attPath.setAccountId(props.getString("attachments_folder_account_id"));
		attPath.setAccountName(props.getString("attachments_folder_account_name"));
		attPath.setPath(props.getString("attachments_folder"));
		// A missing attachments_folder_type property falls back to file_system.
		attPath.setType(GlobalPathType.valueOf(
				props.getString("attachments_folder_type", GlobalPathType.file_system.name())));
		setGlobalPath(attPath);
	}

	public void syncToSfdcProps(PropertiesBase<?> props) {
		// Writes the same four keys that syncFromSfdcProps reads, so a round trip keeps the path,
		// type and account.
		GlobalPath path = getGlobalPath();
		props.setString("attachments_folder", path.getPath());
		props.setString("attachments_folder_type", path.getType().name());
		props.setString("attachments_folder_account_name", path.getAccountName());
		props.setString("attachments_folder_account_id", path.getAccountId());
	}
}
