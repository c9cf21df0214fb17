/*
 * Builds a Drive client from a GoogleCreds and resolves a Drive url or bare id to the item's id,
 * name and MIME type.
 */
package com.raldefen.common.gdrive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.gapi.GoogleCreds;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google Drive API access of one account.
 */
public class Gdrive {
	/**
	 * Captures the id after /folders/, after /d/, or in an id= query parameter. Example:
	 * .../file/d/abc123/view gives abc123.
	 */
	private static final Pattern ID_IN_URL = Pattern.compile("(?:/folders/|/d/|[?&]id=)([a-zA-Z0-9_-]+)");
	private final Drive drive;

	public Gdrive(GoogleCreds creds) {
		this.drive = new Drive.Builder(creds.getTransport(), creds.getJsonFactory(), creds.getCredential())
				.setApplicationName("Raldefen").build();
	}

	/**
	 * The file or folder of a Drive url such as https://drive.google.com/drive/folders/&lt;id&gt;,
	 * or of a bare id.
	 */
	public GdriveFile getInfo(String url) {
		Matcher m = ID_IN_URL.matcher(url);
		// Without a match, the whole trimmed input is taken as the id.
		String id = m.find() ? m.group(1) : url.trim();
		try {
			// supportsAllDrives lets items on shared drives be found too; only the three fields
			// GdriveFile needs are requested.
			File file = drive.files().get(id).setFields("id,name,mimeType").setSupportsAllDrives(true).execute();
			return new GdriveFile(file.getId(), file.getName(), file.getMimeType());
		} catch (IOException e) {
			throw new BusinessException("Could not read Google Drive item [" + url + "]. " + e.getMessage(), e);
		}
	}
}
