/*
 * Wraps the Salesforce partner, metadata and tooling SOAP clients to list object components and to
 * insert, update, delete and rename records. Each DML method checks every SfdcRecord and turns it
 * into a partner SObject or a CustomMetadata value. Records that fail a check get an error and are
 * left out; the rest go into a "sent" list. The converted items are then sent in batches of 200,
 * and each batch result is handed to ResultHandler together with that sent list. Records of
 * objects initialized through the tooling API are copied by reflection into tooling SObject
 * classes before sending. The three API clients set by the constructor and a per-instance cache of
 * reflected methods are the shared state.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.connection.model.SfdcSession;
import com.raldefen.renrotix.internal.connection.model.query.FieldValue;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.connection.wsc.SfdcBaseApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcMetadataApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcPartnerApi;
import com.raldefen.renrotix.internal.connection.wsc.SfdcToolingApi;
import com.raldefen.renrotix.internal.model.ComponentType;
import com.raldefen.renrotix.internal.model.ManageableState;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.Component;
import com.raldefen.renrotix.ui.model.ComponentGroup;
import com.raldefen.renrotix.ui.model.ObjectComponent;
import com.google.common.collect.Lists;
import com.sforce.soap.metadata.CustomMetadata;
import com.sforce.soap.metadata.CustomMetadataValue;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.ListView;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.Translations;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class which will handle actual metadata related methods to interact with
 * salesforce. We use SOAP webservice (partner, metadata and tooling APIs) to
 * interact with the server.
 *
 */
public class SfdcSoapConnection {

	/**
	 * Used both as the record field key for a custom metadata record's API name and as the target
	 * name when renaming custom metadata.
	 */
	private static final String DEVELOPER_NAME = "DeveloperName";

	/**
	 * Stored in lower case because isFieldIgnored lowercases the field name before comparing, so
	 * "label", "LABEL" and "DeveloperName" all match. These two fields go into CustomMetadata's
	 * label and fullName instead of its values.
	 */
	private static final List<String> listOfIgnoredFieldsForCustomMetadataRecords = Dtils.listOf("Label".toLowerCase(), DEVELOPER_NAME.toLowerCase());

	/**
	 * Loaded once per class; only its keys matter. Any object full name that is a key is left out
	 * of both the listMetadata results and the describeGlobal results.
	 */
	private static ResourceBundle objectFilters = ResourceBundle.getBundle("com/raldefen/renrotix/internal/model/object-filter-list");

	/**
	 * The pattern expects a year prefix, which parseDebugLogDate supplies; HH is the 0-23 hour
	 * field.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Writes each API result back onto the matching records as errors or outcomes. The DML methods
	 * below all depend on it.
	 */
	private ResultHandler resultHandler = new ResultHandler();

	private SfdcMetadataApi metaApi;

	private SfdcPartnerApi partnerApi;

	private SfdcToolingApi toolingApi;

	private SfdcSession sfdcSession;	

	/**
	 * Keyed by canonical class name; each value maps a public method name to a Method and is
	 * filled once per class by getMethodUnchecked.
	 */
	private Map<String, Map<String, Method>> methodsCache = new StringMap();

	public SfdcSoapConnection(Connection conn, SfdcMetadataApi metaApi,
			SfdcPartnerApi partnerApi, SfdcToolingApi toolingApi) {
		// Only the session is kept from the connection; its API version is used by listProfiles
		// and listStaticResources.
		this.sfdcSession = conn.getSfdcSession();
		this.metaApi = metaApi;
		this.partnerApi = partnerApi;
		this.toolingApi = toolingApi;
	}

