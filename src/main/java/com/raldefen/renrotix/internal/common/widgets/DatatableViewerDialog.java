/*
 * Modal dialog that shows a read-only Datatable of the given items with a title, a message and a
 * single Close button. The constructor only stores its arguments. The table is built and filled
 * with the input when the dialog area is created, so the input must be set at construction time.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DatatableViewerDialog<T> extends RfeTitleAreaDialog {

	private List<T> input;
	private DatatableOptions<T> options;
	private String messageLocal;
	private String title;
	private Datatable<T> datatable;

	public DatatableViewerDialog(Shell parentShell, String title, String message, DatatableOptions<T> options,
			List<T> input) {
		super(parentShell, DatatableViewerDialog.class.getSimpleName(), true);
		this.title = title;
		this.messageLocal = message;
		this.options = options;
		this.input = input;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The table is placed inside a margin composite rather than directly in the dialog area.
		Composite container = new RfeMarginComposite(area);

		datatable = new Datatable<>(container, options);
		datatable.setInput(input);

		// Null title or message becomes an empty string before it is passed to the title area.
		setTitle(Dtils.emptyIfNull(title));
		setMessage(Dtils.emptyIfNull(messageLocal));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// single Close button
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial dialog size in pixels, width 800 by height 600.
		return new Point(800, 600);
	}

}
