// Part of the Google stand-in (stubs/google): the Google Drive API v3 files.get (www.googleapis.com/drive/v3/files/{id})
// as the program's common.gdrive.Gdrive calls it, for the files the stand-in holds: the spreadsheets of the Sheets
// part (Sheets), each seen only by the account that made it. The answer is the file's kind, id, name and mime
// type, narrowed by the request's fields mask; any other file is 404 "File not found", as Drive answers.
package stubs.google;

import java.util.LinkedHashMap;
import java.util.Map;

final class Drive {

    private final Sheets sheets;

    Drive(Sheets sheets) {
        this.sheets = sheets;
    }

    void handle(GoogleServer.Call c, String email) throws Exception {
        if (email == null) {
            return;
        }
        String id = c.path.substring("/drive/v3/files/".length());
        if (!c.method.equals("GET") || id.isEmpty() || id.contains("/")) {
            c.notFound();
            return;
        }
        Sheets.Book b = sheets.book(id, email);
        if (b == null) {
            c.error(404, null, "notFound", "File not found: " + id + ".", "fileId");
            return;
        }
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("kind", "drive#file");
        file.put("id", b.id);
        synchronized (b) {
            file.put("name", b.title);
        }
        file.put("mimeType", "application/vnd.google-apps.spreadsheet");
        c.json(200, GoogleServer.fields(file, c.params.get("fields")));
    }
}
