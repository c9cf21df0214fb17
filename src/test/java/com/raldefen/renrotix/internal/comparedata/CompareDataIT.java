package com.raldefen.renrotix.internal.comparedata;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.comparedata.model.CompareDataProfile;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: comparing the records two connections read and syncing the target.
 */
class CompareDataIT {

	/**
	 * Both are set once in connect and shared by every test.
	 */
	private static Connection connA, connB;

	@BeforeAll
	static void connect() throws Exception {
		connA = OrgStandIn.connect("Compare Org A");
		// B is made by hand rather than through `OrgStandIn.connect`, which would run `begin`
		// again and set a new workspace and master password.
		connB = ConnectionService.INSTANCE.addConnection(
				new ConnectionConfig().setName("Compare Org B").setUsername(OrgStandIn.ADMIN).setOrgType(OrgType.production));
		ConnectionService.INSTANCE.setPassword(connB, OrgStandIn.ADMIN_PASSWORD);
		OrgStandIn.login(connB);
	}

	/** Records matched by key as Added/Modified/Deleted, then copied to and deleted in the target. */
	@Test
	void compareDataMatchesByKeyAndSyncsTheTarget() throws Exception {
		String tag = "CD" + System.nanoTime();
		var m = new NullProgressMonitor();
		// Side A (AccountNumber 'A') holds -1 with 111 and -2 with 222; side B holds -1 with 999
		// and -3 with 333. Matched by Name, -1 is Modified, -2 Added and -3 Deleted.
		insert(connA, account(tag + "-1", "111", "A"), account(tag + "-2", "222", "A"), account(tag + "-1", "999", "B"), account(tag + "-3", "333", "B"));
		CompareDataProfile profile = new CompareDataProfile();
		profile.conn1 = connA.getName();
		profile.conn2 = connB.getName();
		profile.soql1 = "select Name, Phone from Account where AccountNumber = 'A' and Name like '" + tag + "%'";
		profile.soql2 = profile.soql1.replace("'A'", "'B'");
		CompareDataModel model = offUi(() -> CompareDataService.instance.execute(profile, m));
		// Only source rows are kept, one per key, in the order Modified, Added, Deleted.
		List<CompareDataRow> rows = model.getRows().stream().filter(CompareDataRow::isSource).collect(toList());
		assertEquals(List.of("Modified", "Added", "Deleted"), rows.stream().map(model::getDiffType).collect(toList()));
		CompareDataColumn phone = model.getColumns().stream().filter(c -> c.getField().equals("Phone") && c.isSource()).findFirst().get();
		// Row -1 copies 111 over 999, row -2 copies as a new target record, and row -3 deletes the
		// target record.
		model.copyToTarget(phone, rows.get(0));
		model.copyToTarget(phone, rows.get(1));
		model.deleteTarget(phone, rows.get(2));
		// what the widget's save sends to the target connection
		List<SfdcRecord> changed = model.getChangedTargetRecords();
		offUi(() -> {
			// New, updated and deleted records each go in their own call, filtered by their state.
			connB.insertRecords(new SfdcRecordSet(connB.getSobject(model.getSobject(), m), changed.stream().filter(SfdcRecord::isNew).collect(toList())), m);
			connB.updateRecords(new SfdcRecordSet(connB.getSobject(model.getSobject(), m), changed.stream().filter(SfdcRecord::isUpdated).collect(toList())), m);
			connB.deleteRecords(new SfdcRecordSet(connB.getSobject(model.getSobject(), m), changed.stream().filter(SfdcRecord::isDeleted).collect(toList())), m);
		});
		List<SfdcRecord> after = offUi(() -> connB.executeSoql("select Name, Phone, AccountNumber from Account where Name like '" + tag
				+ "%' order by Name, AccountNumber nulls first", m)).getRecords();
		// Each name has the tag and dash stripped. Target -1 now has 111 and source -1 is
		// untouched. The -2 copy has a null AccountNumber because only Name and Phone were
		// queried, and "nulls first" sorts it before source -2. Target -3 is gone.
		assertEquals(List.of("1 111 A", "1 111 B", "2 222 null", "2 222 A"), after.stream()
				.map(r -> r.getValue("Name").toString().substring(tag.length() + 1) + " " + r.getValue("Phone") + " " + r.getValue("AccountNumber")).collect(toList()));
	}

