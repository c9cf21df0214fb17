/*
 * Supplies list labels and icons for open-resource entries: ResourceItem, object summaries,
 * metadata files and connections. The styled text shows the main label in the normal style and the
 * connection, or the folder and connection, in the decorations style. getText returns the plain
 * string of that styled text, and getImage picks an icon by element kind. Other element types get
 * empty text and no image.
 */
package com.raldefen.renrotix.internal.openresource;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.TextProvider;
import com.raldefen.renrotix.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.renrotix.ui.UIResources;

import java.io.File;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class OpenResourceLabelProvider extends LabelProvider
		implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {
	@Override
	public StyledString getStyledText(Object element) {
		StyledString text = new StyledString();
		try {
			// A ResourceItem always gets " - " and its connection name, with no null check on
			// conn.
			if (element instanceof ResourceItem) {
				text.append(((ResourceItem) element).getUILabel());
				text.append(" - " + ((ResourceItem) element).conn.getName(), StyledString.DECORATIONS_STYLER);
				return text;
			}
			if (element instanceof SobjectSummary) {
				text.append(((SobjectSummary) element).getUILabel());
				if (((SobjectSummary) element).getConnection() != null) {
					text.append(" - " + ((SobjectSummary) element).getConnection().getName(),
							StyledString.DECORATIONS_STYLER);
				}
			} else if (element instanceof ExplorerMetadataBase) {
				// The metadata file name is split into name and parent folder. For example,
				// "classes/Foo.cls" on connection "Dev" shows "Foo.cls" and then " - classes -
				// Dev".
				File file = new File(((ExplorerMetadataBase) element).getFileName());
				text.append(file.getName());
				text.append(" - " + file.getParent() + " - "
						+ ((ExplorerMetadataBase) element).getConnection().getName(), StyledString.DECORATIONS_STYLER);
			} else if (element instanceof Connection) {
				text.append(((Connection) element).getName());
			}
		} catch (Exception e) {
			text.append(TextProvider.instance.getText(element));
		}
		return text;
	}

	@Override
	public String getText(Object element) {
		return getStyledText(element).toString();
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ResourceItem) {
			// ResourceItem icons come from the item's type, not from the item itself. Any type
			// other than sobject or metadata gets no icon.
			switch (((ResourceItem) element).type) {
			case sobject:
				return UIResources.getImage("icons2/object_scala.png");
			case metadata:
				return UIResources.getImage("icons2/xml.png");
			default:
				return null;
			}
		} else if (element instanceof SobjectSummary) {
			return ImageProvider.getImage(((SobjectSummary)element));
		} else if (element instanceof ExplorerMetadataBase) {
			return ImageProvider.getImage(((ExplorerMetadataBase)element));
		} else {
			return null;
		}
	}
}
