/*
 * SWT composite that lets the user choose, for a ScheduledJob, between a single run at a date and
 * time and a repeating cron schedule. The constructor builds a five-column grid with two radio
 * rows, then loads the job's current schedule into the controls. validate() checks only the
 * selected option. syncUiToModel() writes the choice back into the same job object and gets a cron
 * description from ScheduledJobService.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.RfeTextDateTime;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ScheduledJobSchedulingWidget extends Composite{
	private Button btnOneTime;
	private RfeTextDateTime txtDateTime;
	private Button btnRepeat;
	private CronInputWidget cronWidget;
	private Consumer<Message> messageConsumer;
	private ScheduledJob job;
	
	/**
	 * The job is kept by reference and changed in place by syncUiToModel(); validation messages go
	 * to messageConsumer.
	 */
	public ScheduledJobSchedulingWidget(Composite parent, ScheduledJob job, Consumer<Message> messageConsumer) {
		super(parent, SWT.NONE);
		
		this.job = job;
		this.messageConsumer = messageConsumer;
		
		GridLayout gridLayout = new GridLayout(5, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		
		setLayout(gridLayout);
		
		
		btnOneTime = new Button(this, SWT.RADIO);
		btnOneTime.setText("One Time");
		
		Label lblAt = new Label(this, SWT.NONE);
		lblAt.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAt.setText("at");
		
		txtDateTime = new RfeTextDateTime(this, true);
		GridData gd_txtDateTime = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		gd_txtDateTime.widthHint = 300;
		txtDateTime.setLayoutData(gd_txtDateTime);
		
		
		btnRepeat = new Button(this, SWT.RADIO);
		// Repeat is preselected here, but syncModelToUi() at the end of the constructor resets
		// both radios from the job.
		btnRepeat.setSelection(true);
		btnRepeat.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnRepeat.setText("Repeat");
		

		Label lblCron = new Label(this, SWT.NONE);
		lblCron.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblCron.setText("per cron");
		
		
		cronWidget = new CronInputWidget(this, null);
		GridData gd_cronWidget = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		gd_cronWidget.widthHint = 300;
		cronWidget.setLayoutData(gd_cronWidget);
		
		syncModelToUi();
	}

	@Override
	protected void checkSubclass() {
		// allow subclassing of this SWT composite
	}

	/**
	 * Only the selected mode is checked; e.g. an empty date is accepted while Repeat is selected,
	 * and cron errors are reported by the cron widget through messageConsumer.
	 */
	public boolean validate() {
		if(btnOneTime.getSelection() && txtDateTime.getDatetime() == null) {
			txtDateTime.setFocus();
			messageConsumer.accept(Message.error("Please enter a one-time run at time"));
			return false;
		}
		
		if(btnRepeat.getSelection() && !cronWidget.validate(messageConsumer)) {
			return false;
		}
		
		return true;
	}
	
	private void syncModelToUi() {
		// A job with no schedule type is shown as cron, and only the control for the chosen type
		// is filled; the other keeps its initial state.
		ScheduleType type = Dtils.firstNotNull(job.getScheduleType(), ScheduleType.cron);
		
		btnRepeat.setSelection(type.isCron());
		btnOneTime.setSelection(!type.isCron());
		
		if(type.isCron()) {
			cronWidget.setCron(job.getCron());
		} else {
			txtDateTime.setDatetime(job.getOneTimeAt());
		}
	}
	
	public void syncUiToModel() {
		// Values for the unselected mode stay on the job; e.g. switching to one-time keeps the old
		// cron string.
		this.job.setScheduleType(btnOneTime.getSelection() ? ScheduleType.one_time : ScheduleType.cron);
		if(this.job.getScheduleType().isCron()) {
			this.job.setCron(cronWidget.getCron());
			// A blank cron clears the description instead of asking the service to describe it.
			if(Dtils.isBlank(cronWidget.getCron())) {
				this.job.setCronDescription(null);
			} else {
				this.job.setCronDescription(ScheduledJobService.instance.getCronDesc(cronWidget.getCron()));
			}
		} else {
			this.job.setOneTimeAt(txtDateTime.getDatetime());
		}
	}
}
