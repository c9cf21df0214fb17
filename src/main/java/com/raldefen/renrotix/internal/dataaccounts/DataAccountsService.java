/*
 * Singleton store of data accounts persisted in the workspace's data account settings file. The
 * collection is read once in the private constructor and cached; add, update and delete change
 * that cache and then write the whole collection back. Google account lookups match on account
 * type and a case-insensitive name.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.dataaccounts.model.DataAccounts;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.time.ZonedDateTime;
import java.util.List;

public class DataAccountsService {
    /**
     * Created eagerly, so the settings file is read when the class is first used.
     */
    public static DataAccountsService instance = new DataAccountsService();

    private WorkspaceManager ws = WorkspaceManager.INSTANCE;
    private DataAccounts dataAccounts = null;

    private DataAccountsService() {
        dataAccounts = readDataAccounts();
    }

    public List<DataAccount> getDataAccounts() {
        return readDataAccounts().getAccounts();
    }

    private DataAccounts readDataAccounts() {
        // After construction the cached object is returned; the file is read only while the cache
        // is null, and read errors are ignored by the workspace call.
        if (dataAccounts != null) return dataAccounts;
        return ws.readObjectIgnoreErrors(ws.getDataAccountSettingsFile(), DataAccounts.class);
    }

    public void add(DataAccount ds) {
        dataAccounts.add(ds);
        save();
    }

    private void save() {
        ws.saveObject(ws.getDataAccountSettingsFile(), dataAccounts);
    }

    /**
     * Only stamps updatedAt on the given object before saving the cached collection, so edits
     * persist only if that object is an element of the cache.
     */
    public void update(DataAccount dataSource) {
        dataSource.setUpdatedAt(ZonedDateTime.now());
        save();
    }

    public void delete(List<DataAccount> selections) {
        dataAccounts.delete(selections);
        save();

    }

    /**
     * Swallows any exception, including the not-found BusinessException, and returns null instead.
     */
    public DataAccount getGoogleAccountByNameOrNull(String name) {
        try {
            return getGoogleAccountByName(name);
        } catch (Exception e) {
            return null;
        }
    }

    public DataAccount getGoogleAccountByName(String name) {
        // Case-insensitive: "Sales" matches an account named "SALES"; with several matches findAny
        // may return any of them.
        DataAccount account = dataAccounts.getAccounts().stream()
                .filter(config -> config.getType().isGoogle() && config.getName().equalsIgnoreCase(name)).findAny().orElse(null);
        if (account == null)
            throw new BusinessException(
                    "Google Account not found for [" + name + "]. Please add a Google Account in Data Accounts view and try again.");
        return account;
    }

    public List<DataAccount> getGoogleAccounts() {
        // Goes through getDataAccounts, so it filters the same cached list.
        return Dtils.filter(getDataAccounts(), a -> a.getType().isGoogle());
    }

}
