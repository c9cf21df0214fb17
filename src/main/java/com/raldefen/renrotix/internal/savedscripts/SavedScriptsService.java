/*
 * Keeps the saved scripts in one in-memory ScriptsContent, which is loaded from the workspace's
 * saved-script file at construction, sorted by name and cut to the license's script count.
 * Mutating calls (add, remove, deleteAll, edit, renameConnection, moveToFolder, importScripts)
 * change that shared list, then write the whole content back and publish Scripts_Updated so views
 * can reload. Queries filter the same list by connection, type, sobject or name. getFoldersTree
 * rebuilds one shared root node from the scripts' folder paths.
 */
package com.raldefen.renrotix.internal.savedscripts;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScriptImportType;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptsContent;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class SavedScriptsService {

	public static final SavedScriptsService INSTANCE = new SavedScriptsService();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private EventService eventService = EventService.instance;
	/**
	 * Loaded once in the constructor. getSavedScripts() returns this live list, so callers that
	 * modify it change the stored state directly.
	 */
	private ScriptsContent scriptsContent;
	/**
	 * The same node is reused by every getFoldersTree call, which clears and refills its children,
	 * so holders of this reference see each rebuild.
	 */
	private SavedScriptsTreeItem root = new SavedScriptsTreeItem(null, "All");

	public SavedScriptsService() {
		// A null result starts the service with an empty content instead.
		scriptsContent = workspace.readObjectIgnoreErrors(workspace.getSavedScriptFile(), ScriptsContent.class);
		if (scriptsContent == null) {
			scriptsContent = new ScriptsContent();
		}
		sortSavedScripts();

		// Sorting runs before trimming, so the kept scripts are the first names alphabetically.
		// For example, with a limit of 2, scripts "c", "a" and "b" keep "a" and "b".
		trimToLicenseLimits();
	}

	/**
	 * Nothing is trimmed without a license. A limit of 0 empties the list. Otherwise the first
	 * chunk from Lists.partition holds the first count items, and a list shorter than the limit is
	 * kept whole. The empty check also avoids get(0) on a partition of an empty list, which has no
	 * chunks.
	 */
	private void trimToLicenseLimits() {
		if (LicenseService.INSTANCE.getLicense() == null) {
			return;
		}
		int count = LicenseLimits.instance.getSavedScriptsCount();
		if (count == 0 || scriptsContent.getItems().isEmpty()) {
			scriptsContent.getItems().clear();
		} else {
//			trim to limit
			scriptsContent.setItems(Lists.partition(scriptsContent.getItems(), count).get(0));
		}

	}

	/**
	 * Returns a new list sorted by name, so the stored order is not touched.
	 */
	public List<SavedScript> getSavedScripts(Connection conn) {
		return scriptsContent.getItems().stream().filter(i -> isApplicableForConn(i, conn))
				.sorted(TypeUtils.compare(SavedScript::getName)).collect(Collectors.toList());
	}

	private boolean isApplicableForConn(SavedScript item, Connection conn) {
		// A script with no connections applies to every connection. Otherwise the connection's
		// name must be listed, ignoring case.
		if (item.getConnections().isEmpty() || Dtils.containsIgnoreCase(item.getConnections(), conn.getName())) {
			return true;
		}
		return false;
	}

	public List<SavedScript> getSavedScripts() {
		return scriptsContent.getItems();
	}

	public List<SavedScript> getSavedScripts(ScriptType type) {
		return scriptsContent.getItems().stream().filter(item -> item.getType() == type).collect(Collectors.toList());
	}

	private void sortSavedScripts() {
		Comparator<SavedScript> comp = (o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName());
		scriptsContent.getItems().sort(comp);
	}

	public SavedScriptsService remove(String id) {
		// The probe carries only the id, so the lookup finds a script only when SavedScript
		// equality matches on id. An unknown id writes and publishes nothing.
		int indexOf = getSavedScripts().indexOf(new SavedScript().setId(id));
		if (indexOf >= 0) {
			getSavedScripts().remove(indexOf);
			saveAndPublish();
		}
		return this;
	}

	public SavedScriptsService deleteAll() {
		getSavedScripts().clear();
		saveAndPublish();
		return this;
	}

	public SavedScriptsService add(SavedScript item) {
		// Inserting at the front means a trim past the limit drops the last item and keeps the new
		// one.
		getSavedScripts().add(0, item);
		trimToLicenseLimits();
		saveAndPublish();
		return this;
	}

	private void saveAndPublish() {
		// Persisting comes before publishing. SavedScriptsTree listens for Scripts_Updated to
		// rebuild its folder tree.
		save();
		eventService.publish(Events.Scripts_Updated);
	}

	public void save() {
		workspace.saveObject(workspace.getSavedScriptFile(), scriptsContent);
	}

	public void preShutdown() {
		save();
	}

	public SavedScript addNew(Connection connection, String folder) {
		return addNew(connection, folder, null);
	}

	public SavedScript addNew(Connection connection, String folder, String text) {
		// The license check runs before any script or dialog is built. A blank folder is stored as
		// null, and a given connection becomes the script's only connection.
		LicenseLimits.instance.ensureCanAddSavedScript();
		SavedScript item = new SavedScript();
		item.setFolder(Dtils.isBlank(folder) ? null : folder);
		if (text != null) {
			item.setText(text);
		}
		if (connection != null) {
			item.setConnections(Dtils.listOf(connection.getName()));
		}
		SavedScriptDialog dialog = new SavedScriptDialog(Utils.getMainShell(), item, true);
		// The script is added only when the dialog returns OK. Otherwise null is returned and
		// nothing is stored.
		if (Utils.isOk(dialog.open())) {
			this.add(dialog.getSavedScript());
			return dialog.getSavedScript();
		}
		return null;
	}

	public SavedScript duplicate(SavedScript item) {
		LicenseLimits.instance.ensureCanAddSavedScript();
		// The connections are copied into a new list, so later edits to the duplicate do not
		// change the original's list.
		SavedScript itemNew = new SavedScript().setName(item.getName() + " Copy").setText(item.getText())
				.setConnections(Lists.newArrayList(item.getConnections())).setSobject(item.getSobject());
		itemNew.setFolder(item.getFolder());
		add(itemNew);
		return itemNew;
	}

	public void edit(SavedScript item) {
		SavedScriptDialog dialog = new SavedScriptDialog(Utils.getMainShell(), item, false);
		// Changes are written and published only on OK.
		if (Utils.isOk(dialog.open())) {
			saveAndPublish();
		}
	}

	public void delete(SavedScript item) {
		remove(item.getId());
	}

	public void renameConnection(String name, String newName) {
		scriptsContent.getItems().forEach(
				ss -> ss.setConnections(Dtils.map(ss.getConnections(), (connName) -> connName.equalsIgnoreCase(name) ? newName : connName)));
		saveAndPublish();
	}

	public List<SavedScript> getSavedScripts(Connection conn, String sobjName) {
		// sobjName must not be null, because equalsIgnoreCase is called on it.
		return getSavedScripts(conn).stream().filter(script -> sobjName.equalsIgnoreCase(script.getSobject()))
				.collect(Collectors.toList());
	}

	public SavedScript getSavedScript(Connection conn, String sobjName, String name) {
		return getSavedScripts(conn).stream().
				filter(script -> sobjName.equalsIgnoreCase(script.getSobject()) && script.getName().equalsIgnoreCase(name))
				.findFirst().orElse(null);
	}

	public SavedScriptsTreeItem getFoldersTree() {
		// Folders "a/b", "a/c" and one null folder become All > a > (b, c) plus All > <blank>,
		// with every level sorted by name.
		root.children.clear();
		for (SavedScript script : getSavedScripts()) {
			root.add(script.getFolder());
		}
		root.sortDeep();
		return root;
	}

	public SavedScriptsTreeItem getTreeRoot() {
		return root;
	}

	public void exportScripts(String newPath) {
		Dtils.copyFile(workspace.getSavedScriptFile(), newPath);
	}

	public boolean isNameExists(String name) {
		return scriptsContent.getItems().stream().filter(item -> Dtils.equalsIgnoreCase(item.getName(), name)).findAny().isPresent();
	}

	private SavedScript getSavedScript(String name) {
		return scriptsContent.getItems().stream().filter(item -> Dtils.equalsIgnoreCase(item.getName(), name)).findAny().orElse(null);
	}

	public String importScripts(String filePath, SavedScriptImportType type) {
		// Entries with a blank name or text are skipped. A new name is added. For a matching name,
		// addDuplicate adds a second script, overwrite copies text, connections and folder onto
		// the existing one, and any other type leaves it. Each accepted entry is saved and
		// published on its own.
		ScriptsContent content = JsonMapper.INSTANCE.toObject(new File(filePath), ScriptsContent.class);
		AtomicInteger count = new AtomicInteger();
		content.getItems().forEach(script -> {
			if (Dtils.isBlank(script.getName()) || Dtils.isBlank(script.getText())) {
				return;
			}
			SavedScript existingScript = getSavedScript(script.getName());
			if (existingScript != null) {
				if (type == SavedScriptImportType.addDuplicate) {
					add(script);
					count.incrementAndGet();
				} else if (type == SavedScriptImportType.overwrite) {
					existingScript.setText(script.getText());
					existingScript.setConnections(script.getConnections());
					existingScript.setFolder(script.getFolder());
					saveAndPublish();
					count.incrementAndGet();
				}

			} else {
				add(script);
				count.incrementAndGet();
			}
		});
		// For example, a file whose entries all have names already in use under a type other than
		// addDuplicate or overwrite ends here with zero imported.
		if (count.get() == 0) {
			throw new ValEx(
					"Could not import any scripts from given import file or all are ignored due to name match. Please check if file has valid scripts and its format is correct");
		}
		return "Imported " + count.get() + " scripts";
	}

	public List<String> getFolderNamesFlat() {
		// Non-blank folder paths, de-duplicated and sorted ignoring case.
		return Dtils.dedupeAndSortIgnoreCase(scriptsContent.getItems().stream().filter(it -> Dtils.isNotBlank(it.getFolder())).map(it -> it.getFolder()).collect(Collectors.toList()));
	}

	public void moveToFolder(String folder, List<SavedScript> sels) {
		// A null folder moves the scripts out of any folder.
		sels.forEach(it -> it.setFolder(folder));
		saveAndPublish();
	}

}
