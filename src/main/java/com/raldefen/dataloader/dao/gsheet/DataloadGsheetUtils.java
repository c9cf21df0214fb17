/*
 * Resolves Google credentials for a named gsheet data source of the dataload, and opens a step's
 * input sheet with them. buildInputGsheet takes the data source name from the input URL object.
 */
package com.raldefen.dataloader.dao.gsheet;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.model.DataloadState;

public class DataloadGsheetUtils {

	public static GoogleCreds getGoogleCreds(DataloadState state, String dsName) {
		DataSource ds = state.getDataSource(DataSourceType.gsheet, dsName);
		// A missing data source fails at once with a BusinessException rather than reaching the
		// auth service.
		if (ds == null) {
			throw new BusinessException("Google Data Source [" + dsName + "] not found in the Dataload!");
		}

		// Credentials are looked up under the data source name, using that source's own creds
		// directory and id.
		GoogleCreds creds = new DataloaderGauthService(ds.getString("gsheet_creds_dir")).getCredentials(dsName,
				ds.getString("gsheet_ds_id"));

		return creds;
	}

	
	public static Gsheet buildInputGsheet(DataloadState state, DataloadStep step) {
		Gsheet gsheet = new Gsheet(getGoogleCreds(state, step.getInput().getUrlObj().getName()),
				step.getInput().getString("gsheet_url"), step.getInput().getString("gsheet_sheet_name"), false);

		return gsheet;
	}

	
}
