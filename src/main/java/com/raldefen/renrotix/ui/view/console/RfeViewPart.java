/*
 * Empty abstract base that extends the workbench ViewPart for this plug-in's views.
 */
package com.raldefen.renrotix.ui.view.console;

import org.eclipse.ui.part.ViewPart;

public abstract class RfeViewPart extends ViewPart {

}
