/*
 * Notification record holding a type, a label, a message and the time it was created. Its image is
 * the error icon when the type equals "error" in any letter case, and the idle icon otherwise.
 * getAdapter returns null for every class.
 */
package com.raldefen.renrotix.internal.common.widgets;

import com.raldefen.renrotix.ui.UIResources;

import java.util.Date;

import org.eclipse.swt.graphics.Image;

public class RfeNotification {
  
  private String label;
  private String message;
  private Date date;
  
  private String type;
    public RfeNotification(String type, String label, String message) {
        this.type = type;
        this.label = label;
        this.message = message;
        this.date = new Date();
    }
    
    public <T> T getAdapter(Class<T> adapter) {
    	return null;
    }

    public Image getNotificationImage() {
      if ("error".equalsIgnoreCase(type)) {
          return UIResources.getImage("icons2/notificationError.png");
      } else {
          return UIResources.getImage("icons2/idle.png");
      }
    }

    
}
