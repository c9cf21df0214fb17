/*
 * Builds the painter that draws an access cell from six slots (create, read, update, delete, view
 * all, modify all). Each granted key has its own icon, and every NO_ key shares the blank icon, so
 * a missing permission leaves an empty slot instead of shifting the others.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import static com.raldefen.renrotix.ui.UIResources.getImage;

public class ObjectSecurityUtils {
	
	public static CombinationImagePainter createObjectAccessPainter() {
		final CombinationImagePainter painter = new CombinationImagePainter(4, true);
		painter.add("CREATE", getImage("access_create.png"));
		painter.add("NO_CREATE", getImage("access_blank.png"));
		painter.add("READ", getImage("access_read.png"));
		painter.add("NO_READ", getImage("access_blank.png"));
		painter.add("UPDATE", getImage("access_update.png"));
		painter.add("NO_UPDATE", getImage("access_blank.png"));
		painter.add("DELETE", getImage("access_delete.png"));
		painter.add("NO_DELETE", getImage("access_blank.png"));

		painter.add("VIEWALL", getImage("access_viewall.png"));
		painter.add("NO_VIEWALL", getImage("access_blank.png"));
		painter.add("MODIFYALL", getImage("access_modifyall.png"));
		painter.add("NO_MODIFYALL", getImage("access_blank.png"));
		return painter;
	}

}
