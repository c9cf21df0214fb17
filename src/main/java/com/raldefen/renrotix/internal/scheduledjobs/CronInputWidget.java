/*
 * Composite with a cron text field, a picker of predefined expressions and a wrapping label that
 * describes the current expression. Typing goes through a 500 ms debounced callback that asks
 * ScheduledJobService for a description and shows it, or an error text, in the label. Picking a
 * predefined entry fills the field and updates the label at once, and validate reports blank or
 * unparsable input through the given consumer.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.OptionsPicker;
import com.raldefen.renrotix.internal.utils.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CronInputWidget extends Composite {
	
	private static final String BUILD_IN_UI = "Build in UI" ;

	private List<CronEntry> predefinedCrons = Dtils.listOf(new CronEntry("Every minute", "0 * * ? * *"), 
			new CronEntry("Every 5 minutes", "0 */5 * ? * *"),
			new CronEntry("Every 10 minutes", "0 */10 * ? * *"),
			new CronEntry("Every 15 minutes", "0 */15 * ? * *"),
			new CronEntry("Every 30 minutes", "0 */30 * ? * *"),
			new CronEntry("Every hour", "0 0 * ? * *"),
			new CronEntry("Every six hours", "0 0 */6 ? * *"), 
			new CronEntry("Every eight hours", "0 0 */8 ? * *"), 
			new CronEntry("Every twelve hours", "0 0 */12 ? * *"),
			new CronEntry("Every day at midnight", "0 0 0 * * ?"),
			null,
			new CronEntry(BUILD_IN_UI, null));
	private Text txtCron;
	private Label cronDesc;
	private Function<Void> debouncedFun;

	public CronInputWidget(Composite parent, String cron) {
		super(parent, SWT.NONE);

		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		// The label update goes through Utils.syncExec because the debounced call runs after the
		// delay, not inside the modify listener.
		Function<Void> updateDesc = () -> {
			Utils.syncExec(() -> {
				setDesc(txtCron.getText());
			});
			return null;
		};
		
		debouncedFun = $.debounce(updateDesc, 500);
		
		txtCron = new Text(this, SWT.BORDER);
		txtCron.addModifyListener(e -> debouncedFun.apply());
		txtCron.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// This setText already fires the modify listener, but because the update waits 500 ms,
		// cronDesc below exists before setDesc reads it.
		txtCron.setText(Dtils.emptyIfNull(cron));
		
		OptionsPicker<CronEntry> optionsPicker = new OptionsPicker<CronEntry>(this, "Predefined", predefinedCrons, entry -> selectItem(entry));
		optionsPicker.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		cronDesc = new Label(this, SWT.WRAP);
		cronDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}
	
	public String getCron() {
		return txtCron.getText();
	}

	private void selectItem(CronEntry entry) {
		// The generator entry opens an external page instead of filling the field, so its null
		// cron never reaches setText.
		if (entry.getUILabel().equals(BUILD_IN_UI)) {
			Utils.openUrl("https://www.freeformatter.com/cron-expression-generator-quartz.html");
			return;
		}
		
		// setText also schedules the debounced update, but the direct setDesc call shows the
		// description without waiting for it.
		txtCron.setText(entry.getCron());
		setDesc(entry.getCron());
	}
	
	private void setDesc(String cron) {
		try {
			cronDesc.setText(Dtils.isBlank(cron) ? "" : ScheduledJobService.instance.getCronDesc(cron));
		} catch (Exception e) {
			cronDesc.setText("Invalid cron: " + e.getMessage());
		}
	}

	/**
	 * getCronDesc serves only as a parser here: a thrown exception marks the text invalid and its
	 * message goes into the error.
	 */
	public boolean validate(Consumer<Message> consumer) {
		if (Dtils.isBlank(txtCron.getText())) {
			txtCron.setFocus();
			consumer.accept(Message.error("Please enter a valid cron expression"));
			return false;
		}
		
		try {
			ScheduledJobService.instance.getCronDesc(txtCron.getText());
			return true;
		} catch (Exception e) {
			txtCron.setFocus();
			consumer.accept(Message.error("Invalid cron expression: " + e.getMessage()));
			return false;
		}
	}

	public void setCron(String cron) {
		this.txtCron.setText(Dtils.emptyIfNull(cron));
	}
}
