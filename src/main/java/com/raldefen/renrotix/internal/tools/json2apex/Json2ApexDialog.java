/*
 * Converts pasted JSON into Apex source as the user types. Edits to either the JSON box or the
 * root class name box call generate. It passes both texts to one shared Json2ApexGenerator and
 * shows the result in the output box below. A failure instead puts the exception message in the
 * title area's error line and leaves the output box unchanged.
 */
package com.raldefen.renrotix.internal.tools.json2apex;

import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Json2ApexDialog extends RfeTitleAreaDialog {
	private LongText txtJson;
	private LongText txtApex;
	private Text txtRootClassName;

	/**
	 * One generator instance is reused for every regeneration, whichever input triggered it.
	 */
	private Json2ApexGenerator generator = new Json2ApexGenerator();

	/**
	 * Create the dialog.
	 */
	public Json2ApexDialog(Shell parentShell) {
		super(parentShell, "Json2ApexDialog", true);
	}

	/**
	 * Create contents of the dialog.
	 */
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Enter the json you want to convert to Apex and it shows the generated Apex code along with its tests.");
		setTitle("Json to Apex Generator");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns: the left one holds labels and the right one holds help text or an input.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblJson = new Label(container, SWT.NONE);
		lblJson.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblJson.setText("Json");
		
		Label lblJsonHelp = new Label(container, SWT.WRAP);
		lblJsonHelp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblJsonHelp.setText("Enter Json which needs to be converted to Apex Schema");
		// This blank label takes the left cell of the next row, so the JSON box that follows
		// starts in the right-hand column under its help text.
		new Label(container, SWT.NONE);
		
		txtJson = new LongText(container, false, false, true);
		// Every edit regenerates, so JSON that is only partly typed shows a parse error until it
		// becomes valid again.
		txtJson.addModifyListener(Utils.newModifyListener(e -> generate()));
		
		Label lblRootClassName = new Label(container, SWT.NONE);
		lblRootClassName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRootClassName.setText("Root Class Name");
		
		Label lblRootClassNameHelp = new Label(container, SWT.NONE);
		lblRootClassNameHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblRootClassNameHelp.setText("This is the name of the root Apex class which maps to entered Json");
		// Same filler as above, so the class name box lines up under its help text.
		new Label(container, SWT.NONE);
		
		txtRootClassName = new Text(container, SWT.BORDER);
		txtRootClassName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The class name also triggers generation; the generator trims it, so surrounding spaces
		// do not change the output.
		txtRootClassName.addModifyListener(e -> generate());
		
		Label lblApex = new Label(container, SWT.NONE);
		lblApex.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblApex.setText("Apex");

		Label lblApexInfo = new Label(container, SWT.WRAP);
		lblApexInfo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblApexInfo.setText("Generated Apex Class is shown below");
		// Filler that keeps the generated Apex box in the right-hand column.
		new Label(container, SWT.NONE);

		txtApex = new LongText(container, false, true, true);
		
		return area;
	}
	
	private void generate() {
		try {
			// Both inputs are read fresh on each call, and a successful run clears any earlier
			// error by passing null.
			txtApex.setText(generator.generate(txtJson.getText(), txtRootClassName.getText(), false));
			setErrorMessage(null);
		} catch (Exception e) {
			// The output box is not touched on failure, so the last successful Apex text stays
			// visible while the error is shown.
			setErrorMessage(e.getMessage());
		}
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Close button with the OK id is offered, because the output updates live and there
		// is nothing to apply.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 700);
	}
}
