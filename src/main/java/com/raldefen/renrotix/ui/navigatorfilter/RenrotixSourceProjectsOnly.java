/*
 * A viewer filter whose select accepts every element, so attaching it leaves the viewer's contents
 * unchanged.
 */
package com.raldefen.renrotix.ui.navigatorfilter;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Source Projects Only viewer Filter for Metadata Navigator
 *
 */
public class RenrotixSourceProjectsOnly extends ViewerFilter 
{
	public RenrotixSourceProjectsOnly()
	{
		System.out.println("##################### ");
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) 
	{
		// Returns true for any element, whatever its viewer or parent.
		return true;
	}

}
