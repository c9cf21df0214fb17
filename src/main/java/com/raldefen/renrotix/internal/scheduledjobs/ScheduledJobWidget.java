/*
 * Builds an SWT form for editing one scheduled job in a two-column grid: name, active checkbox, a
 * scheduling sub-widget and a tasks sub-widget that spans both columns. All parts share the same
 * job object. The constructor copies the name and active flag from it into the fields, and
 * getScheduledJob writes the fields and both sub-widgets back into it. validate reports the first
 * problem it finds through the message consumer.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.ui.DialogMode;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * UI widget to edit a scheduled job: name, active flag, scheduling and tasks.
 */
public class ScheduledJobWidget extends RfeMarginComposite {

    private Text txtName;
    private Button chkActive;
    private ScheduledJobSchedulingWidget scheduleWidget;
    private ScheduledTasksWidget tasksWidget;
    private Consumer<Message> messageConsumer;
    private ScheduledJob job;
    private DialogMode mode;

    public ScheduledJobWidget(Composite parent, ScheduledJob jobIn, DialogMode mode, Consumer<Message> messageConsumer) {
        super(parent);

        this.mode = mode;
        // A null job becomes a new empty one, so both sub-widgets always receive a non-null job.
        this.job = jobIn == null ? new ScheduledJob() : jobIn;
        this.messageConsumer = messageConsumer;

        setLayout(new GridLayout(2, false));

        Label lblName = new Label(this, SWT.NONE);
        lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblName.setText("Name");

        txtName = new Text(this, SWT.BORDER);
        GridData gd_txtName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_txtName.widthHint = 425;
        txtName.setLayoutData(gd_txtName);

        Label lblActive = new Label(this, SWT.NONE);
        lblActive.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblActive.setText("Active");

        chkActive = new Button(this, SWT.CHECK);
        // This default is overwritten by syncModelToUi at the end of the constructor, so the box
        // shows the job's own flag.
        chkActive.setSelection(true);

        Label lblCron = new Label(this, SWT.NONE);
        lblCron.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblCron.setText("Scheduling");

        scheduleWidget = new ScheduledJobSchedulingWidget(this, job, messageConsumer);
        GridData gd_scheduleWidget = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_scheduleWidget.widthHint = 333;
        scheduleWidget.setLayoutData(gd_scheduleWidget);

        Label lblTasks = new Label(this, SWT.NONE);
        lblTasks.setText("Tasks:");
        new Label(this, SWT.NONE); // Dummy to move Tasks to next line

        tasksWidget = new ScheduledTasksWidget(this, job, messageConsumer);
        tasksWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        // Runs last, because it needs both text controls to exist.
        syncModelToUi();
    }

    /**
     * Checks run in order: name, then scheduling, then tasks, stopping at the first failure; only
     * a blank name is reported here, and each sub-widget reports its own errors.
     */
    public boolean validate() {
        if (Dtils.isBlank(txtName.getText())) {
            txtName.setFocus();
            messageConsumer.accept(Message.error("Please enter a valid name"));
            return false;
        }

        if (!scheduleWidget.validate()) return false;
        
        if (!tasksWidget.validate()) return false;

        return true;
    }

    public ScheduledJob getScheduledJob() {
        // Changes the very job instance passed to the constructor, so the caller's object is
        // updated in place.
        syncUIToModel();
        return job;
    }

    //////////////
    // helper methods
    ///////////////

    private void syncModelToUi() {
        // SWT's Text.setText rejects null, so a job with no name shows an empty field.
        txtName.setText(Dtils.emptyIfNull(job.getName()));
        chkActive.setSelection(job.isActive());
    }

    private void syncUIToModel() {
        job.setName(txtName.getText());
        job.setActive(chkActive.getSelection());

        scheduleWidget.syncUiToModel();
        tasksWidget.syncUiToModel();
    }

}