	/** A record copied to the target is edited, then deleted through the source-side row; only the copy goes. */
	@Test
	void aCopiedTargetRecordIsEditedAndDeletedThroughTheSourceRow() throws Exception {
		String tag = "CD" + System.nanoTime();
		insert(connA, account(tag + "-1", "111", "A"));
		String soql = "select Name, Phone from Account where AccountNumber = 'A' and Name like '" + tag + "%'";
		CompareDataModel model = compare(soql, soql.replace("'A'", "'B'"));
		CompareDataRow row = model.getRows().stream().filter(CompareDataRow::isSource).findFirst().get();
		// The target-side Phone column is used here, where the first test used the source side.
		CompareDataColumn phone = model.getColumns().stream().filter(c -> c.getField().equals("Phone") && c.isTarget()).findFirst().get();
		model.copyToTarget(phone, row);
		model.setValue(phone, row, "555");
		assertEquals("555", model.getValue(phone, row));
		// The target record exists only as the copy, so deleting it leaves no changed records and
		// the source record unchanged.
		model.deleteTarget(phone, row);
		assertEquals(List.of(), model.getChangedTargetRecords());
		assertEquals(tag + "-1", model.getSourceRecord(row).getValue("Name"));
	}

	/** With the same query on both sides: top/bottom gives each key a source row and a target row. */
	@Test
	void topBottomShowsASourceAndATargetRowPerKey() throws Exception {
		String tag = "CD" + System.nanoTime();
		insert(connA, account(tag + "-1", "111", "A"));
		String soql = "select Name, Phone from Account where Name like '" + tag + "%'";
		CompareDataModel model = compare(soql, null);
		model.setRenderMode(CompareDataRenderMode.top_bottom);
		CompareDataColumn phone = model.getColumns().stream().filter(c -> c.getField().equals("Phone")).findFirst().get();
		// Top/bottom gives the key a source row followed by a target row.
		assertEquals(List.of(true, false), model.getRows().stream().map(CompareDataRow::isSource).collect(toList()));
		// Both rows show 111 because both sides read the one record inserted through connA.
		assertEquals(List.of("111", "111"), model.getRows().stream().map(r -> model.getValue(phone, r)).collect(toList()));
	}

	/** The Compare Data view's model: an edited record shows under Changed and, after the compare fields change, is saved once. */
	@Test
	void anEditedRecordIsChangedOnceAfterTheCompareFieldsChange() throws Exception {
		String tag = "CD" + System.nanoTime();
		var m = new NullProgressMonitor();
		insert(connA, account(tag + "-1", "111", "A"));
		String soql = "select Name, Phone, AccountNumber from Account where Name like '" + tag + "%'";
		// Both connections reach the same org, so source and target hold the same record.
		SoqlQueryState source = offUi(() -> connA.executeSoql(soql, m)), target = offUi(() -> connB.executeSoql(soql, m));
		// The comparedatabkp model is built directly in side-by-side mode, keyed by Name, over the
		// parsed query's fields.
		var model = new com.raldefen.renrotix.internal.comparedatabkp.CompareDataModel(
				com.raldefen.renrotix.internal.comparedatabkp.CompareDataRenderMode.side_by_side, source, target, "Account",
				SfSqlUtils.parseSoql(soql).getFields(), List.of("Name"));
		var row = model.getRows().get(0);
		var phone = model.getColumns().stream().filter(c -> c.getField().equals("Phone") && c.isTarget()).findFirst().get();
		model.setValue(phone, row, "555");
		model.setViewMode(com.raldefen.renrotix.internal.comparedatabkp.CompareDataViewMode.changed);
		// After the edit to the target Phone, the changed view lists just that row.
		assertEquals(List.of(row), model.getRows());
		model.setCompareFields(List.of("AccountNumber"));
		// Switching the compare fields to AccountNumber must keep the edit and count it once.
		assertEquals(1, model.getChangedTargetRecords().size());
	}

	/**
	 * Builds a profile for connA and connB from the two queries and runs the service off the UI
	 * thread.
	 */
	private static CompareDataModel compare(String soql1, String soql2) {
		CompareDataProfile profile = new CompareDataProfile();
		profile.conn1 = connA.getName();
		profile.conn2 = connB.getName();
		profile.soql1 = soql1;
		profile.soql2 = soql2;
		return offUi(() -> CompareDataService.instance.execute(profile, new NullProgressMonitor()));
	}

	private static SfdcRecord account(String name, String phone, String number) {
		// `setNew(true)` marks the record for insertion; AccountNumber chooses which side's query
		// selects it.
		return new SfdcRecord().setNew(true).setField("Name", name).setField("Phone", phone).setField("AccountNumber", number);
	}

	private static void insert(Connection conn, SfdcRecord... recs) {
		offUi(() -> {
			var m = new NullProgressMonitor();
			// All the given records go to the org in one insert call.
			conn.insertRecords(new SfdcRecordSet(conn.getSobject("Account", m), List.of(recs)), m);
		});
	}
}