	/**
	 * Dispatches on the group type. Types other than objects, profiles and static resources keep
	 * the initial empty list. Any exception, including one thrown while sorting, is converted by
	 * handleSoapException.
	 */
	public List<? extends Component> readGroupDetails(ComponentGroup group) {
		try {
			List<? extends Component> components = new ArrayList<>();
			switch (group.getType()) {
			case OBJECTS:
				components = readObjects(group);
				break;
			case PROFILES:
				components = readProfiles(group);
				break;
			case STATIC_RESOURCES:
				components = readStaticResources(group);
				break;
			default:
				break;
			}
			
			// Sorts by label, or by full name when the label is empty, ignoring case. For example,
			// a label "beta" and a full name "Alpha" with no label sort as Alpha, beta.
			Collections.sort(components,
					(o1, o2) -> {
						String text1 = StringUtils.isEmpty(o1.getLabel())
								? o1.getFullName() : o1.getLabel();
						String text2 = StringUtils.isEmpty(o2.getLabel())
								? o2.getFullName() : o2.getLabel();
						return text1.toLowerCase()
								.compareToIgnoreCase(text2.toLowerCase());
					});
			// The sorted list replaces the group's components and the group is marked refreshed,
			// so callers read the same list that is returned.
			group.setComponents(components);
			group.setServerRefreshed(true);
			return components;
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	private List<? extends Component> readStaticResources(ComponentGroup group) {
		return null;
	}

	public List<Translations> readTranslations(String type) {
		try {
			return new ArrayList<>();
		} catch (Throwable e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	/**
	 * Lists metadata of the OBJECTS type at the fixed version 65.0 rather than the session
	 * version. It builds one component per listed file, then lets describeGlobal add the objects
	 * the listing did not return.
	 */
	protected List<Component> readObjects(ComponentGroup group)
			throws ConnectionException {
		FileProperties[] listMetadata = metaApi
				.listMetadata(getMetadataQuery(ComponentType.OBJECTS), 65.0);
		List<Component> components = new ArrayList<>();
		Map<String, Component> componentsMap = new HashMap<>();

		for (FileProperties file : listMetadata) {
			// Filtered names are skipped before a component is built, so they appear in neither
			// the list nor the map.
			if (objectFilters.containsKey(file.getFullName()))
				continue;
			Component component = buildComponentFromFile(group, file);
			// The map lets describeGlobal find, by name, objects already built from the listing.
			componentsMap.put(component.getFullName(), component);
			components.add(component);
		}

		describeGlobal(group, components, componentsMap);
		return components;
	}

	protected List<Component> readProfiles(ComponentGroup group) {
		return new ArrayList<>();
	}

	/**
	 * Prints each profile's full name and type to standard output; a null result prints nothing.
	 */
	protected void listProfiles() throws ConnectionException {
		ListMetadataQuery query = new ListMetadataQuery();
		query.setType("Profile");
		FileProperties[] files = metaApi
				.listMetadata(new ListMetadataQuery[] { query }, sfdcSession.getVersion());
		if (files != null) {
			for (FileProperties file : files) {
				System.out.println(
						"Component fullName: " + file.getFullName());
				System.out.println("Component type: " + file.getType());
			}
		}
	}

	/**
	 * Prints each static resource's FileProperties using its toString form.
	 */
	protected void listStaticResources() throws ConnectionException {
		ListMetadataQuery query = new ListMetadataQuery();
		query.setType("StaticResource");
		FileProperties[] files = metaApi
				.listMetadata(new ListMetadataQuery[] { query }, sfdcSession.getVersion());
		if (files != null) {
			for (FileProperties file : files) {
				System.out.println(file);
			}
		}
	}

	/*****************************************************************************
	 * 
	 * Describe Global methods
	 */
	private void describeGlobal(ComponentGroup workbook,
			List<Component> components, Map<String, Component> map)
			throws ConnectionException {
		// Walks every sObject returned by the partner describe call. A name missing from the map
		// and not filtered becomes a new ObjectComponent, marked refreshed and added to the list
		// but not to the map.
		DescribeGlobalResult describeGlobalResult = describeGlobal();
		DescribeGlobalSObjectResult[] sobjectResults = describeGlobalResult
				.getSobjects();

		for (DescribeGlobalSObjectResult sObject : sobjectResults) {
			// The cast holds because buildComponentFromFile creates only ObjectComponent instances
			// and throws for every other type.
			ObjectComponent object = (ObjectComponent) map
					.get(sObject.getName());
			if (object == null && !objectFilters.containsKey(sObject.getName())) {
				object = new ObjectComponent(workbook, sObject.getName());
				object.setServerRefreshed(true);
				components.add(object);
			}
			if (object != null) {
				throw new UnsupportedOperationException("Method refactored");
			}

		}

	}

	/**
	 * Thin wrapper so the partner call is made in one place; ConnectionException passes through to
	 * the caller.
	 */
	private DescribeGlobalResult describeGlobal() throws ConnectionException {
		return partnerApi.describeGlobal();
	}

	/**
	 * Builds one query per type, in argument order; with no arguments it returns an empty array.
	 */
	public ListMetadataQuery[] getMetadataQuery(ComponentType... types) {
		List<ListMetadataQuery> queries = new ArrayList<>();
		for (ComponentType type : types) {
			ListMetadataQuery query = new ListMetadataQuery();
			query.setType(type.getSfdcType());
			queries.add(query);
		}
		return queries.toArray(new ListMetadataQuery[queries.size()]);
	}

	/**
	 * Does nothing once the partner client is null. On success the partner and metadata clients
	 * are cleared and the tooling client is kept. On failure the error is only logged and both
	 * references stay, so a later call tries again.
	 */
	public void logout() {
		if (partnerApi != null) {
			try {
				partnerApi.logout();
				partnerApi = null;
				metaApi = null;
			} catch (Exception e) {
				Utils.logException(e);
			}
		}
	}

	public void logoutSimple() {
	}

	/**
	 * getQueryType falls back to OBJECTS for unknown type strings, so the default branch is
	 * reached only for a recognized non-object type. Calendar dates from the listing are stored as
	 * java.util.Date via getTime.
	 */
	private Component buildComponentFromFile(ComponentGroup group,
			FileProperties file) {
		Component component = null;
		ComponentType type = getQueryType(file.getType());
		switch (type) {
		case OBJECTS:
			component = new ObjectComponent(group, file.getFullName());
			component.setServerRefreshed(true);
			break;

		default:
			throw new SystemException("Component of type (" + type
					+ ") is not supported.");
		}
		component.setCreatedById(file.getCreatedById());
		component.setCreatedByName(file.getCreatedByName());

		component.setCreatedDate(file.getCreatedDate().getTime());
		component.setFileName(file.getFileName());
		component.deriveNameFromFullName();
		component.setId(file.getId());
		component.setLastModifiedById(file.getLastModifiedById());
		component.setLastModifiedByName(file.getLastModifiedByName());
		component.setLastModifiedDate(file.getLastModifiedDate().getTime());
		component.setManageableState(
				getManageableState(file.getManageableState()));
		component.setNamespacePrefix(file.getNamespacePrefix());
		component.setType(getQueryType(file.getType()));

		return component;
	}

	/**
	 * Matches the API type string against each ComponentType's sfdc type, ignoring case, and
	 * returns the first match. A null or unknown string never matches and yields OBJECTS.
	 */
	public ComponentType getQueryType(String queryType) {
		for (ComponentType type : ComponentType.values()) {
			if (type.getSfdcType().equalsIgnoreCase(queryType))
				return type;
		}
		return ComponentType.OBJECTS;
	}

	/**
	 * Null stays null. The five listed states map one to one, and any other constant becomes
	 * UNMANAGED.
	 */
	private ManageableState getManageableState(
			com.sforce.soap.metadata.ManageableState state) {
		if (state == null)
			return null;
		switch (state) {
		case released:
			return ManageableState.RELEASED;
		case deleted:
			return ManageableState.DELETED;
		case deprecated:
			return ManageableState.DEPRECATED;
		case installed:
			return ManageableState.INSTALLED;
		case beta:
			return ManageableState.BETA;
		default:
			return ManageableState.UNMANAGED;
		}
	}

	private HttpClient getHttpClient() {
		throw new UnsupportedOperationException(
				"We need to reimplement this since getSalesforceUrl method is moved");
	}

	/**
	 * Components other than ObjectComponent raise a SystemException that names the component.
	 */
	public void readComponentDetails(Component component) {
		if (component instanceof ObjectComponent) {
			throw new UnsupportedOperationException("Refactored out method");				
		} else
			throw new SystemException("Reading component details of "
					+ component + " not supported.");
	}

	protected Date parseDebugLogDate(String text) {
		try {
			// The text must be in "MM/dd HH:mm:ss" form; the current year is put in front. On a
			// parse failure the error is logged and null is returned.
			return df.parse(Calendar.getInstance().get(Calendar.YEAR) + "/"
					+ text);
		} catch (Throwable e) {
			Utils.logException(e);
			// Callers must handle null; the parse error is only logged.
			return null;
		}
	}

	/***********************************************************************************************
	 * 
	 * Start of SFDC DML support methods (these might connect to server using any
	 * appropriate APIs ie., SOAP, SOAP-Metadata, SOAP-Tooling etc)
	 */

	public SfdcRecordSet deleteRecords(SfdcRecordSet records,IProgressMonitor monitor) {
		// The count shown covers every record in the set, including those later rejected for a
		// blank id.
		monitor.subTask("Deleting "+records.getRecords().size()+" records ");
		try {
			List<SfdcRecord> recordsSentToServer = new ArrayList<>();
			// Ids and recordsSentToServer are built in the same pass, so both keep the same order.
			// A blank-id record gets an error and is left out of both.
			List<String> recordIds = records.getRecords().stream()
					.map(record -> {
						if (StringUtils.isBlank(record.getId())) {
							record.addError("Id cannot be blank for delete");
							return null;
						}
						recordsSentToServer.add(record);
						return record.getId();
					}).filter(Objects::nonNull).collect(Collectors.toList());
			// Chunk the list of ids to 200 records per API call
			if (!recordIds.isEmpty()) {
				// The tooling or partner client is chosen by how the object was initialized. Ids
				// are split into batches of 200, so 450 ids make calls of 200, 200 and 50. Each
				// call passes the whole recordsSentToServer list together with that batch's
				// results.
				if (records.getSobject().isInitializedViaToolingApi())
					Lists.partition(recordIds, 200)
							.forEach(batch -> resultHandler
									.processToolingDeleteResult(
											recordsSentToServer,
											toolingApi.delete(batch)));
				else
					Lists.partition(recordIds, 200).forEach(
							batch -> resultHandler.processPartnerDeleteResult(
									recordsSentToServer,
									partnerApi.delete(batch)));
			}
			// The same set is returned; the per-record outcomes are recorded on its records by the
			// result handler.
			return records;
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	/**
	 * Only records flagged as updated are considered. A blank id, an unknown field, a
	 * non-updatable field or a conversion failure adds an error, and such records are not sent.
	 */
	public SfdcRecordSet updateRecords(SfdcRecordSet records,IProgressMonitor monitor) {
		monitor.subTask("Updating "+records.getRecords().size()+" records ");
		List<SfdcRecord> recordsSentToServer = new ArrayList<>();
		List<SObject> sobjs = records.getRecords().stream()
				.filter(record -> record.isUpdated()).map(record -> {
					if (StringUtils.isBlank(record.getId())) {
						record.addError("Id cannot be blank to update");
						return null;
					}
					SobjectDetails sobjDetails = records.getSobject();
					SObject sobj = new SObject();
					sobj.setId(record.getId());
					sobj.setType(sobjDetails.getName());
					// Null values cannot be sent as SObject fields, so their names are collected
					// and sent through fieldsToNull instead.
					List<String> nullFields = new ArrayList<>();
					// Unchanged values are not sent, so the server keeps their current values.
					record.getValues().values().stream()
							.filter(value -> value.isUpdated())
							.forEach(value -> {
								String name = value.getName();
								Object sfdcValue = value.getValue();
								SobjectField sobjField = sobjDetails
										.getField(name);
								// A field that the describe data does not know is reported, and
								// the remaining fields of the record are still checked.
								if (sobjField == null) {
									record.addError("Invalid sfdc field ["
											+ name + "]");
									return;
								}
								if (!sobjField.isUpdateable()) {
									record.addError("Invalid sfdc field ["
											+ name
											+ "] is not updatable hence value cannot be updated");
									return;
								}
								// Handle fields to null list later
								if (sfdcValue == null)
									nullFields.add(name);
								else
									setSfdcValue(record, sobjDetails,
											sobjField, sfdcValue, false, sobj);
							});
					// fieldsToNull is set only when at least one updated value is null.
					if (!nullFields.isEmpty()) {
						sobj.setFieldsToNull(nullFields
								.toArray(new String[nullFields.size()]));
					}
					// A record that holds any error, including conversion errors added by
					// setSfdcValue, is not sent, and its SObject is dropped by the nonNull filter.
					if (!record.isErrored()) {
						recordsSentToServer.add(record);
						return sobj;
					} else
						return null;
				}).filter(Objects::nonNull).collect(Collectors.toList());

		// The conversion above runs outside this try, so an exception raised there is not passed
		// through handleSoapException.
		try {
			// Chunk the list of records to 200 records per API call
			if (!sobjs.isEmpty()) {
				if (records.getSobject().isInitializedViaToolingApi()) {
					// Every partner SObject is copied into its tooling class before batching; a
					// copy failure raises SystemException, which the catch below converts.
					List<com.sforce.soap.tooling.sobject.SObject> toolingSobjs = sobjs
							.stream()
							.map(s -> createToolingObject(
									records.getSobject(), s))
							.collect(Collectors.toList());
					Lists.partition(toolingSobjs, 200)
							.forEach(batch -> {
								resultHandler.processToolingSaveResult(
										recordsSentToServer,
										toolingApi.update(
												batch));
							});
				} else
					Lists.partition(sobjs, 200).forEach(batch -> {
						resultHandler.processSaveResult(recordsSentToServer,
								partnerApi.update(batch));
					});
			}
			return records;
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	/**
	 * Convert SObject into corresponding Tooling Object (which we need
	 * to use to make tooling api calls)
	 */
	private com.sforce.soap.tooling.sobject.SObject createToolingObject(
			SobjectDetails sobjDetails, SObject sobjRec) {
		// The tooling class name is the object name in the tooling sobject package; for an object
		// named Foo it is com.sforce.soap.tooling.sobject.Foo.
		String clsName = "com.sforce.soap.tooling.sobject."
				+ sobjDetails.getName();
		com.sforce.soap.tooling.sobject.SObject toolRec = (com.sforce.soap.tooling.sobject.SObject) Dtils.newInstance(
				clsName);
		Class<?> cls = toolRec.getClass();

		// The null-field list and the id are copied directly because they are not among the
		// SObject's child elements.
		if (sobjRec.getFieldsToNull() != null
				&& sobjRec.getFieldsToNull().length > 0)
			toolRec.setFieldsToNull(sobjRec.getFieldsToNull());
		if (sobjRec.getId() != null)
			toolRec.setId(sobjRec.getId());

		// Each child element of the partner SObject becomes a call to "set" plus its local name;
		// for a child "Name" that is setName. Id is skipped because it was already copied.
		Iterator<XmlObject> itr = sobjRec.getChildren();
		while (itr.hasNext()) {
			XmlObject child = itr.next();
			String field = child.getName().getLocalPart();
			Object value = child.getValue();
			if (field.equalsIgnoreCase("Id"))
				continue;
			try {
				Method method = getMethodUnchecked(cls, "set" + field);
				// Ignore "type" property when there is no setter for it
				if (method == null) {
					if (field.equalsIgnoreCase("type"))
						continue;
				}
				method.invoke(toolRec, value);
			} catch (Exception e) {
				throw new SystemException(
						"Exception while setting " + field + "=" + value
								+ " in Tooling Object " + clsName,
						e);
			}
		}
		return toolRec;
	}

	/**
	 * On the first request for a class, all of its public methods, inherited ones included, are
	 * stored by name. Overloads share a name, so only the last one listed is kept. An unknown name
	 * returns null.
	 */
	private Method getMethodUnchecked(Class<?> cls, String methodName) {
		String clsName = cls.getCanonicalName();
		if (!methodsCache.containsKey(clsName)) {
			Map<String, Method> methods = new StringMap();
			for (Method me : cls.getMethods()) {
				methods.put(me.getName(), me);
			}
			methodsCache.put(clsName, methods);
		}
		return methodsCache.get(clsName).get(methodName);
	}

	public SfdcRecordSet insertRecords(SfdcRecordSet records,IProgressMonitor monitor) {
		// The count covers all records, although only those flagged new are inserted.
		monitor.subTask("Inserting "+records.getRecords().size()+" records ");
		List<SfdcRecord> recordsSentToServer = new ArrayList<>();
		List<SObject> sobjs = records.getRecords().stream()
				.filter(record -> record.isNew()).map(record -> {
					SobjectDetails sobjDetails = records.getSobject();
					SObject sobj = new SObject();
					sobj.setType(sobjDetails.getName());
					record.getValues().values().stream().forEach(value -> {
						String name = value.getName();
						// An id value is skipped because a new record's id is assigned on insert.
						if (name.equalsIgnoreCase("id"))
							return;
						Object sfdcValue = value.getValue();
						SobjectField sobjField = sobjDetails.getField(name);
						if (sobjField == null) {
							record.addError(
									"Invalid sfdc field [" + name + "]");
							return;
						}
						if (!sobjField.isCreateable()) {
							record.addError("Invalid sfdc field [" + name
									+ "] is not creatable hence value cannot be inserted");
							return;
						}
						// processNullValues is true here, so a null value is added to the SObject
						// as a null field rather than skipped.
						setSfdcValue(record, sobjDetails, sobjField, sfdcValue,
								true, sobj);
					});
					if (!record.isErrored()) {
						recordsSentToServer.add(record);
						return sobj;
					} else
						return null;
				}).filter(Objects::nonNull).collect(Collectors.toList());
		try {
			if (!sobjs.isEmpty()) {
				// Tooling objects go through tooling insert and partner objects through partner
				// create, each in batches of 200 with the whole sent list passed to every result
				// call.
				if (records.getSobject().isInitializedViaToolingApi()) {
					List<com.sforce.soap.tooling.sobject.SObject> toolingSobjs = sobjs
							.stream()
							.map(s -> createToolingObject(
									records.getSobject(), s))
							.collect(Collectors.toList());
					Lists.partition(toolingSobjs, 200).forEach(batch -> {
						resultHandler.processToolingSaveResult(
								recordsSentToServer,
								toolingApi.insert(batch));
					});
				} else
					Lists.partition(sobjs, 200)
							.forEach(batch -> resultHandler.processSaveResult(
									recordsSentToServer,
									partnerApi.create(batch)));
			}
			return records;
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	/**
	 * Sets field's sfdcValue into sobject record so that it can be included in
	 * DML
	 * 
	 * @param sobjRecord
	 *            the converted value is added to this record in this method
	 */
	protected void setSfdcValue(SfdcRecord record, SobjectDetails sobj,
			SobjectField sobjField, Object sfdcValue,
			boolean processNullValues, SObject sobjRecord) {
		try {
			// Null values are skipped unless null values are to be processed,
			// in which case they are added without conversion
			if (sfdcValue == null && !processNullValues)
				return;
			// The first matching type check wins, so a text-based field gets a string even if
			// another check would also match. Datetime becomes a Calendar, date becomes a
			// java.util.Date, and base64 becomes bytes. For base64, a FileContent is read from its
			// folder and name, and any other value is UTF-8 encoded, so "ab" becomes two bytes.
			if (sfdcValue != null) {
				if (sobjField.isTypeTextBased())
					sfdcValue = TypeUtils.toString(sfdcValue);
				else if (sobjField.isTypeBoolean())
					sfdcValue = TypeUtils.toBoolean(sfdcValue);
				else if (sobjField.isTypeDatetime()) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(TypeUtils.toUtilDate(TypeUtils.toDateTime(sfdcValue)));
					sfdcValue = cal;
				} else if (sobjField.isTypeDate())
					sfdcValue = TypeUtils.toUtilDate(TypeUtils.toDate(sfdcValue));
				else if (sobjField.isTypeDoubleBased())
					sfdcValue = TypeUtils.toDouble(sfdcValue);
				else if (sobjField.isTypeIntBased())
					sfdcValue = TypeUtils.toInteger(sfdcValue);
				else if (sobjField.isTypeBase64()) {
					if (sfdcValue instanceof FileContent) {
						sfdcValue = Dtils.readFileAsBytes(
								new File(((FileContent) sfdcValue).getFolder(),
										((FileContent) sfdcValue).getName()));
					} else
						sfdcValue = sfdcValue.toString().getBytes(
								StandardCharsets.UTF_8);
				}
			}
			// Java time values left unconverted by the checks above are sent as strings.
			if (sfdcValue instanceof ZonedDateTime
					|| sfdcValue instanceof LocalDate) {
				sfdcValue = TypeUtils.toString(sfdcValue);
			}
			// The field's own name from the describe data is used as the element name.
			sobjRecord.addField(sobjField.getName(), sfdcValue);
		} catch (Exception e) {
			// Conversion errors are recorded on the record instead of being thrown, so the caller
			// sees the record as errored and drops it.
			record.addError("Value conversion error for field ["
					+ sobjField.getName() + "] " + e.getMessage());
		}

	}

	/**
	 * Persists on-fly changes to the sObject into SFDC. Updated records are
	 * saved using updateRecords and deleted records are removed using
	 * deleteRecords.
	 * 
	 * @return the given records
	 */
	public SfdcRecordSet saveChanges(IProgressMonitor monitor, SfdcRecordSet records) {		
		// Updates and deletes are processed separately using related API
		List<SfdcRecord> toBeDeleted = records.getRecords().stream()
				.filter(record -> record.isDeleted())
				.collect(Collectors.toList());
		// A record flagged both deleted and updated is only deleted. No insert call is made here,
		// so new records are handled only if they are also flagged updated.
		List<SfdcRecord> toBeUpdated = records.getRecords().stream()
				.filter(record -> record.isUpdated() && !record.isDeleted())
				.collect(Collectors.toList());
		// Updates run before deletes. Each call gets its own SfdcRecordSet for the same object
		// that holds only its share of the records.
		updateRecords(new SfdcRecordSet(records.getSobject(), toBeUpdated),monitor);
		deleteRecords(new SfdcRecordSet(records.getSobject(), toBeDeleted),monitor);
		return records;
	}

	/**
	 * API call to insert records into a CUSTOM METADATA object
	 */
	public SfdcRecordSet insertCustomMetadataRecords(SfdcRecordSet records,IProgressMonitor monitor) {
		// Both flags are true: only new records are built, and null values get an explicit null
		// value.
		monitor.subTask("Inserting "+records.getRecords().size()+" records ");
		SobjectDetails sobj = records.getSobject();

		List<SfdcRecord> recordsSentForSave = new ArrayList<>();
		CustomMetadata[] metadatas = createCustomMetadataRecords(true, sobj,
				records, true, recordsSentForSave);

		try {
			if (metadatas.length > 0) {
				// Each batch of at most 200 CustomMetadata items goes to createMetadata, and the
				// result is matched against the full sent list.
				Lists.partition(Arrays.asList(metadatas), 200)
						.forEach(batch -> resultHandler.processSaveResult(
								recordsSentForSave,
								metaApi.createMetadata(batch)));
			}
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
		return records;
	}

	/**
	 * API call to update records in a CUSTOM METADATA object
	 */
	public SfdcRecordSet updateCustomMetadataRecords(SfdcRecordSet records,
			boolean processNullValues,IProgressMonitor monitor) {
		// Only updated records are built. Whether a null value is sent as an explicit null is
		// decided by processNullValues.
		monitor.subTask("Updating "+records.getRecords().size()+" records ");
		SobjectDetails sobj = records.getSobject();

		List<SfdcRecord> recordsSentForSave = new ArrayList<>();
		CustomMetadata[] metadatas = createCustomMetadataRecords(false, sobj,
				records, processNullValues, recordsSentForSave);

		try {
			if (metadatas.length > 0) {
				Lists.partition(Arrays.asList(metadatas), 200)
						.forEach(batch -> resultHandler.processSaveResult(
								recordsSentForSave,
								metaApi.updateMetadata(batch)));
				// Renaming comes after the update because the update's fullName uses the record's
				// current custom metadata name, which createCustomMetadataRecords prefers over
				// DeveloperName. Renaming runs only when at least one record was built.
				renameCustomMetadataRecords(records,monitor);
			}
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
		return records;
	}

	/**
	 * Renames custom metadata records whose DeveloperName differs from their
	 * current custom metadata name
	 */
	private void renameCustomMetadataRecords(SfdcRecordSet records,IProgressMonitor monitor) {
		// Covers every record in the set that has no error, not only the updated ones. For a
		// record named Old_Rec whose DeveloperName is New_Rec on object Obj, it renames
		// Obj.Old_Rec to Obj.New_Rec.
		records.getRecords().stream()
				.filter(record -> !record.isErrored()
						&& !record.getCustomMetadataName()
								.equalsIgnoreCase(record.getString(DEVELOPER_NAME)))
				.forEach(rec -> {
					try {
						SaveResult saveResult = metaApi.renameMetadata(
								"CustomMetadata",
								records.getSobject().getName() + "."
										+ rec.getCustomMetadataName(),
								records.getSobject().getName() + "."
										+ rec.getString(
												DEVELOPER_NAME));
						// On success the stored name becomes the DeveloperName, so later updates
						// and deletes build the new full name; a failed rename adds the server's
						// error message to the record.
						if (saveResult.isSuccess()) {
							rec.setCustomMetadataName(rec.getString("DeveloperName"));
						} else
							rec.addError(
									resultHandler.getErrorMessage(saveResult));
					} catch (Exception e) {
						// An exception ends the forEach, so the remaining records are not renamed.
						throw SfdcBaseApi.handleSoapException(e);
					}
				});
	}

	/**
	 * Picks new or updated records depending on insert. It requires a label and a name, taking the
	 * stored custom metadata name first and falling back to DeveloperName. The fullName is object
	 * name plus "." plus that name. Built records are added to recordsSentToServer in stream
	 * order, so the list matches the returned array.
	 */
	private CustomMetadata[] createCustomMetadataRecords(boolean insert,
			SobjectDetails sobj, SfdcRecordSet records,
			boolean processNullValues, List<SfdcRecord> recordsSentToServer) {
		CustomMetadata[] customMetadataList = records.getRecords().stream()
				.filter(record -> insert ? record.isNew() : record.isUpdated())
				.map(record -> {
					CustomMetadata customMetadata = new CustomMetadata();
					String label = record.getString("label");
					if (StringUtils.isBlank(label)) {
						record.addError("Field [Label] cannot be blank");
						return null;
					}
					String name = Dtils.firstNotBlank(
							record.getCustomMetadataName(),
							record.getString(DEVELOPER_NAME));
					if (StringUtils.isBlank(name)) {
						record.addError(
								"Field [DeveloperName] cannot be blank");
						return null;
					}
					customMetadata.setLabel(label);
					customMetadata.setFullName(sobj.getName() + "." + name);
					// Only changed values are sent, and Label and DeveloperName are excluded
					// because they are carried by setLabel and setFullName.
					CustomMetadataValue[] values = record.getValues().values()
							.stream()
							.filter(value -> value.isUpdated()
									&& !isFieldIgnored(sobj, value))
							.map(value -> {
								String fieldName = value.getName();
								Object sfdcValue = value.getValue();

								CustomMetadataValue metadataValue = new CustomMetadataValue();
								metadataValue.setField(fieldName);
								// With processNullValues false the value object is still included,
								// with only its field name set.
								if (sfdcValue == null) {
									if (processNullValues)
										metadataValue.setValue(null);
								} else {
									// Set the new value
									SobjectField fieldObj = sobj
											.getField(fieldName);
									// Booleans and dates are converted to the types the metadata
									// API expects, and other values are passed as they are.
									if (fieldObj.isTypeBoolean())
										metadataValue
												.setValue(TypeUtils.toBoolean(sfdcValue));
									else if (fieldObj.isTypeDate()
											|| fieldObj.isTypeDatetime())
										metadataValue.setValue(
												TypeUtils.toUtilDate(sfdcValue));
									else
										metadataValue.setValue(sfdcValue);
								}
								return metadataValue;
							}).toArray(i -> new CustomMetadataValue[i]);
					customMetadata.setValues(values);
					recordsSentToServer.add(record);
					return customMetadata;
				}).filter(Objects::nonNull).toArray(i -> new CustomMetadata[i]);
		return customMetadataList;
	}

	/**
	 * Every record in the set is deleted, not only those flagged deleted. Names are resolved the
	 * same way as in createCustomMetadataRecords, and blank names are reported and skipped.
	 */
	public SfdcRecordSet deleteCustomMetadataRecords(SfdcRecordSet records, IProgressMonitor monitor) {
		monitor.subTask("Deleting "+records.getRecords().size()+" records ");
		List<SfdcRecord> recordsSentToServer = new ArrayList<>();		
		try {
			List<String> fullNames = records.getRecords().stream()
					.map(record -> {
						String name = Dtils.firstNotBlank(
								record.getCustomMetadataName(),
								record.getString(DEVELOPER_NAME));
						if (StringUtils.isBlank(name)) {
							record.addError(
									"Field [DeveloperName] cannot be blank");
							return null;
						}
						recordsSentToServer.add(record);
						return records.getSobject().getName() + "." + name;
					}).filter(Objects::nonNull)
					.collect(Collectors.toList());
			// Chunk the list of ids to 200 records per API call
			if (!fullNames.isEmpty()) {
				// Full names are sent in batches of 200 to deleteMetadata with the type
				// "CustomMetadata".
				Lists.partition(fullNames, 200)
						.forEach(batch -> resultHandler
								.processMetadataDeleteResult(
										recordsSentToServer,
										metaApi.deleteMetadata(
												"CustomMetadata", batch)));
			}
			return records;
		} catch (Exception e) {
			throw SfdcBaseApi.handleSoapException(e);
		}
	}

	/**
	 * Applies only to custom metadata objects; on other objects Label and DeveloperName are
	 * treated as ordinary fields.
	 */
	private boolean isFieldIgnored(SobjectDetails sobj, FieldValue value) {
		if (sobj.isCustomMetadataObject() && listOfIgnoredFieldsForCustomMetadataRecords.contains(value.getName().toLowerCase()))
			return true;
		else
			return false;
	}

	/**
	 * End of SFDC DML support methods
	 */

	/**************************************************************************************************
	 * Start of SOAP APIs (wrappers)
	 * 
	 */

	public void renameListview(String object, String oldName, String newName,
			String label) {
		try {

			// The rename is skipped when the names are equal, case-sensitively. The label update
			// that follows runs in either case, using the new full name.
			if (!oldName.equals(newName))
				metaApi.renameMetadata(MetadataType.ListView.toString(),
						object + "." + oldName, object + "." + newName);

			ListView lv = new ListView();
			lv.setFullName(object + "." + newName);
			lv.setLabel(label);
			metaApi.updateMetadata(Dtils.listOf(new Metadata[] { lv }));
		} catch (Exception e) {
			// Errors here are wrapped in a plain RuntimeException rather than passed through
			// handleSoapException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * End of SOAP Api wrappers
	 */

	public void deleteMetadata(MetadataType type, List<String> fullNames) {
		// The enum's string form is used as the metadata type name; the delete results are not
		// examined here.
		metaApi.deleteMetadata(type.toString(), fullNames);
	}
}
