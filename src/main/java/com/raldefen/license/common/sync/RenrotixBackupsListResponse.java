/*
 * Wraps the backup list; entries starts empty, so a reply that omits it still yields a non-null
 * list.
 */
package com.raldefen.license.common.sync;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

public class RenrotixBackupsListResponse implements JsonSerializable {
	private List<RenrotixBackupEntry> entries = new ArrayList<>();

	public List<RenrotixBackupEntry> getEntries() { return entries; }
}
