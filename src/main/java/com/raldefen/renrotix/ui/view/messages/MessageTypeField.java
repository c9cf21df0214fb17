/*
 * Marker-view column showing a marker's MARKER_ATT_MESSAGE_TYPE attribute, or an empty string when
 * it is absent.
 */
package com.raldefen.renrotix.ui.view.messages;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class MessageTypeField extends MarkerField {

	@Override
	public String getValue(MarkerItem item) {
		return item.getAttributeValue("MARKER_ATT_MESSAGE_TYPE", ""); //$NON-NLS-1$
	};
	
}
