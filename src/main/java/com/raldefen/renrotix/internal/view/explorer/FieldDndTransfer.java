package com.raldefen.renrotix.internal.view.explorer;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * SWT drag-and-drop Transfer type whose methods report no supported native types and convert no
 * data in either direction, so isSupportedType answers false for every TransferData.
 */
public class FieldDndTransfer extends Transfer {
	@Override
	public TransferData[] getSupportedTypes() {
		return null;
	}

	@Override
	public boolean isSupportedType(TransferData transferData) {
		return false;
	}

	@Override
	protected int[] getTypeIds() {
		return null;
	}

	@Override
	protected String[] getTypeNames() {
		return null;
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		return null;
	}
}
