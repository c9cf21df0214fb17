/*
 * Shows a Message as a small popup near the top right of the monitor, with an error or idle icon
 * beside the text, and red text for errors. Size and location are persisted in a dialog settings
 * section named after the class, unless the settings service says to ignore dialog settings.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Activator;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ToastDialog extends PopupDialog {
	
	private Message message;

	public ToastDialog(Shell parent, 
			String titleText, Message message) {
		// The popup does not take focus on open, so the user's current control keeps the keyboard.
		super(parent, 
				SWT.RESIZE, 
				false, // takeFocusOnOpen 
				true, // persistSize 
				true, // persistLocation 
				true, // showDialogMenu 
				true, // showPersistActions 
				titleText, "");
		this.message = message;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#getDialogSettings()
	 */
	protected IDialogSettings getDialogSettings() {
		// Returns null when the plugin activator is not running; otherwise returns the section
		// named after the class, creating it on first use.
		if(Activator.getDefault() == null) return null;
		
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(getClass().getName());
		if (section == null) {
			section = settings.addNewSection(getClass().getName());
		}
		
	    return section;
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// Two columns: the icon sits top-left and the message fills the second column; the text
		// control, not the composite, is returned.
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(Utils.newGridLayout(2, 5, 5));
		comp.setLayoutData(Utils.newGridDataFilling());
		
		Label icon = new Label(comp, SWT.NONE);
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		
		if(message.isError()) {
			icon.setImage(UIResources.getImage("icons2/notificationError.png"));
			ErrorText errorText = new ErrorText(comp, message.getMessage(), false);
			errorText.setForeground(UIResources.getColorError());
			
			return errorText;
		} else {
			icon.setImage(UIResources.getImage("icons2/idle.png"));
			return new DisplayText(comp, message.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#getForeground()
	 */
	@Override
	protected Color getForeground() {
		// Error messages get red; other messages keep the popup's default foreground.
		if(message.isError()) {
			return UIResources.getColorRed();
		}
		return super.getForeground();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#hasInfoArea()
	 */
	protected boolean hasInfoArea() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#hasTitleArea()
	 */
	protected boolean hasTitleArea() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#isDialogSettingsAvailable()
	 */
	protected boolean isDialogSettingsAvailable() {
		// Any exception while reading settings, such as a missing activator, counts as
		// unavailable, as does a section that does not exist yet.
		if(SettingsService.INSTANCE.isIgnoreDialogSettings()) return false;
		
		try {
			IDialogSettings settings = Activator.getDefault().getDialogSettings();
			IDialogSettings section = settings.getSection(getClass().getName());
			if (section != null ) {
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#getDefaultLocation(org.eclipse.swt.graphics.Point)
	 */
	protected Point getDefaultLocation(Point initialSize) {
		Rectangle monitor = getShell().getMonitor().getClientArea();

		// Places the popup's top-left corner 50 pixels in from the right of the client area's
		// width and 50 down; for a width of 1920 that is (1870, 50).
		return new Point(monitor.width - 50, 50);
	}

}
