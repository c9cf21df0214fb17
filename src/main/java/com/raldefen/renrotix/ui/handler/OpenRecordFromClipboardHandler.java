/*
 * Opens each valid Salesforce id found in the clipboard, reading it as newline-separated CSV
 * lines. Shows an error when none are found.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class OpenRecordFromClipboardHandler extends OpenRecordHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
		String ids = Utils.getClipboardText();
		// Counts ids that passed validation, not ones that opened; for lines "x,ID1" and "ID2" it
		// reaches 2.
		AtomicInteger counter = new AtomicInteger(0);
		
		if (StringUtils.isNotBlank(ids)) {
			// Splits only on "\n"; any "\r" left on a line is handed to the CSV parser.
			for (String line : ids.split("\n")) {
				for (String id : Dtils.fromCsv(line)) {
					// Invalid tokens are skipped silently; only the final count reports their
					// absence.
					if (!Utils.isSalesforceId(id)) {
						continue;
					}
				
					counter.incrementAndGet();
					// Each id is opened through Utils.runInErrorGuard, after it is counted.
					Utils.runInErrorGuard(() -> openSalesforceId(id));
				}
			}			
		}
		
		// Zero means blank clipboard text or no valid id; the clipboard is read again for the
		// message.
		if (counter.get() == 0) {
			Utils.showError("Invalid Salesforce Id", "Clipboard is empty or doesn't contain a valid Salesforce Id!\n\n" + Utils.getClipboardText());
		}

    return null;
  }
}
