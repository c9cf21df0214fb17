/*
 * Marker support view whose constructor passes GENERATOR_ID to the superclass to select its marker
 * content generator.
 */
package com.raldefen.renrotix.ui.view.messages;

import org.eclipse.ui.views.markers.MarkerSupportView;

public class MessagesView extends MarkerSupportView {
			
	public static final String GENERATOR_ID = "com.raldefen.ui.view.RfeMarkerGenerator";		
	
	public MessagesView() {
		super(GENERATOR_ID);
	}
}
