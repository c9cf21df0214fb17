/*
 * Row navigator with first and previous buttons, a text box showing "n of max", and next and last
 * buttons. Rows are zero-based inside the widget and one-based in the text box. Every button and
 * key goes through showRow. showRow passes the request to setRowIndex, which clamps it into
 * 0..maxRows-1, updates the text and the button states, and then the callback receives the clamped
 * index.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class PrevNextWidget extends Composite {

	private int maxRows = 0;
	/**
	 * Integer.MIN_VALUE cannot equal any requested index, so the setRowIndex call in the
	 * constructor never takes the early return and the button states get set.
	 */
	private int rowIndex    = Integer.MIN_VALUE;

	private PrevNextCallback callback = null;
	private Text             txtIndex;
	private ToolItem         itemFirst;
	private ToolItem         itemPrevious;
	private ToolItem         itemNext;
	private ToolItem         itemLast;

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public PrevNextWidget(Composite parent, PrevNextCallback callback, int maxRows, int rowIndex) {
		super(parent, SWT.NONE);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));

		this.maxRows = maxRows;
		this.callback = callback;
		
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		itemFirst = new ToolItem(toolBar, SWT.NONE);
		itemFirst.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				showRow(0);
			}
		});
		itemFirst.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/first.png"));

		itemPrevious = new ToolItem(toolBar, SWT.NONE);
		itemPrevious.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				showRow(PrevNextWidget.this.rowIndex - 1);
			}
		});
		itemPrevious.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/previous.png"));

		txtIndex = new Text(this, SWT.BORDER | SWT.CENTER);
		txtIndex.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (Utils.isEnterKey(e)) {
					try {
						// The typed number is one-based, so typing 5 shows row 4. Text that does
						// not parse, such as the displayed "5 of 9", falls to the catch block,
						// which restores the display.
						int newIndex = Integer.parseInt(txtIndex.getText());
						showRow(newIndex - 1);
					} catch (Throwable e2) {
						// Ignore this error
						setStatus();
					}
				}
				// Arrow Up moves forward one row and Arrow Down moves back one; Page Up and Page
				// Down move by 5 in the same directions.
				if (e.keyCode == SWT.ARROW_UP) {
					showRow(PrevNextWidget.this.rowIndex + 1);
				}
				if (e.keyCode == SWT.ARROW_DOWN) {
					showRow(PrevNextWidget.this.rowIndex - 1);
				}
				if (e.keyCode == SWT.HOME) {
					showRow(0);
				}
				if (e.keyCode == SWT.END) {
					// maxRows is one past the last row; setRowIndex clamps it to maxRows - 1.
					showRow(PrevNextWidget.this.maxRows);
				}
				
				if (e.keyCode == SWT.PAGE_UP) {
					showRow(PrevNextWidget.this.rowIndex + 5);
				}
				if (e.keyCode == SWT.PAGE_DOWN) {
					showRow(PrevNextWidget.this.rowIndex - 5);
				}
			}
		});
		txtIndex.setFont(Utils.getDialogTextFont());
		// Sample text only; setRowIndex at the end of the constructor replaces it.
		txtIndex.setText("99999 of 99999");
		GridData gd_txtIndex = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_txtIndex.widthHint = 138;
		txtIndex.setLayoutData(gd_txtIndex);

		ToolBar toolBarRight = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		itemNext = new ToolItem(toolBarRight, SWT.NONE);
		itemNext.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				showRow(PrevNextWidget.this.rowIndex + 1);
			}
		});
		itemNext.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/next.png"));

		itemLast = new ToolItem(toolBarRight, SWT.NONE);
		itemLast.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				showRow(PrevNextWidget.this.maxRows);
			}
		});
		itemLast.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/last.png"));

		setRowIndex(rowIndex);
	}

	protected void showRow(int rowIndex) {
		setRowIndex(rowIndex);
		if (callback != null) {
			callback.show(this.rowIndex);
		}
	}

	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * Only refreshes the text. rowIndex is not clamped again and the button states stay as they
	 * were.
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
		setStatus();
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		// Asking for the current row only refreshes the text and leaves the button states as they
		// are.
		if (this.rowIndex == rowIndex) {
			setStatus();
			return;
		}
		// Clamps in this order. With maxRows 10, a request for -3 gives 0 and a request for 12
		// gives 9. With maxRows 0 the index ends at -1 and the text reads "0 of 0".
		if (rowIndex < 0) {
			rowIndex = 0;
		}
		if (rowIndex >= maxRows) {
			rowIndex = maxRows - 1;
		}
		this.rowIndex = rowIndex;
		setStatus();
		// With maxRows 0 and index -1, all four buttons are disabled, because -1 equals maxRows -
		// 1.
		itemFirst.setEnabled(rowIndex > 0);
		itemPrevious.setEnabled(rowIndex > 0);
		itemNext.setEnabled(rowIndex != (maxRows - 1));
		itemLast.setEnabled(rowIndex != (maxRows - 1));

	}

	public void setStatus() {
		txtIndex.setText((rowIndex+1) + " of " + maxRows);
	}

}
