/*
 * Manages test data profiles stored as JSON files in the workspace, along with the UI actions
 * around them. Listing reads every file that matches the profile pattern, drops those that fail to
 * parse, sorts the rest by name and cuts the list to the licensed count. Saves and deletes write
 * through the workspace and then publish Added, Updated or Deleted events, which is how open views
 * learn to reload. Editing and creation open TestDataDialog, and generation asks for a row count
 * and a target file before scheduling a TestDataGenerationJob.
 */
package com.raldefen.renrotix.internal.testdatagenerator;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestDataService {

    /**
     * This is the single shared instance; the private constructor prevents any other from being
     * created.
     */
    public final static TestDataService INSTANCE = new TestDataService();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private EventService eventService = EventService.instance;

	private JsonMapper jsonMapper = JsonMapper.INSTANCE;

	private TestDataService() {
	}

	public List<TestDataProfile> getFakerProfiles() {
        List<TestDataProfile> fakerProfiles = workspace.listFiles(workspace.getTestDataProfilesDir(), "testdata-profile-*.json")
                .stream()
                .map(this::readFakerFile)
                .filter(Objects::nonNull)
                .sorted((o1, o2) -> TypeUtils.compare(o1.getName(), o2.getName()))
                .collect(Collectors.toList());
        // Trimming runs after sorting, so the profiles kept are the first ones by name.
        return trimToLicenseLimits(fakerProfiles);
	}

    // Remove excess data based on license limits.
    private List<TestDataProfile> trimToLicenseLimits(List<TestDataProfile> fakerProfiles) {
        if (LicenseService.INSTANCE.getLicense() == null) // Don't bother about trimming if license is null
            return fakerProfiles;
        int count = LicenseLimits.instance.getFakerProfilesCount();
        // A limit of zero hides every profile. Otherwise the first chunk from partition holds at
        // most count items: with 5 profiles and a limit of 3, the first three by name are
        // returned.
        if (count == 0 || fakerProfiles.isEmpty())
            fakerProfiles.clear();
        else
            fakerProfiles = Lists.partition(fakerProfiles, count).get(0); // Only pick 'x' - permitted count
        return fakerProfiles;
    }

    private TestDataProfile readFakerFile(String file) {
		try {
			// An empty result from the mapper becomes null, and any exception is logged and also
			// gives null. The nonNull filter then skips the bad file instead of failing the whole
			// listing.
			return jsonMapper.readFile(new File(file), TestDataProfile.class).orElseGet(() -> null);
		} catch (Exception e) {
			LoggerService.INSTANCE.error("Error while reading faker profile", e);
		}
		return null;
	}

	public void editFaker(TestDataProfile faker) {
		if (faker == null)
			return;

		new TestDataDialog(Utils.getMainShell(), faker).open();
	}

	public void addNewFaker() {
	    LicenseLimits.instance.ensureCanAddFakerProfile();
		new TestDataDialog(Utils.getMainShell(), null).open();
	}

	public void saveNew(TestDataProfile faker) {
		// The id and creation time are set before saving, so both the stored file and the Added
		// event carry them.
		faker.setId(Utils.generateId());
		faker.setCreatedAt(ZonedDateTime.now());
		workspace.saveObject(workspace.getTestDataProfileFile(faker), faker);
        eventService.publish(Events.TestDataProfile_Added, faker);
    }

	public void saveUpdate(TestDataProfile faker) {
		workspace.saveObject(workspace.getTestDataProfileFile(faker), faker);
        eventService.publish(Events.TestDataProfile_Updated, faker);
    }

	public void deleteFaker(TestDataProfile faker) {
		if (faker == null)
			return;
		if (Utils.openQuestion("Delete Test Data Generator " + faker.getName(), "Are you sure you want to delete the Test Data Generator [" + faker.getName() + "]?")) {
            workspace.deleteObject(workspace.getTestDataProfileFile(faker));
            eventService.publish(Events.TestDataProfile_Deleted, faker);
        }
    }

	public void generateData(TestDataProfile faker) {
		if (faker == null)
			return;

		// Input that parses to zero or a negative number ends the action before any license check
		// or file prompt.
		int rows = Dtils.parseIntOrZero(Utils.openInput("How many rows?", "How many records you want to generate?"));
		if (rows <= 0)
			return;

        // The row count is checked against the license only once it is known to be positive, and
        // before the user picks a file.
        LicenseLimits.instance.ensureCanFakerRecordsInRange(rows);

        String file = Utils.openFileSaveDialog(Dtils.firstNotBlank(faker.getName(), "test-data") + "-"
                + Dtils.firstNotNull(faker.getName(), "") + ".csv", "csv");
		if (StringUtils.isBlank(file))
			return;

		Utils.scheduleJob(new TestDataGenerationJob(faker, file, rows));
	}

	public void duplicateFaker(TestDataProfile faker) {
		// The deep clone gives the copy its own state. saveNew then gives it a fresh id and
		// creation time before it is stored and opened for editing.
		TestDataProfile faker2 = jsonMapper.deepClone(faker);
		faker2.setName(faker.getName() + " Copy");
		this.saveNew(faker2);
		this.editFaker(faker2);
    }
}
