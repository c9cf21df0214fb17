package com.raldefen.dataloader.dao.sfdc.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.dao.sfdc.SfdcConnection;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The buffered reader hands out the query's records while the next pages are fetched in the
 * background.
 */
class SfdcBatchBufferedReaderTest {

	@Test
	void aFailedPageFetchEndsTheWaitForTheNextRecord() {
		// the first page comes back, fetching the second fails while the reader waits for it
		SfdcConnection conn = (SfdcConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SfdcConnection.class }, (proxy, method, args) -> {
					if (method.getName().equals("query")) {
						return new SfdcSoqlResult().setRecords(List.of(new Record().set("Name", "A"))).setTotalCount(2)
								.setDone(false).setQueryLocator("next");
					}
					Thread.sleep(500);
					throw new IllegalStateException("Connection reset");
				});

		try (SfdcBatchBufferedReader reader = new SfdcBatchBufferedReader(conn, "SELECT Name FROM Account", false)) {
			assertEquals("A", reader.getNextRecord().get("Name"));
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SystemException.class, reader::getNextRecord));
		}
	}
}
