/*
 * Wraps a PartnerConnection so calls are retried with a pause that grows by two seconds per
 * attempt number. Calls returning a single result are repeated whole when DataloaderUtils.isRetry
 * accepts the ConnectionException. Calls taking an array of records or ids resend only the items
 * whose result failed with UNABLE_TO_LOCK_ROW, and resend all pending items on any
 * ConnectionException, keeping results in input order. Header and query-option setters pass
 * straight through to the wrapped connection.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.model.MutablePair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.utils.DataloaderUtils;
import com.sforce.soap.partner.AssignmentRuleHeader_element;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.EmptyRecycleBinResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UndeleteResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartnerConnectionWithRetry {
	private PartnerConnection conn;
    /**
     * Limit for the single-call retry only; the array variant declares its own local limit of 10,
     * so changing this field does not affect it.
     */
    int maxAttempts = 10;

	private static final Logger logger = LoggerFactory
			.getLogger(PartnerConnectionWithRetry.class.getName());

	public PartnerConnectionWithRetry(PartnerConnection conn) {
		this.conn = conn;
	}

	public void setAllOrNoneHeader(boolean allOrNone) {
		conn.setAllOrNoneHeader(allOrNone);
	}

	public void setQueryOptions(int batchSize) {
		conn.setQueryOptions(batchSize);
	}

	public void __setAssignmentRuleHeader(AssignmentRuleHeader_element header) {
		conn.__setAssignmentRuleHeader(header);
	}

	public QueryResult queryMore(String queryLocator)
			throws ConnectionException {
		return executeWithRetry("queryMore",
				() -> conn.queryMore(queryLocator));
	}

	public QueryResult queryAll(String queryString) throws ConnectionException {
		return executeWithRetry("queryAll", () -> conn.queryAll(queryString));
	}

	public QueryResult query(String queryString) throws ConnectionException {
		return executeWithRetry("query", () -> conn.query(queryString));
	}

	public DescribeGlobalResult describeGlobal() throws ConnectionException {
		return executeWithRetry("describeGlobal", () -> conn.describeGlobal());
	}

	public DescribeSObjectResult describeSObject(String sObjectType)
			throws ConnectionException {
		return executeWithRetry("describeSobject",
				() -> conn.describeSObject(sObjectType));
	}

	public SaveResult[] create(SObject[] sObjects) throws ConnectionException {
		List<SaveResult> result = executeWithRetry("Create",
				sObjects,
				batch -> conn.create(batch.stream().toArray(SObject[]::new)));
		return result.stream().toArray(SaveResult[]::new);
	}

	public SaveResult[] update(SObject[] sObjects) throws ConnectionException {
		List<SaveResult> result = executeWithRetry("Update",
				sObjects,
				batch -> conn.update(batch.stream().toArray(SObject[]::new)));
		return result.stream().toArray(SaveResult[]::new);
	}

	public UpsertResult[] upsert(String externalIDFieldName, SObject[] sObjects)
			throws ConnectionException {
		List<UpsertResult> result = executeWithRetry("Upsert",
				sObjects,
				batchIds -> conn.upsert(externalIDFieldName,
						batchIds.stream().toArray(SObject[]::new)));
		return result.stream().toArray(UpsertResult[]::new);
	}

	public UndeleteResult[] undelete(String[] ids) throws ConnectionException {
		List<UndeleteResult> result = executeWithRetry("Undelete",
				ids,
				batch -> conn.undelete(batch.stream().toArray(String[]::new)));
		return result.stream().toArray(UndeleteResult[]::new);
	}

	public DeleteResult[] delete(String[] ids) throws ConnectionException {
		List<DeleteResult> result = executeWithRetry("Delete",
				ids,
				batch -> conn.delete(batch.stream().toArray(String[]::new)));
		return result.stream().toArray(DeleteResult[]::new);
	}

	public EmptyRecycleBinResult[] emptyRecycleBin(String[] ids)
			throws ConnectionException {
		List<EmptyRecycleBinResult> result = executeWithRetry(
				"EmptyRecycleBin",
				ids,
				batch -> conn.emptyRecycleBin(
						batch.stream().toArray(String[]::new)));
		return result.stream().toArray(EmptyRecycleBinResult[]::new);
	}

	/**
	 * With the limit of 10, attempt 10 has no retry left, so a retryable exception is rethrown
	 * there; pauses run 2, 4, ..., 18 seconds, at most 90 in total. Non-retryable
	 * ConnectionExceptions are rethrown at once, and other exceptions are not caught.
	 */
	private <O> O executeWithRetry(String operation,
			SupplierWithConnectExp<O> supplier) throws ConnectionException {
		int attempts = 0;
		while (true) {
			attempts++;
			boolean retryAttemptsLeft = (attempts < maxAttempts);

			try {
				return supplier.get();
			} catch (ConnectionException e) {
				if (retryAttemptsLeft && DataloaderUtils.isRetry(e)) {
					logger.error(operation + " attempt " + attempts + " of "
							+ maxAttempts
							+ ": Resulted in connection exception ["
							+ e.toString()
							+ "] so retrying after delay of " + (attempts * 2)
							+ "s...");

					Dtils.sleepSecs((attempts * 2));
				} else {
					throw e;
				}

			}

		}
	}

	/**
	 * Pairs each input with a null result slot, which stays null while the item still needs
	 * sending; each attempt sends only null-slot items and matches outputs to them by position.
	 * Example: three records where the second fails with UNABLE_TO_LOCK_ROW; attempt 1 fills slots
	 * one and three, sleeps 2 s, and attempt 2 sends only the second record. An empty array still
	 * makes one call with an empty list.
	 */
	private <I, O> List<O> executeWithRetry(String operation, I inputs[],
			FunctionWithConnectExp<I, O> consumer) throws ConnectionException {
		List<MutablePair<I, O>> result = Arrays.asList(inputs)
				.stream()
				.map(input -> (new MutablePair<I, O>(input, null)))
				.collect(Collectors.toList());

		int maxAttempts = 10;
		int attempts = 0;
		while (true) {
			if (!(attempts < maxAttempts)) {
				break;
			}
			attempts++;
			boolean retryAttemptsLeft = (attempts < maxAttempts);

			try {
				List<MutablePair<I, O>> yetToBeProcessed = result.stream()
						.filter(item -> (item.getRight() == null))
						.collect(Collectors.toList());

				List<O> output = Arrays.asList(consumer.apply(
						yetToBeProcessed.stream().map(item -> item.getLeft())
								.collect(Collectors.toList())));

				for (int i = 0; i < output.size(); i++) {
					SfdcResult sfdcRes = getResult(output.get(i));
					// Successes and non-lock failures are final; lock failures stay pending,
					// except on the last attempt, where every result received is stored.
					if (sfdcRes.isSuccess() || !isRetry(sfdcRes)
							|| !retryAttemptsLeft) {
						yetToBeProcessed.get(i).setRight(output.get(i));
					}
				}

				yetToBeProcessed = result.stream()
						.filter(item -> (item.getRight() == null))
						.collect(Collectors.toList());

				if (!yetToBeProcessed.isEmpty()) {
					logger.error(operation + " attempt " + attempts + " of "
							+ maxAttempts
							+ ": Resulted in "
							+ yetToBeProcessed.size()
							+ " errors so retrying after delay of "
							+ (attempts * 2) + "s...");
					Dtils.sleepSecs((attempts * 2));
				} else {
					break;
				}
			} catch (ConnectionException e) {
				if (retryAttemptsLeft) {
					logger.error(operation + " attempt " + attempts + " of "
							+ maxAttempts
							+ ": Resulted in connection exception ["
							+ e.toString()
							+ "] so retrying after delay of " + (attempts * 2)
							+ "s...");
					Dtils.sleepSecs((attempts * 2));
				} else {
					throw e;
				}
			}
		}

		// Results follow the input array's order, whichever attempt produced each one.
		return result.stream().map(pair -> pair.getRight())
				.collect(Collectors.toList());
	}

	/**
	 * True only for a failed result with an error whose status code is UNABLE_TO_LOCK_ROW,
	 * ignoring case, or whose message contains it; all other failures are final.
	 */
	public <T> boolean isRetry(SfdcResult sfdcRes) {
		if (!sfdcRes.isSuccess()
				&& sfdcRes
				.getErrors().stream()
				.filter(err -> (err.getStatusCode().equalsIgnoreCase(
						"UNABLE_TO_LOCK_ROW")
						|| err.getMessage().contains("UNABLE_TO_LOCK_ROW")))
				.findAny().isPresent()) {
			return true;
		}

		return false;
	}

	/**
	 * Reads success, id and errors by bean property name, so one routine serves SaveResult,
	 * UpsertResult, DeleteResult, UndeleteResult and EmptyRecycleBinResult; errors are read only
	 * for failures.
	 */
	private SfdcResult getResult(Object res) {
		SfdcResult result = new SfdcResult();
		result.setSuccess(TypeUtils.toBoolean(getProperty(res, "success")));
		result.setId(TypeUtils.toString(getProperty(res, "id")));
		if (!result.isSuccess()) {
			Object[] errors = (Object[]) getProperty(res, "errors");
			result.setErrors(getErrors(errors));
		}

		return result;
	}

	/**
	 * A null bean yields null; java.beans.PropertyDescriptor needs a matching getter and setter,
	 * and any lookup or invocation failure is rethrown as a RuntimeException naming the property.
	 */
	private Object getProperty(Object bean, String name) {
		if (bean == null)
			return null;

		try {
			Method getter = new PropertyDescriptor(name, bean.getClass())
					.getReadMethod();
			return getter.invoke(bean);
		} catch (Exception e) {
			throw new RuntimeException("Error reading the property [" + name
					+ " from [" + bean.toString() + "]. Error: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Converts each error bean into an SfdcError holding its status code and message as strings.
	 */
	private <T> List<SfdcError> getErrors(T[] errors) {
		return Arrays.asList(errors)
				.stream()
				.map(err -> new SfdcError(TypeUtils
						.toString(getProperty(err, "statusCode")),
						TypeUtils.toString(getProperty(err, "message"))))
				.collect(Collectors.toList());
	}

}
