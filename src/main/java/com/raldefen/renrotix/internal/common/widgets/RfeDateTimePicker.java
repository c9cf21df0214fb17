/*
 * Modal dialog that lets the user pick a date, and optionally a time of day, through SWT calendar
 * and time widgets. The starting value is split into parts in the preference zone and copied into
 * the widgets when the dialog area is built. Only OK rebuilds datetime from the widgets, so after
 * Cancel getDatetime still returns the starting value.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.type.DateParts;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeDialog;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class RfeDateTimePicker extends RfeDialog {

  private DateTime calendar;
  private DateTime time;

  private ZonedDateTime datetime;
  
  private boolean showTime;

  public RfeDateTimePicker(Shell parentShell, ZonedDateTime initialDateTime, boolean showTime) {
    super(parentShell);
    this.showTime = showTime;
    // ZonedDateTime.now() is passed as the fallback for a null initial value.
    datetime = Dtils.firstNotNull(initialDateTime, ZonedDateTime.now());
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    container.setLayout(new GridLayout(1, false));
      
    calendar = new DateTime(container, SWT.CALENDAR);
    calendar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
    
    if(showTime) {
      time = new DateTime(container, SWT.TIME);
      time.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
    }
    
    DateParts parts = DateHandler.INSTANCE.getDateTimeParts(datetime, Preferences.getZoneId());
    calendar.setYear(parts.getYear());
    // SWT months run from 0 to 11, so March (3) is set as 2, and okPressed adds the 1 back.
    calendar.setMonth(parts.getMonth() - 1);
    calendar.setDay(parts.getDay());
    
    if(showTime) {
      time.setHours(parts.getHour());
      time.setMinutes(parts.getMinute());
      time.setSeconds(parts.getSecond());
    }
    
    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  @Override
  protected void okPressed() {
    // Without the time widget the result is midnight. Nanoseconds are always zero, and the zone
    // comes from the preference timezone id.
    datetime = ZonedDateTime.of(calendar.getYear(), calendar.getMonth()+1, calendar.getDay(), showTime ? time.getHours() : 0,
        showTime ? time.getMinutes() : 0, showTime ? time.getSeconds() : 0, 0, ZoneId.of(Preferences.getTimezoneId()));
    super.okPressed();
  }

  public ZonedDateTime getDatetime() {
    return datetime;
  }

  @Override
  protected Point getInitialSize() {
    // Fixed 300 by 300 pixel starting size rather than one computed from the contents.
    return new Point(300, 300);
  }
}
