/*
 * Action labelled for copying selected rows as Apex object initialisation; running it reads the
 * grid's current selection and prints it to standard output.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;

import org.eclipse.jface.action.Action;

public class CopyAsApexInitAction extends Action {

	private SoqlDatagrid soqlDatagrid;

	public CopyAsApexInitAction(SoqlDatagrid soqlDatagrid) {
		super("Copy Rows as Apex Object Init");
		this.soqlDatagrid = soqlDatagrid;
	}

	@Override
	public void run() {
		DatagridSelection selection = soqlDatagrid.getSelection();
		System.out.println(selection);
	}

}
