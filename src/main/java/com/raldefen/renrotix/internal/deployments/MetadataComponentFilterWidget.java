/*
 * Builds a three-column form of checkboxes, text fields and date-range pickers that filter
 * metadata components. Every control's change listener calls applyFilter, which triggers a 500 ms
 * debounced action. When it fires, the action copies all control values into the single filter
 * object and hands it to the consumer. The same MetadataComponentFilter instance is mutated and
 * passed on every time. When the consumer is null, no debounced action is built and changes are
 * ignored.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeText;
import com.raldefen.renrotix.internal.common.widgets.RfeTextDateTime;
import com.raldefen.renrotix.internal.deployments.model.MetadataComponentFilter;
import com.raldefen.renrotix.internal.utils.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MetadataComponentFilterWidget extends RfeMarginComposite {

	private Text txtName;
	private Text txtParent;
	private Text txtModifiedBy;
	private RfeText txtCreatedBy;
	private Button chkPackagedApps;
	private Button chkOrgLocal;
	private RfeTextDateTime dtCreatedDateTo;
	private RfeTextDateTime dtCreatedDateFrom;
	private RfeTextDateTime dtModifiedDateFrom;
	private RfeTextDateTime dtModifiedDateTo;

	private Consumer<MetadataComponentFilter> consumer;
	/**
	 * Reused across every callback, so a consumer that keeps the reference sees later edits made
	 * to it.
	 */
	private MetadataComponentFilter filter = new MetadataComponentFilter();
	
	/**
	 * Stays null when no consumer is given; applyFilter relies on that to do nothing.
	 */
	private Function<Void> debouncedFun;
	
	public MetadataComponentFilterWidget(Composite parent, Consumer<MetadataComponentFilter> consumer) {
		// The last argument sets three grid columns: a label, then controls spanning the other
		// two.
		super(parent, SWT.NONE, 3);
		
		RfeLabel rfeSource = new RfeLabel(this, "Source","Select source of Components");
		// The label spans two rows, so both source checkboxes sit in column two beside it.
		rfeSource.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 2));
		
		chkOrgLocal = new Button(this, SWT.CHECK);
		chkOrgLocal.setText("Org Local");
		// Org-local components are selected by default; managed packages start unchecked.
		chkOrgLocal.setSelection(true);		
		chkOrgLocal.addSelectionListener(Utils.newSelectionListener(e ->applyFilter()));
		
		// Empty filler so the next checkbox wraps to column two of the following row.
		new Label(this, SWT.NONE);
		
		chkPackagedApps = new Button(this, SWT.CHECK);
		chkPackagedApps.setText("Managed Packages");		
		chkPackagedApps.addSelectionListener(Utils.newSelectionListener(e ->applyFilter()));
		
		new Label(this, SWT.NONE);
		
		new RfeLabel(this, "Name", "Matches Component Name");
		txtName = new RfeText(this, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));		
		txtName.addModifyListener(Utils.newModifyListener(e -> applyFilter()));
		
		new RfeLabel(this, "Parent", "Matches Component Parent Name");
		txtParent = new RfeText(this, SWT.BORDER);
		txtParent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));		
		txtParent.addModifyListener(Utils.newModifyListener(e -> applyFilter()));
		
		new RfeLabel(this, "Modified By", "Matches Modified By");
		txtModifiedBy = new Text(this, SWT.BORDER);
		txtModifiedBy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtModifiedBy.addModifyListener(Utils.newModifyListener(e -> applyFilter()));
		
		RfeLabel rfeModified = new RfeLabel(this, "Modified Date", "Select the Date range to match Modified Date by");
		// Spans two rows so the from and to pickers stack beside one label. Each picker spans the
		// two remaining columns.
		rfeModified.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		dtModifiedDateFrom = new RfeTextDateTime(this, false);
		dtModifiedDateFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		dtModifiedDateFrom.setSelectionListener(e-> applyFilter());
		
		dtModifiedDateTo = new RfeTextDateTime(this, false);
		dtModifiedDateTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		dtModifiedDateTo.setSelectionListener(e-> applyFilter());
		
		new RfeLabel(this, "Created By", "Matches Created By Name");
		txtCreatedBy = new RfeText(this, SWT.BORDER);
		txtCreatedBy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		txtCreatedBy.addModifyListener(Utils.newModifyListener(e -> applyFilter()));
		
		RfeLabel rfeCreated = new RfeLabel(this, "Created Date", "Select the Date range to match Created Date by");
		rfeCreated.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		dtCreatedDateFrom = new RfeTextDateTime(this, false);
		dtCreatedDateFrom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		dtCreatedDateFrom.setSelectionListener(e-> applyFilter());
		
		dtCreatedDateTo = new RfeTextDateTime(this, false);
		dtCreatedDateTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		dtCreatedDateTo.setSelectionListener(e-> applyFilter());
		
		this.consumer = consumer;
		
		// Without a consumer there is nobody to notify, so no debounced function is created.
		if ( consumer != null ) {
			Function<Void> debouncedAction = () -> {
				// Widget reads are routed through Utils.syncExec because SWT allows widget access
				// only from the display thread. The debounced call fires after the delay rather
				// than inside the original event.
				Utils.syncExec(() -> {
					syncUIToModel();
					consumer.accept(filter);
				});
				return null;
			};
			
			// Each call restarts the 500 ms wait. For example, typing "abc" quickly fires three
			// modify events but gives one consumer call, about 500 ms after the last key.
			debouncedFun = $.debounce(debouncedAction, 500);
		}
		

	}
	
	/**
	 * Every control change lands here; it only triggers the debounce and never touches the model
	 * directly.
	 */
	private void applyFilter() {
		if ( debouncedFun != null ) {
			debouncedFun.apply();
		}
	}
		
	private void syncUIToModel() {
		filter.showOrgLocal = chkOrgLocal.getSelection();
		filter.showPackagedApps = chkPackagedApps.getSelection();
		filter.name = txtName.getText();
		filter.parent = txtParent.getText();
		filter.createdBy = txtCreatedBy.getText();
		filter.createdDateFrom = dtCreatedDateFrom.getDatetime();
		filter.createdDateTo = dtCreatedDateTo.getDatetime();
		filter.modifiedBy = txtModifiedBy.getText();
		filter.modifiedDateFrom = dtModifiedDateFrom.getDatetime();
		filter.modifiedDateTo = dtModifiedDateTo.getDatetime();
		// Runs after every field is assigned, so the searchers are rebuilt from the complete
		// current values.
		filter.updateSearchers();
	}
}
