/*
 * Checks DBAccess through its results: each test builds a table under its own name with table,
 * runs one method, then compares the return value, a rows dump, or the COUNT and EOF fields a
 * paged query leaves set. Failures are expected as false returns.
 */
package com.sylarix.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * 功能：通过随包的DbConfig.properties(Environment=0, H2)测试DBAccess的各项功能
 */
public class DBAccessTest {
	/**
	 * JUnit makes a new instance per test method, so COUNT and EOF never carry over between tests.
	 */
	private DBAccess db = new DBAccess();

	/**
	 * 建表并插入主键为ids的记录，v为"v"+主键
	 */
	private void table(String name, String... ids) {
		// Without IF NOT EXISTS a reused table name makes execute return false and the test fail
		// here.
		assertTrue(db.execute("CREATE TABLE " + name + " (id VARCHAR(10) PRIMARY KEY, v VARCHAR(20), d DATE, b BLOB)"));
		for (String id : ids) {
			assertTrue(db.execute("INSERT INTO " + name + " (id, v) VALUES (?, ?)", Arrays.asList(id, "v" + id)));
		}
	}

	/**
	 * 表中全部记录的id和v
	 */
	private String rows(String name) {
		// Page size 0 is used to fetch every row, printed like [[1, x], [2, y]].
		return Arrays.deepToString(db.executeQueryAll("SELECT id, v FROM " + name + " ORDER BY id", null, 0, 1));
	}

	@Test
	public void executeBindsStringsDatesAndIndexMaps() {
		table("ex");
		assertTrue(db.execute("INSERT INTO ex (id, v) VALUES ('1', 'plain')"));
		List l = new ArrayList();
		l.add("2");
		l.add(java.sql.Date.valueOf("2026-12-12"));
		assertTrue(db.execute("INSERT INTO ex (id, d) VALUES (?, ?)", l));
		IndexMap co = new IndexMap();
		co.put("v", "mapped");
		co.put("id", "3");
		// Binding follows insertion order, not key names: v goes to the first marker and id to the
		// second, matching (v, id).
		assertTrue(db.execute("INSERT INTO ex (v, id) VALUES (?, ?)", co));
		assertEquals("[[1, plain, null], [2, null, 2026-12-12], [3, mapped, null]]", Arrays.deepToString(
				db.executeQueryAll("SELECT id, v, d FROM ex ORDER BY id", null, 0, 1)));
	}

	@Test
	public void executeQueryPagesKeysAndSkipsEmptyValues() {
		table("eq", "a", "b", "c", "d", "e");
		IndexMap co = new IndexMap();
		co.put("empty", "");
		co.put("from", "a");
		String sql = "SELECT id, v FROM eq WHERE id >= ? ORDER BY id";
		// Page size 2, page 2: of the rows a to e ordered by id, the third and fourth come back,
		// first column only, comma-joined.
		assertEquals("c,d", db.executeQuery(sql, co, 2, 2));
		assertEquals(5, db.COUNT);
		assertFalse(db.EOF);
		// Page 3 holds just e, the last row, so EOF turns true.
		assertEquals("e", db.executeQuery(sql, co, 2, 3));
		assertTrue(db.EOF);
	}

	@Test
	public void initReadsTheNamedFieldsOfOneRecord() {
		table("rec", "k1", "k2");
		// The key binds to the single marker and the set names the fields to read.
		IndexMap r = db.init("SELECT id, v FROM rec WHERE id = ?", "k2", new HashSet(Arrays.asList("id", "v")));
		assertEquals(2, r.size());
		assertEquals("k2", r.get("id"));
		assertEquals("vk2", r.get("v"));
	}

	@Test
	public void mulExecuteListSQLAppliesAllOrNothing() {
		table("tx", "1");
		List sql = Arrays.asList("INSERT INTO tx (id, v) VALUES (?, ?)", "UPDATE tx SET v = ? WHERE id = ?");
		assertTrue(db.mulExecuteListSQL(sql, Arrays.asList(new String[] { "2", "new" }, new String[] { "changed", "1" })));
		assertEquals("[[1, changed], [2, new]]", rows("tx"));
		// The second array has one value for two markers, so the update fails and the insert of 3
		// before it is undone.
		assertFalse(db.mulExecuteListSQL(sql, Arrays.asList(new String[] { "3", "lost" }, new String[] { "lost" })));
		assertEquals("[[1, changed], [2, new]]", rows("tx"));
	}

	@Test
	public void mulExecuteAppliesTheBatchOrRollsItBack() {
		table("batch");
		String sql = "INSERT INTO batch (id, v) VALUES (?, ?)";
		assertTrue(db.mulExecute(sql, Arrays.asList(new String[] { "1", "x" }, new String[] { "2", "y" })));
		// Id 1 already exists, so the second row fails and row 3 from the same batch is not kept
		// either.
		assertFalse(db.mulExecute(sql, Arrays.asList(new String[] { "3", "z" }, new String[] { "1", "duplicate" })));
		assertEquals("[[1, x], [2, y]]", rows("batch"));
	}

	@Test
	public void mulparseSQLGivesRowsAsIndexMaps() {
		table("parse", "p1", "p2");
		List result = db.mulparseSQL("SELECT id, v FROM parse WHERE id > ? ORDER BY id", Arrays.asList("p1"));
		assertEquals(1, result.size());
		IndexMap row = (IndexMap) result.get(0);
		// Row keys are the labels the database reports, upper case here, unlike init, which keys
		// by the given names.
		assertEquals("p2", row.get("ID"));
		assertEquals("vp2", row.get(1));
	}

	@Test
	public void executeQueryAllGivesOnePageOfRowsAndColumns() {
		table("qa", "a", "b", "c");
		String sql = "SELECT id, v FROM qa WHERE id <> ? ORDER BY id";
		assertEquals("[[a, va], [b, vb]]", Arrays.deepToString(db.executeQueryAll(sql, Arrays.asList("z"), 2, 1)));
		assertFalse(db.EOF);
		assertEquals("[[c, vc]]", Arrays.deepToString(db.executeQueryAll(sql, Arrays.asList("z"), 2, 2)));
		assertEquals(3, db.COUNT);
		assertTrue(db.EOF);
		assertEquals("[[a, va]]", Arrays.deepToString(db.executeQueryAll("SELECT id, v FROM qa WHERE id <> ? AND v = ?", Arrays.asList("", "va"), 0, 1)));
	}

	@Test
	public void readBLOBGivesBackTheBytesOfUpdateBLOB() throws Exception {
		table("blobs", "k");
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		// Values wrap every 256 bytes, so a dropped, shifted or cut byte breaks the comparison.
		assertTrue(db.updateBLOB("blobs", "b", "id", "k", bytes));
		InputStream in = db.readBLOB("blobs", "b", "id", "k");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			out.write(c);
		}
		assertArrayEquals(bytes, out.toByteArray());
	}

	@Test
	public void statementOnAMissingTableReturnsFalse() {
		// Errors come back as false.
		assertFalse(db.execute("DELETE FROM no_such_table"));
	}
}
