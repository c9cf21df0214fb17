/*
 * Wraps the Salesforce Metadata SOAP API for one Connection: it describes which metadata types are
 * supported, lists components, deploys zipped packages, retrieves components into a local
 * directory, and renames, reads and cancels. Deploys and retrieves are asynchronous. A start call
 * returns an async id, and monitorDeployCall or monitorRetrieveCall then polls with a doubling
 * delay capped at 30 seconds, reporting progress to the IProgressMonitor and an optional consumer.
 * Retrieved zip bytes are unpacked into a given or temporary directory and then dropped from the
 * result. Each instance caches the describe result and per-type listings, while static counters
 * number jobs across all instances for log lines.
 */
package com.raldefen.renrotix.internal.connection.metadata;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.metadata.model.MetadataRetrieveException;
import com.raldefen.renrotix.internal.connection.metadata.model.ReadMetadataResult;
import com.raldefen.renrotix.internal.connection.model.DescribeMetadataResult;
import com.raldefen.renrotix.internal.connection.model.RetrieveResult;
import com.raldefen.renrotix.internal.connection.wsc.SfdcBaseApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcMetadataApi;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.CancelDeployResult;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployProblemType;
import com.sforce.soap.metadata.DescribeMetadataObject;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Holds per-connection caches that are filled lazily and never cleared, so repeated describe or
 * lookup calls on the same instance reuse the first answer from the org.
 */
