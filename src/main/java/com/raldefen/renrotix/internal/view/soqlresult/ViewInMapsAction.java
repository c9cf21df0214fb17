/*
 * Action that reads an address stored as JSON text and opens a Google Maps search for it.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Map;

import org.eclipse.jface.action.Action;

/**
 * Link action to load address in Google Maps
 *
 */
public class ViewInMapsAction extends Action {
  private String address;

  public ViewInMapsAction(String address) {
    super("View in Google Maps");
    this.address = address;
  }

  @Override
  public void run() {
    Map<String, Object> object = JsonMapper.INSTANCE.toObject(address);
    if (object == null) return;

    // Parts are joined in this order with spaces, and blank ones are skipped. For example, city
    // Paris and country France with no other keys give Paris France. Nothing opens when every part
    // is blank.
    StringBuilder sb = new StringBuilder();
    appendKey(object, "street", sb);
    appendKey(object, "city", sb);
    appendKey(object, "state", sb);
    appendKey(object, "country", sb);
    appendKey(object, "postalCode", sb);

    if (!sb.toString().trim().isEmpty()) {
      Utils.openUrl("https://www.google.com/maps?q=" + Dtils.urlEncode(sb.toString().trim()));
    }
  }

  private void appendKey(Map<String, Object> object, String key, StringBuilder sb) {
    String value = (String) object.get(key);
    if (Dtils.isNotBlank(value)) {
      sb.append(value).append(" ");
    }
  }
}
