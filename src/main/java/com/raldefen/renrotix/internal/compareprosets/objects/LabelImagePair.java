/*
 * Pairs a text label with an SWT image; neither reference can be reassigned.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import org.eclipse.swt.graphics.Image;

class LabelImagePair{

	public final String label;
	public final Image image;
	public LabelImagePair(String label, Image image) {
		this.label = label;
		this.image = image;
	}

	
}