public
class MetadataHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(MetadataHandler.class);
	
	/**
	 * Shared by every instance; monitorRetrieveCall pre-increments it and uses the value only in
	 * its completion log line.
	 */
	private static int retrieveJobNum = 0;

	/**
	 * Shared by every instance; monitorDeployCall pre-increments it to label the completion log
	 * line.
	 */
	private static int deployJobNum = 0;

	private Connection conn;
	private SfdcMetadataApi metaApi;

	/**
	 * Used only by describeMetadata, which runs its validateAndReport in a background job.
	 */
	private MetadataTypeValidator validator = new MetadataTypeValidator();

	/**
	 * Filled by getMetadataResource, one listMetadata result per type, including empty lists.
	 */
	private Map<MetadataType, List<MetadataResource>> resourcesByTypeMap = new HashMap<>();
	/**
	 * Keyed as type name, slash, full name, for example "ApexClass/MyClass", so equal full names
	 * of different types do not collide.
	 */
	private Map<String, MetadataResource> resourcesByFullNameMap = new StringMap();

	/**
	 * Null until the first describeMetadata call, then reused by every later call.
	 */
	private DescribeMetadataResult supportedMetadata;

	public
	MetadataHandler(Connection conn, SfdcMetadataApi metaApi) {
		super();
		this.conn = conn;
		this.metaApi = metaApi;
	}

	/**
	 * Builds the supported-type list from the org's describe response plus the children and folder
	 * types of each recognized type, and caches it for the life of this handler.
	 */
	public
	DescribeMetadataResult describeMetadata() {

		// Only the first call reaches Salesforce; later calls return the cached object even if the
		// org's metadata settings have changed since.
		if (supportedMetadata == null) {
			com.sforce.soap.metadata.DescribeMetadataResult result = metaApi
					.describeMetadata(conn.getSfdcSession().getVersion());

			// find any types which is not recognized by Renrotix but supported by Salesforce
			List<MetadataTypeInfo> notRecognizedTypeInfos = new ArrayList<>();
			List<MetadataTypeInfo> recognizedTypeInfos = new ArrayList<>();

			List<MetadataType> recognizedTypes = new ArrayList<>();
			// Each described object lands in exactly one of two lists, depending on whether
			// MetadataType knows its xml name; only recognized ones become MetadataType values.
			for (DescribeMetadataObject typeObj : result.getMetadataObjects()) {
				if (!MetadataType.isValid(typeObj.getXmlName())) {
					notRecognizedTypeInfos.add(createMetadataTypeInfo(typeObj));
				} else {
					recognizedTypeInfos.add(createMetadataTypeInfo(typeObj));

					// isValid was checked just above, so valueOf receives a name the type knows.
					recognizedTypes.add(MetadataType.valueOf(typeObj.getXmlName()));
				}
			}

			// automatically add children types into supported list and also
			// child types of folder components
			for (MetadataType type : Dtils.listOf(recognizedTypes)) {

				// if has child types or contained MetadataTypes add them as supported
				if (!type.getInfo().getChildren().isEmpty()) {
					// Child types come from the type's own info rather than from the describe
					// response. The loop iterates a list built by Dtils.listOf, not
					// recognizedTypes itself, which this body appends to.
					List<MetadataType> childTypes = type.getInfo().getChildren()
							.stream().map(info -> MetadataType.valueOf(info.getName()))
							.collect(Collectors.toList());
					// No de-duplication happens here or later, so a child reachable from two
					// parents is listed twice.
					recognizedTypes.addAll(childTypes);
				}

				if (type.isFolderedType()) {
					// Foldered types also bring in their folder type, which is a separate
					// MetadataType.
					recognizedTypes.add(type.getFolderType());
				}
			}

			// Process type mismatches between the types known to Renrotix and the types described by the org

			Utils.runInJob("Processing Metadata Type Mismatches...",
					monitor -> Dtils.runQuietly(() -> validator.validateAndReport(conn, recognizedTypeInfos, notRecognizedTypeInfos)));

			DescribeMetadataResult resp = new DescribeMetadataResult();
			// An empty org namespace is stored as null, so callers only need a null check for "no
			// namespace".
			resp.setOrgNamespace(Dtils.nullIfEmpty(result.getOrganizationNamespace()));
			resp.setTestRequired(result.getTestRequired());
			resp.setPartialSaveAllowed(result.getPartialSaveAllowed());
			resp.setRetrievedAt(ZonedDateTime.now());
			if (recognizedTypes != null) {
				// Null entries are dropped before sorting in MetadataType's natural order, so the
				// cached list has a stable order between calls.
				recognizedTypes = recognizedTypes.stream()
						.filter(Objects::nonNull)
						.sorted()
						.collect(Collectors.toList());
			}
			resp.setTypes(recognizedTypes);
			// Caching happens only after a successful build; if describeMetadata throws, the field
			// stays null and the next call tries again.
			supportedMetadata = resp;
		}

		return supportedMetadata;
	}

	/**
	 * Copies the describe object's folder, in-folder, meta-xml, name and suffix fields, then
	 * overlays reference data. Child infos point back to this info through setParentName and
	 * setParent, and this method keeps no other reference to them.
	 */
	private
	MetadataTypeInfo createMetadataTypeInfo(DescribeMetadataObject obj) {
		final MetadataTypeInfo info = new MetadataTypeInfo()
				.setFolder(obj.getDirectoryName())
				.setInFolders(obj.getInFolder())
				.setHasMetaXml(obj.getMetaFile())
				.setName(obj.getXmlName())
				.setExtn(obj.getSuffix());
		enrichMetadataTypeInfo(info);

		for (String child : obj.getChildXmlNames()) {
			MetadataTypeInfo cinfo = new MetadataTypeInfo();
			cinfo.setName(child);
			cinfo.setParentName(info.getName());
			cinfo.setParent(info);
			enrichMetadataTypeInfo(cinfo);
		}
		return info;
	}

	/**
	 * Names unknown to MetadataType keep only the describe fields; known names get wildcard
	 * support, deprecation, documentation, labels and single-file flag from SfdcRefData.
	 */
	private
	void enrichMetadataTypeInfo(MetadataTypeInfo info) {
		if (MetadataType.isValid(info.getName())) {
			MetadataTypeInfo infoInternal = SfdcRefData.INSTANCE.getMetadataType(info.getName());
			info.setSupportsWildCards(infoInternal.isSupportsWildCards());
			info.setDeprecated(infoInternal.isDeprecated());
			info.setDocumentation(infoInternal.getDocumentation());
			info.setLabel(infoInternal.getLabel());
			info.setPluralLabel(infoInternal.getPluralLabel());
			info.setSingleFile(infoInternal.isSingleFile());
		}
	}

	/**
	 * Convenience form for a single type; each type becomes a MetadataListReq without a folder.
	 */
	public
	List<MetadataResource> listMetadata(MetadataType type) {
		return listMetadata(Dtils.listOf(type));
	}

	public
	List<MetadataResource> listMetadata(List<MetadataType> types) {
		return listMetadataByReq(types.stream().map(type -> new MetadataListReq(type))
				.collect(Collectors.toList()));
	}

	/**
	 * StandardValueSet requests never reach Salesforce. Every other request goes into a single
	 * listMetadata call, and a fixed list of standard value sets is appended if any
	 * StandardValueSet request was present. Resources come back in response order, with the value
	 * sets last.
	 */
	public
	List<MetadataResource> listMetadataByReq(List<MetadataListReq> types) {

		try {

			// currently remove all the standardValueSets from the query and then add response ourselves
			List<MetadataListReq> typesWoStandardValueSets = types.stream()
					.filter(type -> type.getType() != MetadataType.StandardValueSet)
					.collect(Collectors.toList());
			// Stays empty when every request was for StandardValueSet, so only the fixed list can
			// be returned.
			List<MetadataResource> resources = new ArrayList<>();

			// Skips the SOAP call entirely when nothing but StandardValueSet was requested.
			if (!typesWoStandardValueSets.isEmpty()) {
				ListMetadataQuery[] queries = typesWoStandardValueSets.stream()
						.map(this::createListMetadataQuery)
						.toArray(ListMetadataQuery[]::new);

				// All queries go in one call against the session's API version.
				List<FileProperties> list = Arrays
						.asList(metaApi.listMetadata(queries,
								conn.getSfdcSession().getVersion()));

				// Mutates the returned FileProperties in place before conversion, so a
				// CustomFeedFilter named "MyFilter" becomes "Case.MyFilter" in the resulting
				// resource.
				list.forEach(item -> {
					// ONLY for CustomFeedFilter, we need to make fullName as "Case.<fullname>"
					if ("CustomFeedFilter".equalsIgnoreCase(item.getType())) {
						item.setFullName("Case." + item.getFullName());
					}
				});

				// Drops properties whose type MetadataType does not know, and also drops any
				// property for which createMetadataResource returns null.
				resources = list.stream()
						.filter(prop -> {
							// ignore the types not recognized by Renrotix. This is
							// because we get all the configured types from Salesforce but
							// while parsing them to ENUM we do not know about new types.
							// typically this is to avoid exceptions when a new type is
							// introduced by Salesforce and that type supports querying
							// the child resources here
							if(!MetadataType.isValid(prop.getType())) {
								logger.warn("*** Metadata type "
										+ prop.getType()
										+ " is not supported in current version of Renrotix so ignoring the resource "
										+ prop.getFullName());
								return false;
							}
							return true;
						})
						.map(MetadataUtils::createMetadataResource)
						.filter(Objects::nonNull)
						.collect(Collectors.toList());
			}

			// standardValueSet is a global component so let us add all available values
			if (types.size() != typesWoStandardValueSets.size()) {

				// Known standard value sets, added without querying Salesforce
				List<MetadataResource> svalues = Dtils.listOf(new MetadataResource(MetadataType.StandardValueSet, "AccountContactMultiRoles"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountOwnership"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountRating"),
						new MetadataResource(MetadataType.StandardValueSet, "AccountType"),
						new MetadataResource(MetadataType.StandardValueSet, "AssetStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CampaignMemberStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CampaignStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CampaignType"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseOrigin"),
						new MetadataResource(MetadataType.StandardValueSet, "CasePriority"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseReason"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "CaseType"),
						new MetadataResource(MetadataType.StandardValueSet, "ContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "ContractContactRole"),
						new MetadataResource(MetadataType.StandardValueSet, "ContractStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "EntitlementType"),
						new MetadataResource(MetadataType.StandardValueSet, "EventSubject"),
						new MetadataResource(MetadataType.StandardValueSet, "EventType"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearPeriodName"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearPeriodPrefix"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearQuarterName"),
						new MetadataResource(MetadataType.StandardValueSet, "FiscalYearQuarterPrefix"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaCategory"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaMultiCategory"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "IdeaThemeStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "Industry"),
						new MetadataResource(MetadataType.StandardValueSet, "LeadSource"),
						new MetadataResource(MetadataType.StandardValueSet, "LeadStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "OpportunityCompetitor"),
						new MetadataResource(MetadataType.StandardValueSet, "OpportunityStage"),
						new MetadataResource(MetadataType.StandardValueSet, "OpportunityType"),
						new MetadataResource(MetadataType.StandardValueSet, "OrderType"),
						new MetadataResource(MetadataType.StandardValueSet, "PartnerRole"),
						new MetadataResource(MetadataType.StandardValueSet, "Product2Family"),
						new MetadataResource(MetadataType.StandardValueSet, "QuestionOrigin"),
						new MetadataResource(MetadataType.StandardValueSet, "QuickTextCategory"),
						new MetadataResource(MetadataType.StandardValueSet, "QuickTextChannel"),
						new MetadataResource(MetadataType.StandardValueSet, "QuoteStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "RoleInTerritory"),
						new MetadataResource(MetadataType.StandardValueSet, "SalesTeamRole"),
						new MetadataResource(MetadataType.StandardValueSet, "Salutation"),
						new MetadataResource(MetadataType.StandardValueSet, "ServiceContractApprovalStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "SocialPostClassification"),
						new MetadataResource(MetadataType.StandardValueSet, "SocialPostEngagementLevel"),
						new MetadataResource(MetadataType.StandardValueSet, "SocialPostReviewedStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "SolutionStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskPriority"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskSubject"),
						new MetadataResource(MetadataType.StandardValueSet, "TaskType"),
						new MetadataResource(MetadataType.StandardValueSet, "WorkOrderLineItemStatus"),
						new MetadataResource(MetadataType.StandardValueSet, "WorkOrderPriority"),
						new MetadataResource(MetadataType.StandardValueSet, "WorkOrderStatus"));

				// Gives each value set the file name a retrieve zip would use, for example
				// "CaseOrigin" becomes "standardValueSets/CaseOrigin.standardValueSet".
				for (MetadataResource svalue : svalues) {
					svalue.setFileName("standardValueSets/" + svalue.getName() + ".standardValueSet");
				}

				// Added once no matter how many StandardValueSet requests were passed, because the
				// check only compares list sizes.
				resources.addAll(svalues);
			}

			return resources;
		} catch (Throwable e) {
			// An INVALID_TYPE error anywhere makes the whole call return an empty list, including
			// any standard value sets. Any other throwable propagates unchanged.
			if (Dtils.emptyIfNull(e.getMessage()).contains("INVALID_TYPE")) {
				logger.warn("**** Salesforce returned " + e.getMessage()
						+ " while listing metadata for types " + types
						+ " so going to ignore the error");

				return new ArrayList<>();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Converts one request into a SOAP query using the type's enum name. A blank folder leaves the
	 * query without a folder filter.
	 */
	private
	ListMetadataQuery createListMetadataQuery(MetadataListReq req) {

		ListMetadataQuery query = new ListMetadataQuery();
		query.setType(req.getType().name());

		if (Dtils.isNotBlank(req.getFolder())) {
			query.setFolder(req.getFolder());
		}

		return query;
	}

	/**
	 * Every deploy overload ends in deployInternal; a null options argument means the defaults
	 * from createDefaultOptions are used.
	 */
	public
	DeployResult deploy(MetadataPackage pkg, IProgressMonitor monitor) {
		return deploy(pkg.createPackageZipBytes(), monitor);
	}

	public
	DeployResult deploy(byte[] packageZipBytes, IProgressMonitor monitor) {
		return deploy(packageZipBytes, null, monitor);
	}

	public
	DeployResult deploy(File dir, DeployOptions options, IProgressMonitor monitor) {
		return deploy(MetadataUtils.createPackageZipBytes(dir), options, monitor);
	}

	public
	DeployResult deploy(byte[] packageZipBytes, DeployOptions options, IProgressMonitor monitor) {
		return deploy(packageZipBytes, options, null, monitor);
	}

	public
	DeployResult deploy(byte[] packageZipBytes,
	                    DeployOptions options,
	                    Consumer<DeployResult> resultConsumer,
	                    IProgressMonitor monitor) {
		return deployInternal(packageZipBytes, options, resultConsumer, monitor);
	}

	private
	DeployResult deployInternal(byte[] packageZipBytes,
	                            DeployOptions options,
	                            Consumer<DeployResult> resultConsumer,
	                            IProgressMonitor monitor) {

		// Either builds defaults or works on a JSON deep clone, so the caller's DeployOptions
		// object is not handed to the API call.
		final DeployOptions optionsCopy = options == null
				? createDefaultOptions()
				: JsonMapper.INSTANCE.deepClone(options);

		AsyncResult asyncResult = metaApi.deploy(packageZipBytes, optionsCopy);
		// Polls until done; checkOnly only chooses the "Validate" or "Deploy" label in progress
		// messages, and maxPollRequests bounds the polling.
		DeployResult result = monitorDeployCall(asyncResult.getId(),
				resultConsumer,
				optionsCopy.getMaxPollRequests(),
				optionsCopy.isCheckOnly(),
				monitor);
		boolean deployed = result.isSuccess();

		return result;
	}

	/**
	 * Defaults roll back on error, deploy a single package, reject missing files and do not
	 * auto-update the package.
	 */
	private
	DeployOptions createDefaultOptions() {
		DeployOptions options = new DeployOptions();
		options.setRollbackOnError(true);
		options.setSinglePackage(true);
		options.setAllowMissingFiles(false);
		options.setAutoUpdatePackage(false);
		return options;
	}

	/**
	 * Waits 500 ms, checks once, then loops until Salesforce reports done. Each wait grows by
	 * doubling up to 30 seconds, and the first wait is lengthened by initialDelay. Each status
	 * check asks for the zip, and every polled result is converted and passed to the consumer if
	 * one is given.
	 */
	private
	com.sforce.soap.metadata.RetrieveResult monitorRetrieveCall(AsyncResult asyncResult,
	                                   int maxPollAttempts,
	                                   int initialDelay,
	                                   Consumer<RetrieveResult> resultConsumer,
	                                   IProgressMonitor monitor) throws ConnectionException {

		StopWatch sw = new StopWatch();

		Dtils.sleepMs(500);
		com.sforce.soap.metadata.RetrieveResult result = metaApi.checkRetrieveStatus(asyncResult.getId(), true);
		int poll = 1;
		// Read and incremented without synchronization; the number only labels the completion log
		// line.
		final int retrieveNum = ++MetadataHandler.retrieveJobNum;
		final int startingDelay = 1000;

		while (!result.isDone()) {

			// Cancellation is checked only at the top of each iteration, so a sleep already
			// started runs to its end before UserCanceledException is thrown.
			if (monitor.isCanceled()) {
				throw new UserCanceledException();
			}

			// With startingDelay 1000, polls 1, 2, 3 and 4 give 0, 1000, 2000 and 4000 ms, and
			// from poll 6 on the delay is capped at 30000 ms.
			int delay = calculateDelay(startingDelay, poll, 30);

			// If data is less keep the delay relatively small. 
			if(poll ==1) {
				// On the first poll the computed delay is 0, so the wait equals initialDelay, for
				// example 6000 ms for 12 members.
				delay+=initialDelay;
			}
			
			String msg = "[" + conn.getName() + "] Retrieve Poll# " + poll + " "
					+ result.getStatus() + " (" + sw + ")." + " Next check in "
					+ (delay / 1000) + " secs";
			monitor.subTask(msg);
			logger.info(msg);

			Dtils.sleepMs(delay);

			// Compares before incrementing and only after sleeping, so with maxPollAttempts 5000
			// the exception comes on iteration 5001.
			if (poll++ > maxPollAttempts) {
				throw new SystemException(
						"Request timed out.  If this is a large set of metadata components, check that the time allowed by MAX_NUM_POLL_REQUESTS is sufficient.");
			}

			result = metaApi
					.checkRetrieveStatus(asyncResult.getId(), true);

			// The consumer sees converted snapshots of later polls, not the first status fetched
			// before the loop.
			if (resultConsumer != null) {
				resultConsumer.accept(createRetrieveResult(result));
			}
		}

		logger.info("Completed retrieve Job#" + retrieveNum + " in " + sw);

		return result;
	}

	/**
	 * Returns 0 for attempts 0 or 1, otherwise delay times 2 to the power attempts minus 2, capped
	 * at maxDelaySecs seconds. With delay 5000 and cap 30, attempts 2, 3, 4 and 5 give 5000,
	 * 10000, 20000 and 30000. Very large attempt counts still end at the cap, because the
	 * double-to-int cast saturates.
	 */
	private
	int calculateDelay(int delay, int attempts, int maxDelaySecs) {

		int cdelay = attempts <= 1
				? 0
				: (int) (Math.pow(2, attempts - 2) * delay);

		return Math.min(cdelay, maxDelaySecs * 1000);
	}

	/**
	 * Fetches status at once, then loops while not done. The monitor only receives sub-task text
	 * here and is never checked for cancellation. The returned DeployResult wraps the final
	 * status.
	 */
	public
	DeployResult monitorDeployCall(String asyncId,
	                               Consumer<DeployResult> resultConsumer,
	                               int maxPollAttempts,
	                               boolean validate,
	                               IProgressMonitor monitor) {

		final int deployNum = ++MetadataHandler.deployJobNum;
		StopWatch sw = new StopWatch();

		com.sforce.soap.metadata.DeployResult result = getDeployDetails(asyncId);

		int WAIT_MILLIS = 5000;
		int poll = 0;

		while (!result.isDone()) {

			// Because poll starts at 0, the waits run 0, then 0 plus 5000, then 5000, 10000,
			// 20000, and then 30000 ms each.
			int delay = calculateDelay(WAIT_MILLIS, poll, 30);

			if(poll ==1) {
				delay+=WAIT_MILLIS;
			}
			
			String msg = "[" + conn.getName() + "] "
					+ (validate
					? "Validate"
					: "Deploy") + " Poll# " + poll + " "
					+ result.getStatus() + " (" + sw + ")." + " Next check in "
					+ (delay / 1000) + " secs";
			monitor.subTask(msg);
			logger.info(msg);

			Dtils.sleepMs(delay);

			// Times out once poll, before incrementing, exceeds maxPollAttempts, which is checked
			// after the sleep and before the next status call.
			if (poll++ > maxPollAttempts) {
				throw new SystemException(
						"Request timed out.  If you are deploying large set of metadata components, check that the time allowed by MAX_NUM_POLL_REQUESTS is sufficient.");
			}

			result = getDeployDetails(asyncId);

			if (resultConsumer != null) {
				// Each polled status is wrapped anew and given to the consumer, so the consumer
				// never holds the SOAP object itself.
				resultConsumer.accept(new DeployResult(result));
			}
		}

		logger.info("Completed deploy Job#" + deployNum + " in " + sw);

		DeployResult resp = new DeployResult(result);

		return resp;
	}

	/**
	 * The true flag asks Salesforce to include component-level details in the status.
	 */
	public
	com.sforce.soap.metadata.DeployResult getDeployDetails(String asyncId) {
		return metaApi.checkDeployStatus(asyncId, true);
	}

	public
	RetrieveResult retrieve(List<MetadataResource> comps, IProgressMonitor monitor) {
		return retrieve(comps, null, null, monitor);
	}

	public
	RetrieveResult retrieve(List<MetadataResource> comps, File dir,
    Consumer<RetrieveResult> resultConsumer, IProgressMonitor monitor) {

		// Groups full names by type name, for example two ApexClass names and one CustomObject
		// give two keys.
		MultiMap<String, String> filesReq = new MultiMap<>();

		for (MetadataResource comp : comps) {
			filesReq.put(comp.getType().name(), comp.getFullName());
		}

		return retrieve(filesReq.asMap(), dir, resultConsumer, monitor);
	}

	public
	RetrieveResult retrieve(Map<String, List<String>> components,
    File dir, Consumer<RetrieveResult> resultConsumer, IProgressMonitor monitor) {
		// Builds one PackageTypeMembers per type key and passes null as the package list, so only
		// unpackaged components are retrieved.
		return retrieve(components.keySet().stream()
				.map(key -> MetadataUtils
						.createPackageTypeMembers(key, components.get(key)))
				.collect(Collectors.toList()),
				null,
				dir,
				resultConsumer,
				monitor);
	}

	/**
	 * Builds the request for the session's API version, waits for the retrieve to finish, and
	 * unpacks the zip into dir or a temporary directory. The result is returned with the
	 * extraction directory set and the zip bytes cleared.
	 */
	private
	RetrieveResult retrieve(List<PackageTypeMembers> members,
	                        List<String> packages,
	                        File dir,
	                        Consumer<RetrieveResult> resultConsumer,
	                        IProgressMonitor monitor) {

		RetrieveRequest req = MetadataUtils
				.createRetrieveRequest(conn.getSfdcSession().getVersion(),
						members,
						packages);
		RetrieveResult result = retrieve(req, resultConsumer, monitor);

		try (InputStream in = result.getInputStream()) {
			dir = extractRetrieveStream(in, dir);
			// Callers read files from this directory; the zip content is released right after, so
			// getContent returns null afterward.
			result.setRetrieveDir(dir);

			// clear the content to free memory for GC
			result.setContent(null);
		} catch (IOException e) {
			throw SysEx.handle(e);
		}

		return result;
	}

	/**
	 * Searches recursively, because TrueFileFilter accepts every subdirectory, and returns files
	 * whose names end with extn.
	 */
	public Collection<File> readMetadataFiles(File dir, String extn){
		return FileUtils.listFiles(dir, new SuffixFileFilter(extn), TrueFileFilter.INSTANCE);
	}
	
	/**
	 * Writes the stream to retrieve.zip inside the target directory, unpacks it there, and then
	 * deletes the zip, leaving only the extracted tree.
	 */
	private
	File extractRetrieveStream(InputStream in, File dir) {
		try {
			dir = Dtils.firstNotNull(dir, MetadataUtils.createRetrieveTempDir());

			File zipFile = new File(dir, "retrieve.zip");
			FileUtils.copyInputStreamToFile(in, zipFile);

			ZipUtil.unpack(zipFile, dir);

			zipFile.delete();
		} catch (IOException e) {
			throw SysEx.handle(e);
		}

		return dir;
	}

	private
	RetrieveResult retrieve(RetrieveRequest req,
	                        Consumer<RetrieveResult> resultConsumer,
	                        IProgressMonitor monitor) {

		try {
			// start the retrieve operation
			AsyncResult asyncResult = metaApi.retrieve(req);

			// Allows up to 5000 polls, and the first poll is lengthened in proportion to how many
			// members were requested.
			com.sforce.soap.metadata.RetrieveResult retrieveResult = monitorRetrieveCall(asyncResult,
					5000,
					getInitialDelay(req),
					resultConsumer,
					monitor);

			// A finished but unsuccessful retrieve becomes a SystemException carrying the status
			// code and error message.
			if (!retrieveResult.getSuccess()) {
				throw new SystemException(retrieveResult.getErrorStatusCode() + " msg: "
						+ retrieveResult.getErrorMessage());
			}
			
			RetrieveResult result = createRetrieveResult(retrieveResult);
			if(result.getContent() == null) {
				// A retrieve reported as successful but with no zip bytes is raised as
				// MetadataRetrieveException with the converted result.
				throw new MetadataRetrieveException(result);
			}
			
			return result;
		} catch (Exception e) {
			// Every exception from this block, including the two raised just above and a
			// cancellation, is passed to handleSoapException, and its return value is thrown.
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	/**
	 * Copies zip bytes, error code name, error message, success flag, file properties and per-file
	 * problems into the internal result. componentsRetrieved is set only when file properties are
	 * present.
	 */
	private
	RetrieveResult createRetrieveResult(
			com.sforce.soap.metadata.RetrieveResult retrieveResult) {

		RetrieveResult result = new RetrieveResult();
		result.setContent(retrieveResult.getZipFile());
		result.setErrorStatusCode(retrieveResult.getErrorStatusCode() == null
				? null
				: retrieveResult.getErrorStatusCode().name());
		result.setDetails(retrieveResult.getErrorMessage());
		result.setSuccess(retrieveResult.isSuccess());

		if (retrieveResult.getFileProperties() != null) {
			result.setFileProperties(Arrays.asList(retrieveResult.getFileProperties()));
			result.setComponentsRetrieved(retrieveResult.getFileProperties().length);
		}

		if (retrieveResult.getMessages() != null) {
			for (RetrieveMessage rm : retrieveResult.getMessages()) {
				result.addMessage(rm.getFileName(), rm.getProblem());
			}
		}

		// Maps the four SOAP states to deployment statuses; any other state leaves the status
		// unset.
		switch (retrieveResult.getStatus()) {
			case Pending:
				result.setStatus(DeploymentStatus.pending);
				break;
			case InProgress:
				result.setStatus(DeploymentStatus.in_progress);
				break;
			case Succeeded:
				result.setStatus(DeploymentStatus.completed);
				break;
			case Failed:
				result.setStatus(DeploymentStatus.error);
				break;
		}

		return result;
	}

	/**
	 * Uses 500 ms per requested member, capped at 30000 ms. For example 12 members give 6000 ms
	 * and 80 members give 30000 ms, while a package-only request with no unpackaged section gives
	 * 0.
	 */
	private
	int getInitialDelay(RetrieveRequest req) {

		if (req.getUnpackaged() == null) {
			return 0;
		}

		int count = 0;
		for (PackageTypeMembers mem : req.getUnpackaged().getTypes()) {
			count += mem.getMembers().length;
		}

		return Math.min(count * 500, 30000);
	}

	/**
	 * Retrieves the types listed in the given package.xml file (if any) along with the given packages.
	 */
	public
	RetrieveResult retrieve(String packageXml,
	                        List<String> packages,
	                        File dir,
	                        Consumer<RetrieveResult> resultConsumer,
	                        IProgressMonitor monitor) {

		// A blank packageXml leaves the member list empty, so only the named packages are
		// retrieved.
		List<PackageTypeMembers> members = new ArrayList<>();

		if (Dtils.isNotBlank(packageXml)) {
			com.sforce.soap.metadata.Package pkg = MetadataUtils
					.readFile(new File(packageXml),
							com.sforce.soap.metadata.Package.class);

			members = Arrays.asList(pkg.getTypes());
		}

		return retrieve(members, packages, dir, resultConsumer, monitor);
	}

	/**
	 * Deploys a recent validation identified by the given deployment id and monitors it
	 */
	public
	DeployResult quickDeploy(String deploymentId,
	                         Consumer<DeployResult> resultConsumer, IProgressMonitor monitor) {
		// The validation is started by its deployment id, then monitored with up to 5000 polls and
		// labelled as a deploy.
		String asyncId = metaApi.deployRecentValidation(deploymentId);

		return monitorDeployCall(asyncId,
				resultConsumer,
				5000,
				false,
				monitor);
	}

	private
	MetadataPackage newPackage() {
		// Packages built here carry the current session's API version.
		return new MetadataPackage(conn.getSfdcSession().getVersion());
	}

	/**
	 * Deletes the metadata and deletes the package if deployed successfully
	 */
	public
	DeployResult deleteMetadata(MetadataType type,
	                            List<String> fullNames,
	                            DeployOptions options,
	                            IProgressMonitor monitor) {
		// The package directory is deleted only after a successful deploy; on failure it is kept.
		MetadataPackage pkg = newPackage();
		byte[] bytes = pkg.delete(type, fullNames).createPackageZipBytes();
		DeployResult result = deploy(bytes, options, monitor);

		if (result.isSuccess()) {
			Dtils.deleteDirQuietly(pkg.getDir());
		}

		return result;
	}

	public
	DeployResult createMetadata(MetadataType type,
	                            List<? extends Metadata> members,
	                            IProgressMonitor monitor) {
		// Wraps the members in a new versioned package and deploys it with the default options.
		MetadataPackage pkg = newPackage().add(type, members);
		return createMetadata(pkg, monitor);
	}

	public
	DeployResult createMetadata(MetadataPackage pkg,
	                            IProgressMonitor monitor) {
		byte[] bytes = pkg.createPackageZipBytes();
		// Always deploys with createDefaultOptions.
		return deploy(bytes, Dtils.firstNotNull(null, createDefaultOptions()), monitor);
	}

	/**
	 * Calls renameMetadata once per old and new name pair, without stopping on failures. The
	 * outcomes are assembled into a DeployResult whose details hold successes and failures keyed
	 * by the new name. No deploy call is made.
	 */
	public
	DeployResult renameMetadata(MetadataType type, List<Pair<String, String>> fullNames) {

		DeployDetails deployDetails = new DeployDetails();
		List<DeployMessage> success = new ArrayList<>();
		List<DeployMessage> errors = new ArrayList<>();

		for (Pair<String, String> pair : fullNames) {
			SaveResult saveResult = metaApi.renameMetadata(type.name(),
					pair.getLeft(),
					pair.getRight());
			DeployMessage msg = new DeployMessage();
			msg.setFullName(pair.getRight());
			if (saveResult.isSuccess()) {
				msg.setChanged(true);
				msg.setSuccess(true);
				success.add(msg);
			} else {
				msg.setSuccess(false);
				// All error messages from the save result are joined into one problem string.
				msg.setProblem(
						Dtils.toSpacedCsv(Arrays.asList(saveResult.getErrors()).stream()
								.map(err -> err.getMessage())
								.collect(Collectors.toList())));
				msg.setProblemType(DeployProblemType.Error);

				errors.add(msg);
			}
		}

		deployDetails.setComponentFailures(errors.toArray(new DeployMessage[errors.size()]));
		deployDetails.setComponentSuccesses(success.toArray(new DeployMessage[success.size()]));

		com.sforce.soap.metadata.DeployResult result = new com.sforce.soap.metadata.DeployResult();
		result.setDetails(deployDetails);

		return new DeployResult(result);
	}

	/**
	 * Reads the fullnames synchronously. This directly makes a soap call.
	 */
	public
	<T>List<Metadata> readMetadataSync(MetadataType type,
	                                   List<String> fullNames, IProgressMonitor monitor) {

		// Any throwable from the SOAP read becomes a BusinessException whose message names the
		// type and the requested full names.
		try{
			return Arrays.asList(metaApi.readMetadata(type.name(), fullNames).getRecords());		
		} catch(Throwable e) {
			throw new BusinessException("Exception while reading " + type
					+ " components " + fullNames + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the fullnames by retrieving the metadata, similar to "readMetadata"
	 */
	public
	<T>ReadMetadataResult<T> readMetadata(MetadataType type, 
	                                      List<String> fullNames,
	                                      Class<T> cls,
	                                      IProgressMonitor monitor) {

		// Retrieves into a temporary directory, parses each retrieved file into cls, and deletes
		// the directory in the finally block even when parsing fails.
		RetrieveResult result = retrieve(Dtils.mapOf(type.name(), fullNames), null, null,
				monitor);
		try {

		List<T> metadatas = result.getFileProperties().stream()
		    .map(f -> MetadataUtils.readFile(new File(result.getRetrieveDir(), f.getFileName()), cls))
		    .collect(Collectors.toList());
		
		ReadMetadataResult<T> resp = new ReadMetadataResult<>();
		resp.setFileProperties(result.getFileProperties());
		resp.setMessages(result.getMessages());
		resp.setMetadatas(metadatas);
		
		return resp;
		} finally {
			Dtils.deleteDirQuietly(result.getRetrieveDir());
		}
	}

	public
	RetrieveResult retrieve(MetadataPackage pkg, IProgressMonitor monitor) {
		// Groups the package's resources by type before delegating to the map-based retrieve with
		// no directory or consumer.
		MultiMap<String, String> mmap = new MultiMap<>();

		for (MetadataResource res : pkg.getResources()) {
			mmap.put(res.getType().toString(), res.getFullName());
		}

		return retrieve(mmap.asMap(), null, null, monitor);
	}

	public
	RetrieveResult retrieve(MetadataType report,
	                        List<String> fullNames, IProgressMonitor monitor) {

		MetadataPackage retrievePkg = new MetadataPackage();
		// Builds an unversioned package only to reuse the package-based retrieve.
		retrievePkg.add(report, fullNames);

		return retrieve(retrievePkg, monitor);
	}

	public
	MetadataResource getMetadataResource(MetadataType type, String fullName) {
		// The first lookup of a type lists it once and indexes every result; later lookups use the
		// cache. A name that is not found returns null, and the cache is not refreshed.
		if (!resourcesByTypeMap.containsKey(type)) {
			List<MetadataResource> list = listMetadata(type);
			resourcesByTypeMap.put(type, list);
			for (MetadataResource res : list) {
				resourcesByFullNameMap
						.put(type.name() + "/" + res.getFullName(), res);
			}
		}

		return resourcesByFullNameMap.get(type.name() + "/" + fullName);
	}

	public
	CancelDeployResult cancelDeployment(String sfdcDeploymentId) {
		// Passes the Salesforce deployment id directly to the API and returns its result
		// unchanged.
		return metaApi.cancelDeploy(sfdcDeploymentId);
	}
}
