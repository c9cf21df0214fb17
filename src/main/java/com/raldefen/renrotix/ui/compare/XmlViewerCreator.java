/*
 * IViewerCreator factory that the compare framework calls to build an XmlViewer for a parent
 * composite and compare configuration; it keeps no state.
 */
package com.raldefen.renrotix.ui.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class XmlViewerCreator implements IViewerCreator {
    public XmlViewerCreator() {}
    
    public Viewer createViewer(Composite parent, CompareConfiguration config) {
        return new XmlViewer(parent, config);
    }
}
